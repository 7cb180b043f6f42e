/*
 * Builds the "Campaign" page under the user's profile, which shows campaign cards in two tabs with
 * pull-to-refresh, paged loading and per-status actions. MeCampaignScreen wraps CampaignContent in
 * a page scaffold, and CampaignContent reads its state from a CampaignViewModel taken from the
 * Koin container. Tab taps go to viewModel.selectTab, and pulling down calls refreshCampaigns.
 * Scrolling near the bottom calls loadMoreCampaigns. Each card shows its status as a badge and as
 * a button whose look depends on the status string. The button's click handler may open the
 * campaign URL in a Custom Tab or show a Toast.
 */
package com.telmelio.ai.ui.screens

import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.CampaignItem
import com.telmelio.ai.viewmodel.CampaignTab
import com.telmelio.ai.viewmodel.CampaignViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.currentKoinScope

@Composable
fun MeCampaignScreen(){
    // The Koin scope of the current composition is read here, so NavigationManager is looked up
    // again only if that scope changes.
    val composableScope = currentKoinScope()
    // remember keyed on the scope stops the dependency lookup from running on every recomposition.
    val navigationManager = remember(composableScope) {
        composableScope.get<NavigationManager>()
    }
    // Back navigation comes only from the scaffold's back button, which pops one destination with
    // navigateUp.
    PageScaffold(
        backgroundRes = R.drawable.bg_main_dashboard,
        onBackClick = { navigationManager.navigateUp() },
        title = "Campaign",
        content = {
            CampaignContent()
        },
    )

}

@Composable
fun CampaignContent() {
    // The screen name is recorded as "Me_Campaign_Screen", which is a different label from the
    // "CampaignScreen" tag used for Logcat output further down.
    TrackScreenView("Me_Campaign_Screen")

    // Composition fails at once with IllegalStateException if no ViewModelStoreOwner is provided.
    // Hosting this composable outside a navigation entry or activity therefore crashes instead of
    // building a ViewModel with no owner.
    val owner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

    // The owner is passed in explicitly, so the ViewModel lives as long as that owner and is
    // shared with anything else that asks the same owner for CampaignViewModel.
    val viewModel = koinViewModel<CampaignViewModel>(
        viewModelStoreOwner = owner
    )
    // collectAsState turns the ViewModel's state flow into Compose state, and each new emission
    // recomposes this function.
    val uiState by viewModel.uiState.collectAsState()
    // getFilteredCampaigns is called again on every recomposition of this function, so the list
    // stays current only because changes to uiState trigger those recompositions.
    val filteredCampaigns = viewModel.getFilteredCampaigns()

    // Pull-to-refresh progress is kept in local UI state, not in uiState. It is set true in
    // onRefresh and set false only when the ViewModel calls the completion lambda.
    var isRefreshing by remember { mutableStateOf(false) }
    // The refresh indicator follows isRefreshing. If refreshCampaigns never calls its callback,
    // the spinner stays visible.
    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 16.dp)
    ) {
        // Tabs Row
        CampaignTabRow(
            selectedTab = uiState.selectedTab,
            onTabSelected = { viewModel.selectTab(it) }
        )

        // This 16dp gap separates the tab pill from the list area.
        Spacer(modifier = Modifier.height(16.dp))

        // SwipeRefresh wrapper with scrollable content
        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = {
                isRefreshing = true
                viewModel.refreshCampaigns {
                    // This is the only place the refresh flag is cleared, so the spinner stops
                    // exactly when the ViewModel reports that the refresh has finished.
                    isRefreshing = false
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // Initial load with nothing to show yet
            if (uiState.isLoading && uiState.campaigns.isEmpty()) {
                // The check uses the unfiltered uiState.campaigns, not filteredCampaigns. When the
                // current tab has no matches but other campaigns are loaded, the else branch runs
                // instead, and CampaignList, given isLoading, shows neither cards nor the empty
                // text.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // This is the large 48dp spinner for a first load with nothing loaded yet. The
                    // paging footer below uses a 24dp one.
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = Color(0xFFE15CE6)
                    )
                }
            } else {
                // Normal content
                val scrollState = rememberScrollState()

                // Scrollable Campaign List (Card items) with loading indicator
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                ) {
                    // isLoading is passed through so the "No campaigns available" text stays
                    // hidden while a request is still running.
                    CampaignList(
                        campaigns = filteredCampaigns,
                        isLoading = uiState.isLoading
                    )

                    // Show loading indicator at the bottom when loading more
                    if (uiState.isLoadingMore) {
                        // The loading-more footer is checked first. While a page is loading, the
                        // end-of-list text is not shown even if hasReachedEnd is already true.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // This is the small spinner shown at the bottom of the list while the
                            // next page loads.
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color(0xFFE15CE6)
                            )
                        }
                    } else if (uiState.hasReachedEnd && filteredCampaigns.isNotEmpty()) {
                        // Show "end of list" message when all data is loaded
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The end message needs both hasReachedEnd and a non-empty filtered
                            // list, so an empty tab shows only the empty-state text.
                            Text(
                                text = "That's all for now!",
                                style = TextStyle(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    color = Color(0xFF959AA3)
                                )
                            )
                        }
                    }
                }

                // Detect when user scrolls near bottom to load more
                val shouldLoadMore = remember(filteredCampaigns) {
                    // derivedStateOf reads scrollState and uiState as snapshot state, so the
                    // boolean is recomputed as the user scrolls but only changes when the result
                    // flips. remember is keyed on filteredCampaigns, so a new list instance
                    // rebuilds it.
                    derivedStateOf {
                        // Example: with maxValue 1000px the threshold is 800px, so scrolling to
                        // value 800 or more sets the flag. If maxValue is 0, the content fits on
                        // screen, and scrolling can never request another page.
                        filteredCampaigns.isNotEmpty() &&
                                !uiState.isLoading &&
                                !uiState.isLoadingMore &&
                                !uiState.hasReachedEnd &&
                                scrollState.maxValue > 0 &&
                                scrollState.value >= scrollState.maxValue * 0.8f
                    }
                }

                // Load more when user scrolls near bottom
                LaunchedEffect(shouldLoadMore.value, uiState.selectedTab) {
                    // The effect restarts only when the flag changes or the tab changes. A flag
                    // that stays true after a load does not call loadMoreCampaigns again until one
                    // of those keys changes.
                    if (shouldLoadMore.value) {
                        // All page fetching is left to the ViewModel. This call only signals that
                        // the user is near the end.
                        viewModel.loadMoreCampaigns()
                    }
                }
            }
        }
    }
}

@Composable
fun CampaignTabRow(
    selectedTab: CampaignTab,
    onTabSelected: (CampaignTab) -> Unit
) {
    // The outer Box centres a fixed 280dp by 30dp track, whatever the screen width.
    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Wrap Row with fixed width
        Row(
            modifier = Modifier
                .width(280.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFF5F5F5))
        ) {
            // weight(1f) on both items splits the 280dp track evenly, so each tab is 140dp wide.
            CampaignTabItem(
                text = "Latest",
                isSelected = selectedTab == CampaignTab.LATEST,
                onClick = { onTabSelected(CampaignTab.LATEST) },
                modifier = Modifier
                    .weight(1f)  // ensures equal width for each
            )

            // "Past" is the second and last tab. Only CampaignTab.LATEST and CampaignTab.PAST are
            // offered here.
            CampaignTabItem(
                text = "Past",
                isSelected = selectedTab == CampaignTab.PAST,
                onClick = { onTabSelected(CampaignTab.PAST) },
                modifier = Modifier
                    .weight(1f)
            )
        }
    }
}

@Composable
fun CampaignTabItem(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clip comes before background and clickable, so both the pink fill and the click ripple stay
    // inside the rounded 20dp shape.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(20.dp))
            .background(if (isSelected) Color(0xFFE15CE6) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Selected tabs use white text on the pink fill, and unselected tabs use grey text on the
        // transparent track.
        Text(
            text = text,
            style = TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = if (isSelected) Color.White else Color(0xFF959AA3)
            )
        )
    }
}

@Composable
fun CampaignList(
    campaigns: List<CampaignItem>,
    isLoading: Boolean = false
) {
    // spacedBy(12.dp) puts the gap between cards only, with none before the first card or after
    // the last.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The empty state shows only when the list is empty and nothing is loading. An empty list
        // during a load draws nothing at all.
        if (campaigns.isEmpty() && !isLoading) {
            // Empty state
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 40.dp),
                contentAlignment = Alignment.Center
            ) {
                // This text is the only feedback when a finished load returns no campaigns for the
                // selected tab.
                Text(
                    text = "No campaigns available",
                    style = TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color(0xFF959AA3)
                    )
                )
            }
        } else {
            // Every card is composed at once inside the parent's verticalScroll Column, so
            // composition work grows with the number of loaded campaigns.
            campaigns.forEach { campaign ->
                CampaignCard(campaign)
            }
        }
    }
}

@Composable
fun CampaignCard(campaign: CampaignItem) {
    // The context is captured here for the Toasts and the Custom Tabs launch in the button's click
    // handler below.
    val context = LocalContext.current

    // The shadow is drawn before the card's own 75%-opaque white fill and white 1dp border, and it
    // uses the same 16dp corner radius.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(16.dp),
                spotColor = Color.Black.copy(alpha = 0.1f)
            ),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = 0.75f)
        ),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, Color.White)
    ) {
        // All card content sits inside a 15dp inner padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp)
        ) {
            // Header Row: Avatar, Title, Badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left Section - Icon/Avatar + Text
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Avatar or Icon
                    CampaignIcon(campaign.iconUrl, campaign.type)

                    // Text Column
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        // weight(1f) on the text column and maxLines = 1 keep long titles from
                        // pushing the status badge off the card. They are cut with an ellipsis
                        // instead.
                        Text(
                            text = campaign.title,
                            style = TextStyle(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF1B1C1F)
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // The raw type string shown here is also the key that CampaignIcon uses to
                        // pick a default drawable.
                        Text(
                            text = campaign.type,
                            style = TextStyle(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                color = Color(0xFF676C77)
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // This fixed 8dp gap keeps the badge apart from the ellipsised text column.
                Spacer(modifier = Modifier.width(8.dp))

                // Badge
                StatusBadge(campaign.status)
            }

            // This gap separates the header row from the description.
            Spacer(modifier = Modifier.height(8.dp))

            // Description
            Text(
                text = campaign.description,
                style = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    color = Color(0xFF1B1C1F),
                    lineHeight = 20.sp
                )
            )

            // This gap separates the description from the date row.
            Spacer(modifier = Modifier.height(8.dp))

            // Date
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The calendar icon is purely decorative next to the date text.
                Icon(
                    painter = painterResource(R.drawable.logo_calendar),
                    contentDescription = "Calendar",
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF676C77)
                )
                // The dates are shown exactly as stored, joined with " - ", with no formatting or
                // parsing.
                Text(
                    text = "${campaign.startDate} - ${campaign.endDate}",
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color(0xFF676C77)
                    )
                )
            }

            // Location (if available)
            if (!campaign.location.isNullOrBlank()) {
                // The spacer is inside the condition, so cards without a location have no extra
                // gap before the button.
                Spacer(modifier = Modifier.height(4.dp))
                // This row only appears when the location is neither null nor blank.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The location icon uses the same 16dp size and grey tint as the calendar
                    // icon.
                    Icon(
                        painter = painterResource(R.drawable.logo_location),
                        contentDescription = "Location",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF676C77)
                    )
                    // The location text uses the same 12sp grey style as the date line.
                    Text(
                        text = campaign.location,
                        style = TextStyle(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            color = Color(0xFF676C77)
                        )
                    )
                }
            }

            // This gap separates the details from the action button.
            Spacer(modifier = Modifier.height(12.dp))

            // Action Button
            ActionButton(
                status = campaign.status,
                enabled = campaign.canViewDetail,
                onClick = {

                    when (campaign.status) {
                        "active" -> {
                            // The status strings are matched exactly and in lower case. Any other
                            // status matches no branch, so a click does nothing, even though
                            // ActionButton labels it "View Details". The canViewDetail check
                            // repeats the button's enabled flag.
                            if (campaign.canViewDetail) {
                                // Any exception from building the intent or launching it is
                                // caught, logged and shown to the user as a Toast, so the click
                                // never crashes the screen.
                                try {
                                    // The title is shown in the toolbar, and the URL bar can
                                    // scroll away while the page scrolls.
                                    val customTabsIntent = CustomTabsIntent.Builder()
                                        .setShowTitle(true)
                                        .setUrlBarHidingEnabled(true)
                                        .build()

                                    // Uri.parse does no validation, so a malformed or empty URL
                                    // only fails when the launch is attempted, where the catch
                                    // handles it.
                                    customTabsIntent.launchUrl(context, Uri.parse(campaign.url))

                                    // The full campaign URL is written to the debug log on every
                                    // successful open.
                                    Log.d("CampaignScreen", "Opened campaign URL: ${campaign.url}")
                                } catch (e: Exception) {
                                    // The exception is passed to Log.e so its stack trace appears
                                    // next to the failing URL.
                                    Log.e("CampaignScreen", "Failed to open URL: ${campaign.url}", e)
                                    // The user only sees a generic message, while the specific
                                    // error goes to Logcat.
                                    Toast.makeText(
                                        context,
                                        "Failed to open campaign details",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                        "coming" -> {
                            // Show coming soon message
                            if (campaign.canViewDetail) {
                                // Campaigns with the "coming" status never open a URL. They only
                                // show a short Toast.
                                Toast.makeText(
                                    context,
                                    "Stay tuned! Coming soon",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        "expired" -> {
                            // Allow viewing expired campaigns (read-only)
                            if (campaign.canViewDetail) {
                                // Expired campaigns open the same way as active ones, and only the
                                // log and error text differ.
                                try {
                                    val customTabsIntent = CustomTabsIntent.Builder()
                                        .setShowTitle(true)
                                        .setUrlBarHidingEnabled(true)
                                        .build()

                                    // This is the same launch call as for active campaigns, so the
                                    // same exception handling applies.
                                    customTabsIntent.launchUrl(context, Uri.parse(campaign.url))

                                    // Expired opens are logged separately so they can be told
                                    // apart from active ones in Logcat.
                                    Log.d("CampaignScreen", "Opened expired campaign URL: ${campaign.url}")
                                } catch (e: Exception) {
                                    // As in the active branch, the exception is logged and the
                                    // user gets a generic Toast.
                                    Log.e("CampaignScreen", "Failed to open expired campaign URL: ${campaign.url}", e)
                                    // The Toast text is the same as in the active branch, so the
                                    // user cannot tell which kind of campaign failed to open.
                                    Toast.makeText(
                                        context,
                                        "Failed to open campaign details",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }

                }
            )
        }
    }
}

/**
 * The type is matched exactly and case-sensitively. Unknown types, "Meetup" and "AMA" all fall
 * back to me_survey.
 */
@Composable
fun CampaignIcon(iconUrl: String?, type: String) {
    // Default icons based on campaign type
    val iconRes = when (type) {
        "Meetup" -> R.drawable.me_survey
        "Ranking" -> R.drawable.me_dashboard
        "Referral" -> R.drawable.me_referral
        "AMA" -> R.drawable.me_survey
        "Community Rewards" -> R.drawable.me_refer_reward
        else -> R.drawable.me_survey
    }

    // Load the remote icon when a URL is given, falling back to the default icon
    if (iconUrl != null) {
        // The default drawable is used as both the placeholder and the error image, so a slow or
        // failing URL still shows a type-based icon. Any non-null string, even a blank one, goes
        // through Coil instead of the local branch.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(iconUrl)
                .crossfade(true)
                .placeholder(iconRes)
                .error(iconRes)
                .build(),
            contentDescription = type,
            modifier = Modifier
                .size(45.dp)
                .clip(RoundedCornerShape(12.dp))
        )
    } else {
        // Use default icon
        Image(
            painter = painterResource(iconRes),
            contentDescription = type,
            modifier = Modifier
                .size(45.dp)
                .clip(RoundedCornerShape(12.dp))
        )
    }
}

@Composable
fun StatusBadge(status: String) {
    // The data class is local, so it can only be used inside this function.
    data class BadgeStyle(val background: Color, val textColor: Color, val text: String)

    // The match is exact and lower case. Any other value gets a grey "Unknown" badge instead of
    // failing.
    val style = when (status) {
        "active" -> BadgeStyle(Color(0xFFE15CE6), Color.White, "Active")
        "coming" -> BadgeStyle(Color(0xFFF9AD58), Color.White, "Coming")
        "expired" -> BadgeStyle(Color(0xFFE0E0E0), Color(0xFF959AA3), "Expired")
        else -> BadgeStyle(Color(0xFFE0E0E0), Color(0xFF959AA3), "Unknown")
    }

    // Surface clips the badge to 8dp corners and fills it with the chosen colour.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = style.background
    ) {
        // The padding sits inside the Surface, so the badge grows to fit the label plus 10dp by
        // 4dp.
        Text(
            text = style.text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                color = style.textColor
            )
        )
    }
}

/**
 * The button's look comes from two inputs. The status picks the label and whether a gradient is
 * used, and enabled chooses between an active look and a disabled look.
 */
@Composable
fun ActionButton(
    status: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Define gradient colors for active state
    val activeGradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFFE15CE6), Color(0xFFF9AD58))
    )

    // Button configuration based on status
    data class ButtonConfig(
        val text: String,
        val enabled: Boolean,
        val gradient: Brush? = null
    )

    // The else branch covers "active" and any unrecognised status. Both get "View Details" with
    // the pink-to-orange gradient.
    val config = when (status) {
        "expired" -> ButtonConfig("Expired", enabled = enabled)
        "coming" -> ButtonConfig("Stay Tuned", enabled = enabled)
        else -> ButtonConfig("View Details", enabled = enabled, gradient = activeGradient)
    }

    // The container is transparent and the padding is zero, so the inner Box draws the whole
    // visible fill. disabledContainerColor matches the Box's own disabled grey.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp),
        enabled = config.enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent, // Make button transparent so gradient/background shows
            disabledContainerColor = Color(0xFFE0E0E0)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // There are three looks. Enabled with a gradient gets the gradient with 16dp corners.
        // Enabled without a gradient ("coming" or "expired") gets a light blue fill with 12dp
        // corners and a faint shadow. Disabled gets a grey fill with 16dp corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (config.enabled && config.gradient != null) {
                        // Active state with gradient
                        Modifier.background(config.gradient, RoundedCornerShape(16.dp))
                    } else if (config.enabled) {
                        // Expired or coming state (enabled but no gradient)
                        Modifier
                            .shadow(
                                elevation = 3.dp,
                                shape = RoundedCornerShape(12.dp),
                                spotColor = Color(0xFFCCCDCF).copy(alpha = 0.15f)
                            )
                            .background(Color(0xFFC1C8FF), RoundedCornerShape(12.dp))
                    } else {
                        // Disabled state
                        Modifier.background(Color(0xFFE0E0E0), RoundedCornerShape(16.dp))
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The label text comes from the status config chosen above.
            Text(
                text = config.text,
                style = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    color = when {
                        // A disabled button always gets grey text, whatever its status.
                        !config.enabled -> Color(0xFF959AA3)
                        // When enabled, only "active" and "coming" get white text. An enabled
                        // "expired" button keeps grey text on its light blue fill.
                        status == "active" || status == "coming" -> Color.White
                        else -> Color(0xFF959AA3)
                    }
                )
            )
        }
    }
}
