/*
 * Renders one linked account's connectors and lets the user delete a connector or start linking
 * another account, reloading the list whenever an authorization round trip appears to have
 * finished. AccountDetailViewModel owns the connector list and its loading, error and delete
 * flags, while DataConnectorViewModel owns the linking flow: auth URI, WebView, security modal and
 * bind-confirm modal. The screen feeds that linking state to handler composables, which report
 * back through the view model's clear and dismiss calls. Two triggers, an ON_RESUME observer and
 * an effect watching the linking flags, both reload through refreshWithDebounce, which shares one
 * remembered timestamp so that calls close together collapse into one load.
 */
package com.telmelio.ai.ui.screens

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.AuthUriHandler
import com.telmelio.ai.ui.components.ConnectorBindConfirmModal
import com.telmelio.ai.ui.components.ErrorHandler
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.components.SecurityModal
import com.telmelio.ai.ui.components.TelegramWebViewHandler
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.AccountDetailViewModel
import com.telmelio.ai.viewmodel.ConnectAccount
import com.telmelio.ai.viewmodel.ConnectorInfo
import com.telmelio.ai.viewmodel.DataConnectorViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Uses the account's id for loading and deleting, its name for the page title, and the whole
 * object when starting to link more accounts.
 */
@Composable
fun AccountDetailScreen(account: ConnectAccount) {
    TrackScreenView("AccountDetail_Screen")
    
    // Both view models come from Koin and are scoped to the current ViewModelStoreOwner, so they
    // outlive recomposition; the screen reads state from both, but every reload below goes through
    // AccountDetailViewModel.
    val viewModel: AccountDetailViewModel = koinViewModel()
    val dataConnectorViewModel: DataConnectorViewModel = koinViewModel()
    val navigationManager: NavigationManager = koinInject()
    // collectAsState turns each view model's state stream into Compose state, so any change
    // recomposes the screen and restarts the effects keyed on the fields that changed.
    val uiState by viewModel.uiState.collectAsState()
    val dataUiState by dataConnectorViewModel.uiState.collectAsState()
    // Keying the observer effect on this owner means that a new owner disposes the old observer
    // before one is added to the new lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Track previous auth state to detect when authentication completes
    val previousAuthState = remember { mutableStateOf<Pair<Boolean, Boolean>>(Pair(false, false)) }
    
    // Debounce mechanism to prevent multiple refresh calls
    val lastRefreshTime = remember { mutableStateOf(0L) }
    
    // Loads once per account id, and again if the id changes. This call bypasses
    // refreshWithDebounce, so it leaves lastRefreshTime at 0 and the first debounced refresh after
    // it always runs.
    LaunchedEffect(account.id) {
        viewModel.loadAccountDetail(account.id)
    }
    
    // Add lifecycle observer to refresh data when page resumes (e.g., after external auth)
    DisposableEffect(lifecycleOwner) {
        // The lambda reads dataUiState through its delegate at event time, so the check sees the
        // flags as they are when the screen resumes, not as they were when the effect started.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Resume is not used as a refresh trigger while linking is loading, is in progress
                // or has an error, which leaves those states to the effect below; for example,
                // returning from a browser while isAuthInProgress is still true does nothing here.
                Log.d("AccountDetailScreen", "Page resumed, checking if refresh needed")
                // Only refresh if we're not in the middle of an authentication process
                if (!dataUiState.isAuthInProgress && !dataUiState.isLoading && dataUiState.error == null) {
                    Log.d("AccountDetailScreen", "Page resumed after potential external auth, refreshing...")
                    refreshWithDebounce(viewModel, account, lastRefreshTime)
                }
            }
        }
        
        lifecycleOwner.lifecycle.addObserver(observer)
        
        // Removing the observer on dispose stops a screen that has left composition from still
        // receiving resume events and calling into its view model.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // Monitor authentication state changes and refresh data when auth completes
    LaunchedEffect(dataUiState.isLoading, dataUiState.isAuthInProgress, dataUiState.showWebView, dataUiState.showConnectorBindConfirmModal) {
        // Restarts whenever any of the four keys changes and compares against the pair saved on
        // the previous run. Trace: a previous pair of (true, false) and a current pair of (false,
        // false) give wasAuthInProgress true and isAuthInProgress false, so with no error it
        // refreshes. It also refreshes whenever no WebView, bind modal or auth URI is pending, and
        // that includes the first run on entering the screen.
        val currentAuthState = Pair(dataUiState.isLoading, dataUiState.isAuthInProgress)
        
        // Check if authentication was in progress and is now complete, or no auth dialogs are showing
        val wasAuthInProgress = previousAuthState.value.first || previousAuthState.value.second
        // Either flag counts as in progress. Loading alone is enough, so a plain load that ends
        // also passes the completion test.
        val isAuthInProgress = dataUiState.isLoading || dataUiState.isAuthInProgress
        // authUri counts as an open dialog until AuthUriHandler's consumed callback clears it, so
        // a pending URI blocks the no-dialogs branch.
        val noAuthDialogs = !dataUiState.showWebView && !dataUiState.showConnectorBindConfirmModal && dataUiState.authUri == null
        
        // If auth was in progress but now complete, or no dialogs are showing, refresh the data
        if ((wasAuthInProgress && !isAuthInProgress) || noAuthDialogs) {
            // If there's no error, authentication was likely successful
            if (dataUiState.error == null) {
                // An error suppresses the refresh, but the current pair is still recorded below,
                // so the next change is compared against the errored state.
                Log.d("AccountDetailScreen", "Authentication flow completed, refreshing account detail...")
                refreshWithDebounce(viewModel, account, lastRefreshTime)
            }
        }
        
        // Update the previous auth state for next comparison
        previousAuthState.value = currentAuthState
    }
    
    // Auth URI handler
    AuthUriHandler(
        authUri = dataUiState.authUri,
        onAuthUriConsumed = { dataConnectorViewModel.clearAuthUri() },
        onResetLoading = { dataConnectorViewModel.resetLoadingState() },
        screenName = "AccountDetailScreen"
    )

    // Error handler
    ErrorHandler(
        error = dataUiState.error,
        onErrorConsumed = { dataConnectorViewModel.clearError() },
        screenName = "AccountDetailScreen"
    )

    // Security Modal
    if (dataUiState.showSecurityModal && dataUiState.selectedAccount != null) {
        // Shown only when the flag and a selected account are both set. The dismiss callback
        // passes SecurityModal's boolean straight on to dismissSecurityModal.
        SecurityModal(
            onDismiss = { wasDismissed -> dataConnectorViewModel.dismissSecurityModal(wasDismissed) }
        )
    }

    // Inline WebView for Telegram
    TelegramWebViewHandler(
        showWebView = dataUiState.showWebView,
        oauthUrl = dataUiState.webViewUrl,
        onAuthCallback = { uri -> dataConnectorViewModel.handleAuthCallback(uri) },
        onWebViewDismiss = { dataConnectorViewModel.dismissWebView() },
        screenName = "AccountDetailScreen"
    )

    // Connector Binding Confirmation Modal
    if (dataUiState.showConnectorBindConfirmModal) {
        // Confirm and cancel both go to the data view model. Any change to
        // showConnectorBindConfirmModal restarts the auth-monitoring effect above, because that
        // flag is one of its keys.
        ConnectorBindConfirmModal(
            onConfirm = {
                android.util.Log.d("ConnectorBindConfirm", "User confirmed connector binding from AccountDetailScreen")
                dataConnectorViewModel.confirmBindConnector()
            },
            onDismiss = {
                android.util.Log.d("ConnectorBindConfirm", "User cancelled connector binding from AccountDetailScreen")
                dataConnectorViewModel.dismissConnectorBindConfirmModal()
            }
        )
    }

    // The back arrow only navigates up and calls nothing on either view model.
    PageScaffold(
        backgroundRes = R.drawable.bg_data,
        onBackClick = { navigationManager.navigateUp() },
        title = account.name
    ) {
        // Main content with LazyColumn for connector cards
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // weight(1f) gives the list all the height left after the fixed 56dp button, so the
            // button stays pinned at the bottom however many cards there are.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 16.dp)
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Branch order sets precedence. While isLoading is true the spinner shows even if
                // an error from an earlier load is still set, and the list shows only when neither
                // applies.
                when {
                    uiState.isLoading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                color = Color.White
                            )
                        }
                    }
                    uiState.error != null -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // uiState is a delegated property, so the compiler cannot
                                // smart-cast error; the !! relies on the branch condition that was
                                // read in the same composition.
                                Text(
                                    text = uiState.error!!,
                                    color = Color.White,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                // Retry goes to refreshData, not to loadAccountDetail, and not
                                // through refreshWithDebounce, so repeated taps are not throttled
                                // by the shared timestamp.
                                Button(
                                    onClick = { viewModel.refreshData(account.id) },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFFE15CE6)
                                    )
                                ) {
                                    Text("Retry", color = Color.White)
                                }
                            }
                        }
                    }
                    else -> {
                        // The list is used as it is, with no filtering. An empty list draws an
                        // empty column with no placeholder text.
                        val filteredConnectors = uiState.connectorInfoList
                        
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Items have no key, so each card's remembered expanded and menu state
                            // follows its position: after a delete, the card that moves into that
                            // slot inherits those flags.
                            items(filteredConnectors.size) { index ->
                                val connectorInfo = filteredConnectors[index]
                                
                                // Deleting passes the screen's account id along with the connector
                                // id. isDeletingConnector is nullable and null counts as false,
                                // and this one flag applies to every card.
                                ConnectorInfoCard(
                                    connectorInfo = connectorInfo,
                                    onDeleteConnector = { connectorId ->
                                        viewModel.deleteConnector(connectorId, account.id)
                                    },
                                    isDeletingConnector = uiState.isDeletingConnector ?: false
                                )
                            }
                        }
                    }
                }
            }
            
            // Button at the bottom - full width
            Button(
                onClick = {
                    Log.i("okhttputil", "AccountDetailScreen - Account: $account")
                    dataConnectorViewModel.handleAccountClick(account, navigationManager)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE15CE6)
                )
            ) {
                // The button that holds this label starts the linking flow in
                // DataConnectorViewModel. The auth URI, WebView or bind modal it produces is
                // picked up by the handlers above, and when that flow ends it drives the refresh
                // effect.
                Text(
                    "Add more accounts",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }
        }
    }
}

/**
 * Draws one connector as a card whose header toggles a detail section and holds a popup menu whose
 * only action is delete.
 */
@Composable
fun ConnectorInfoCard(
    connectorInfo: ConnectorInfo,
    onDeleteConnector: (connectorId: String) -> Unit,
    isDeletingConnector: Boolean
) {
    // isExpanded also sets the arrow's rotation: 90 degrees when collapsed and 270 when expanded.
    var isExpanded by remember { mutableStateOf(false) }
    // Both flags are local to the card's composition and are lost when the card scrolls out of the
    // LazyColumn and is disposed.
    var showMoreMenu by remember { mutableStateOf(false) }
    
    // Clipping after fillMaxWidth rounds the card's own bounds, so the translucent white
    // background follows the 16dp corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.75f)),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        // The clickable modifier on the header row comes after padding(15.dp), so only the area
        // inside that padding toggles expansion. Taps on the menu button are taken by the
        // IconButton and do not toggle expansion.
        Column {
            // Main card content - always visible
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp)
                    .clickable { isExpanded = !isExpanded },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Left side: Logo, Account name, and Account identifier
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // Logo
                    val context = LocalContext.current
                    // The request is rebuilt on every recomposition of the card.
                    // connectorInfo.logo is passed to Coil as it is, and crossfade animates the
                    // swap when the image arrives.
                    val imageRequest = ImageRequest.Builder(context)
                        .data(connectorInfo.logo)
                        .crossfade(true)
                        .build()

                    AsyncImage(
                        model = imageRequest,
                        contentDescription = connectorInfo.name,
                        modifier = Modifier
                            .size(45.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                    
                    // Account name and identifier
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Both texts are limited to one line with an ellipsis. Their weight(1f)
                        // column takes what is left after the logo and the right-side controls, so
                        // long names get cut short instead of pushing the badge and menu aside.
                        Text(
                            text = connectorInfo.name,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Text(
                            text = connectorInfo.account,
                            color = Color(0xFF676C77),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                
                // Right side: Active badge, menu button, and arrow
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Active badge
                    if (connectorInfo.status == 1) {
                        // The badge shows only when status equals 1. Any other status shows
                        // nothing, with no separate inactive label.
                        Surface(
                            modifier = Modifier.height(18.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFF43C6A7)
                        ) {
                            Text(
                                text = "Active",
                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Normal
                            )
                        }
                    }
                    
                    // Three-dot menu button with popup
                    Box(
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Tapping toggles the menu, so a second tap closes it, as do the back
                        // press and outside-click dismissals below.
                        IconButton(
                            onClick = { showMoreMenu = !showMoreMenu },
                            modifier = Modifier
                                .size(36.dp)
                                .padding(2.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.MoreVert,
                                contentDescription = "More options",
                                tint = Color(0xFFFE8D66),
                                modifier = Modifier.size(20.dp)
                            )
                        }
                        
                        // Popup menu that positions itself diagonally to the left
                        if (showMoreMenu) {
                            // IntOffset is in pixels, not dp, so the popup's shift of 50 to the
                            // left and 100 down from the Box's top start changes in physical size
                            // with screen density. Back presses and outside taps reach
                            // onDismissRequest, which clears showMoreMenu.
                            Popup(
                                alignment = Alignment.TopStart,
                                offset = IntOffset(-50, 100),
                                onDismissRequest = { showMoreMenu = false },
                                properties = PopupProperties(
                                    focusable = true,
                                    dismissOnBackPress = true,
                                    dismissOnClickOutside = true
                                )
                            ) {
                                Card(
                                    modifier = Modifier
                                        .width(76.dp)
                                        .height(36.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = Color.White
                                    ),
                                    shape = RoundedCornerShape(8.dp),
                                    elevation = CardDefaults.cardElevation(
                                        defaultElevation = 4.dp
                                    )
                                ) {
                                    // Closes the menu before calling delete, so the popup is gone
                                    // while the deletion runs. The button is disabled while any
                                    // connector is being deleted.
                                    TextButton(
                                        onClick = {
                                            showMoreMenu = false
                                            onDeleteConnector(connectorInfo.id)
                                        },
                                        modifier = Modifier.fillMaxSize(),
                                        enabled = !isDeletingConnector,
                                        colors = ButtonDefaults.textButtonColors(
                                            contentColor = Color(0xFFFF5722)
                                        ),
                                        shape = RoundedCornerShape(8.dp)
                                    ) {
                                        // The spinner replaces the label only while the shared
                                        // deleting flag is true. Because the menu closes on tap,
                                        // the spinner is seen only if the menu is reopened during
                                        // a delete.
                                        if (isDeletingConnector) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(16.dp),
                                                color = Color(0xFFFF5722)
                                            )
                                        } else {
                                            Text(
                                                text = "Delete",
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // Arrow that rotates when expanded
                    Icon(
                        painter = painterResource(id = R.drawable.arrow_next),
                        contentDescription = if (isExpanded) "Collapse" else "Expand",
                        tint = Color(0xFF1C1F25),
                        modifier = Modifier
                            .size(20.dp)
                            .graphicsLayer(
                                rotationZ = if (isExpanded) 270f else 90f
                            )
                    )
                }
            }
            
            // Expandable content
            if (isExpanded) {
                // The expanded section holds only the last-synced block. It is added or removed
                // outright when isExpanded changes, with no animation.
                Divider(
                    modifier = Modifier.padding(horizontal = 15.dp, vertical = 0.dp),
                    thickness = 1.dp,
                    color = Color(0xFFE0E0E0)
                )
                
                Column(
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Last Synced section
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Left side - Last Synced label with icon
                        Column(
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.reminder_icon),
                                    contentDescription = "Last Synced",
                                    modifier = Modifier.size(22.dp),
                                    tint = Color(0xFF007AFF)
                                )
                                Text(
                                    text = "Last Synced",
                                    color = Color(0xFF676C77),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            // The 32dp start padding equals the 22dp icon plus the 10dp gap in the
                            // row above, which lines the value up under the label text. lastSynced
                            // is shown as given, with no formatting.
                            Text(
                                text = connectorInfo.lastSynced,
                                modifier = Modifier.padding(start = 32.dp),
                                color = Color(0xFF1C1F25),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Puts a label on the left and a value on the right. The 8dp spacer keeps a minimum gap between
 * them, and neither text is limited to one line, so long values wrap.
 */
@Composable
fun ConnectorInfoRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = Color(0xFF676C77),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = value,
            color = Color(0xFF1C1F25),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Unified refresh function with debounce mechanism to prevent multiple calls
 */
private fun refreshWithDebounce(
    viewModel: AccountDetailViewModel,
    account: ConnectAccount,
    lastRefreshTime: MutableState<Long>
) {
    // Works on wall-clock time: the load runs only when more than 500ms have passed since the last
    // refresh that ran. Trace: last 10_000 and now 10_400 give 400, so it is skipped and the stamp
    // is unchanged; now 10_600 gives 600, so it loads and stamps 10_600. Skipped calls do not move
    // the stamp, so a burst of calls cannot postpone refreshing forever. Setting the clock back
    // makes the difference negative and blocks refreshes until it again exceeds 500.
    val currentTime = System.currentTimeMillis()
    // Only refresh if at least 500ms have passed since the last refresh
    if (currentTime - lastRefreshTime.value > 500) {
        Log.d("AccountDetailScreen", "Refreshing account detail after auth completion")
        viewModel.loadAccountDetail(account.id)
        // Writing into the remembered MutableState shares the stamp between the resume observer
        // and the auth effect, because both pass the same object.
        lastRefreshTime.value = currentTime
    }
}
