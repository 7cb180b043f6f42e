/*
 * Builds the Me tab from the activity-scoped MeViewModel and four local dialog flags; the column
 * content sets the flags and the dialogs below clear them. Wallet activation passes through the
 * browser: the re-login dialog stores an MMKV flag and opens the reauth URL, and on return the
 * agreement flag read at ON_RESUME opens the agreement. Broadcasts on two app actions keep the
 * balance visibility and wallet state current. The public section composables fetch their own
 * NavigationManager or context instead of taking them as parameters.
 */
package com.telmelio.ai.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import coil.compose.AsyncImage
import com.telmelio.ai.R
import com.telmelio.ai.config.AppConfig
import com.telmelio.ai.ui.components.BackgroundImage
import com.telmelio.ai.ui.components.InfoModal
import com.telmelio.ai.ui.data.ChunksListActivity
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeViewModel
import com.telmelio.ai.viewmodel.ReferUiState
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

private const val BALANCE_VISIBILITY_CHANGED = "com.telmelio.ai.BALANCE_VISIBILITY_CHANGED"
private const val WALLET_REAUTH_SUCCESS = "com.telmelio.ai.WALLET_REAUTH_SUCCESS"
/**
 * MMKV key whose value must be the string "true" for the agreement dialog to open; any other
 * value, or none, leaves it closed.
 */
private const val SHOW_ACTIVATION_AGREEMENT = "show_activation_agreement_dialog"

/**
 * The Me tab: profile, wallet and function cards (MeScreenColumnContent) and the dialogs they
 * open. A successful activation re-login sets the agreement flag, which opens the agreement here.
 * Wallet broadcasts (balance visibility from the wallet page, re-auth success) update the state.
 */
@Composable
fun MeScreen() {
    TrackScreenView("Me_Screen")
    // Scoped to the activity, so this is the instance NavigationGraph also uses. The cast requires
    // the composition's context to be a ComponentActivity itself; a wrapped context throws
    // ClassCastException.
    val viewModel: MeViewModel = koinViewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity)
    val uiState = viewModel.uiState.collectAsState()
    val navigationManager: NavigationManager = koinInject()
    val context = LocalContext.current
    // These flags reset if MeScreen leaves composition; the MutableState holders themselves go to
    // the column content so it can open the dialogs.
    val showAICreditsInfoModal = remember { mutableStateOf(false) }
    val showActivationAgreementDialog = remember { mutableStateOf(false) }
    val showReloginDialog = remember { mutableStateOf(false) }
    val showClaimAirdropDialog = remember { mutableStateOf(false) }

    // Read on each resume, the first included: the re-login's callback sets the flag while this screen is kept.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only ever sets the dialog flag; removing the stored value is left to closing the dialog.
        if (MMKVManager.getV(SHOW_ACTIVATION_AGREEMENT) == "true") showActivationAgreementDialog.value = true
    }
    // Runs on entry into composition only; refreshData is called before loadWalletAssets.
    LaunchedEffect(Unit) {
        viewModel.refreshData()
        viewModel.loadWalletAssets()
    }
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action == BALANCE_VISIBILITY_CHANGED) {
                    // A broadcast without the extra counts as visible, because the default is
                    // true.
                    viewModel.setBalanceVisibility(intent.getBooleanExtra("showBalance", true))
                } else {
                    // Only WALLET_REAUTH_SUCCESS reaches this branch, since the filter admits just
                    // the two actions.
                    viewModel.refreshWalletState()
                }
            }
        }
        val filter = IntentFilter(BALANCE_VISIBILITY_CHANGED).apply { addAction(WALLET_REAUTH_SUCCESS) }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from being delivered;
        // registration is redone whenever context, the effect's key, changes.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The effect must end with a DisposableEffectResult, and this value is it; Compose
        // disposes it when context changes or MeScreen leaves composition.
        BalanceVisibilityReceiverDisposable(context, receiver)
    }

    BackgroundImage(imageRes = R.drawable.bg_me) {
        // MeScreenColumnContent returns content that is invoked at once. It gets the state holders
        // rather than their values, so it can open the dialogs.
        MeScreenColumnContent(uiState, showAICreditsInfoModal, showActivationAgreementDialog, showReloginDialog, showClaimAirdropDialog)()
    }

    // May be null, in which case both dialogs get an empty account type and name.
    val account = uiState.value.currentLoginAccount
    if (showActivationAgreementDialog.value) {
        // Removes the stored flag before hiding, so the next ON_RESUME does not reopen the dialog;
        // dismiss, cancel and continue all go through this.
        val close = {
            MMKVManager.removeKV(SHOW_ACTIVATION_AGREEMENT)
            showActivationAgreementDialog.value = false
        }
        MeDialog(onDismiss = close) {
            ActivateMyWalletContent(
                accountType = account?.accountType ?: "",
                accountName = account?.accountName ?: "",
                onContinue = {
                    close()
                    navigationManager.navigate("wallet")
                },
                onCancel = close
            )
        }
    }
    if (showReloginDialog.value) {
        MeDialog(onDismiss = { showReloginDialog.value = false }) {
            // Invoked with the dialog Column's scope as receiver, which the returned content
            // needs.
            VerifyWalletActivationContent(
                accountType = account?.accountType ?: "",
                accountName = account?.accountName ?: "",
                onRelogin = {
                    // The reauth callback reads this flag and then opens the agreement here.
                    MMKVManager.saveKV("in_wallet_activation_flow", "true")
                    showReloginDialog.value = false
                    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(AppConfig.Login.nativeLoginReauthUrl))
                },
                onCancel = { showReloginDialog.value = false }
            )(this)
        }
    }
    // planType is read at each recomposition, so the text follows state updates while the modal is
    // open.
    if (showAICreditsInfoModal.value) {
        InfoModal(onDismiss = { showAICreditsInfoModal.value = false }) {
            Text("AI Credits are used by AI features. Your plan: ${uiState.value.planType}", color = Color(0xFFE8E6E3), fontSize = 12.sp)
        }
    }
    if (showClaimAirdropDialog.value) {
        InfoModal(onDismiss = { showClaimAirdropDialog.value = false }) {
            // Shows the current hipinPoints only; nothing is claimed from this dialog.
            Text("HiPIN Points: ${uiState.value.hipinPoints}. Airdrop claiming opens with the next campaign.", color = Color(0xFFE8E6E3), fontSize = 12.sp)
        }
    }
}

/**
 * Puts content in a white card with 16 dp corners inside a Dialog. The content runs in
 * ColumnScope, which is why the wallet contents are invoked with this.
 */
@Composable
private fun MeDialog(onDismiss: () -> Unit, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(content = content)
        }
    }
}

/**
 * Tapping anywhere in the row opens the profile editor. The credits label's own clickable consumes
 * its taps, so they reach onCreditsLabelClick instead.
 */
@Composable
fun ProfileSection(uiState: ReferUiState, onCreditsLabelClick: () -> Unit) {
    val navigationManager: NavigationManager = koinInject()
    Row(
        modifier = Modifier.fillMaxWidth().clickable { navigationManager.navigate("profile_edit") },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(model = uiState.avatar, contentDescription = "Avatar", modifier = Modifier.size(60.dp).clip(CircleShape))
        Column {
            // An empty nickname shows as Me, and an empty pinId hides the PIN line.
            Text(uiState.nickname.ifEmpty { "Me" }, fontSize = 20.sp, color = Color(0xFF1C1F25))
            if (uiState.pinId.isNotEmpty()) Text("PIN ID: ${uiState.pinId}", color = Color(0xFF676C77))
            Text("Plan: ${uiState.planType}", color = Color(0xFF676C77))
            Text("AI Credits: ${uiState.aiCredit}", color = Color(0xFFE15CE6), modifier = Modifier.clickable(onClick = onCreditsLabelClick))
        }
    }
}

@Composable
fun WalletSection(uiState: ReferUiState, onWalletButtonClick: () -> Unit) {
    // The same MeViewModel as the screen's: the activity's, which NavigationGraph and Settings share.
    val viewModel: MeViewModel = koinViewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity)
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When hidden, the total and every token balance read ****, while priceChange stays
            // visible.
            Text(if (uiState.showBalance) uiState.walletTotalBalance else "****", fontSize = 24.sp, color = Color(0xFF1C1F25))
            // The toggle calls the view model directly rather than a callback, so the change
            // reaches everything that shares this instance.
            TextButton(onClick = { viewModel.toggleBalanceVisibility() }) { Text(if (uiState.showBalance) "Hide" else "Show") }
        }
        uiState.walletTokens.forEach { token ->
            Text("${token.symbol}  ${if (uiState.showBalance) token.balance else "****"}  ${token.priceChange}", color = Color(0xFF676C77))
        }
        Button(onClick = onWalletButtonClick, modifier = Modifier.fillMaxWidth()) { Text("My Wallet") }
    }
}

/**
 * Builds the function cards in display order. The survey card appears only when survey is
 * non-null, just before Settings, and opens its URL in a Custom Tab instead of navigating.
 */
@Composable
fun CardSection(uiState: ReferUiState, onPreherbalAirdropClick: () -> Unit) {
    val navigationManager: NavigationManager = koinInject()
    val context = LocalContext.current
    val cards = buildList {
        add(Triple(R.drawable.me_dashboard, "Dashboard") { navigationManager.navigate("me_dashboard") })
        add(Triple(R.drawable.me_referral, "Refer Friends") { navigationManager.navigate("me_refer") })
        // The title embeds the incomplete task count, for example Weekly Tasks (3).
        add(Triple(R.drawable.me_task, "Weekly Tasks (${uiState.incompleteTasks})") { navigationManager.navigate("me_task_list") })
        add(Triple(R.drawable.logo_calendar, "Campaigns") { navigationManager.navigate("me_campaign") })
        add(Triple(R.drawable.menu_mining, "Mining") { navigationManager.navigate("me_mining") })
        add(Triple(R.drawable.wc_walletconnect, "Wallet Connectors") { navigationManager.navigate("me_wallet_list") })
        add(Triple(R.drawable.me_stake, "Stake") { navigationManager.navigate("stake") })
        add(Triple(R.drawable.me_hipin_points, "Airdrop") { onPreherbalAirdropClick() })
        uiState.survey?.let { survey ->
            add(Triple(R.drawable.me_survey, survey.name) { CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(survey.url)) })
        }
        add(Triple(R.drawable.me_settings, "Settings") { navigationManager.navigate("me_settings") })
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each Triple destructures into icon, title and click action; no card gets a subtitle or a
        // lock icon.
        cards.forEach { (icon, title, onClick) ->
            FunctionCard(iconResId = icon, title = title, subtitle = null, showLockIcon = false, onClick = onClick)
        }
    }
}

@Composable
fun ViewMemoryButton() {
    val context = LocalContext.current
    // Starts ChunksListActivity from the composition's context.
    OutlinedButton(onClick = { context.startActivity(Intent(context, ChunksListActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) {
        Text("View Memory")
    }
}

@Composable
fun LogoutButton() {
    val context = LocalContext.current
    // The logout callback makes LoginActivity clear the account data and show the login screen.
    OutlinedButton(onClick = {
        context.startActivity(Intent(context, LoginActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK ends the task's current activities, so Back cannot
            // return here after logout.
            data = Uri.parse("pinaidemo://logout_callback")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }, modifier = Modifier.fillMaxWidth()) {
        Text("Log Out", color = Color(0xFFFF5252))
    }
}
