/*
 * Hosts the app's main scaffold: a bottom bar whose tab list depends on a collected feature flag,
 * and a NavHost that maps route strings, most with arguments or deep links, to screen content. The
 * current route comes from the nav controller's back stack and drives both the bar's selection and
 * the tab-click handler. A tab click hides the keyboard and then navigates with pop-to-start, save
 * and restore options, so each tab keeps its own stack. Each route also answers a deep link, and
 * two routes resolve extra inputs (a Base64 JSON account and a parent back stack entry) before
 * showing their screens.
 */
package com.telmelio.ai.ui.navigation

import android.app.Activity
import android.util.Base64
import android.util.Log
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.telmelio.ai.utils.FeatureConfigManager
import com.telmelio.ai.utils.KeyboardUtils
import com.telmelio.ai.ui.screens.AIVoiceInputScreen
import com.telmelio.ai.ui.screens.AccountDetailScreen
import com.telmelio.ai.ui.screens.NicknameEditScreen
import com.telmelio.ai.ui.screens.ProfileEditScreen
import com.telmelio.ai.ui.screens.VoiceInputSettingsScreen
import com.telmelio.ai.viewmodel.ConnectAccount
import com.telmelio.ai.viewmodel.DashboardViewModel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Builds the tab list on every composition from the prediction flag, then hands it with the
 * current route to BottomNavigation, whose callback receives the selected tab's route string.
 */
@Composable
fun AppBottomNavigation(
    dashboardViewModel: DashboardViewModel,
    navController: NavHostController
) {
    // Runs on every recomposition, for example when the back stack or the prediction flag changes,
    // not only once per screen.
    Log.d("ScreenManager", "AppBottomNavigation - Composing")

    val context = LocalContext.current
    // Null when the context is not an Activity; it is passed on unchanged to the keyboard helper,
    // whose failures are caught below.
    val activity = context as? Activity

    // Check if prediction API is enabled
    val predictionConfig by FeatureConfigManager.predictionConfig.collectAsState()
    // Because the flag is read through collectAsState, a change in predictionConfig recomposes
    // this function and swaps the first tab.
    val predictionEnabled = predictionConfig.enabled
    
    // Dynamically build navigation items based on feature flags
    val items = buildList {
        // Add first tab (News or AIAPP based on prediction switch)
        if (predictionEnabled) {
            // With the flag on, the first tab is News; with it off, it is AIAPP; the other four
            // tabs follow in a fixed order, so the bar always has five items.
            add(NavigationItem.News)
        } else {
            add(NavigationItem.AIAPP)
        }
        // Always add these tabs
        add(NavigationItem.AskAI)
        add(NavigationItem.MyAI)
        add(NavigationItem.Input)
        add(NavigationItem.Me)
    }

    val navBackStackEntry = navController.currentBackStackEntryAsState().value
    // Before the NavHost has a back stack entry, the AIAPP route stands in so the bar has a
    // selected tab. The value is the route pattern, for example
    // "myai_account_detail/{accountData}", not the filled-in path.
    val currentRoute = navBackStackEntry?.destination?.route ?: NavigationItem.AIAPP.route

    // contentWindowInsets of zero keeps the Scaffold from adding system-bar insets to
    // innerPadding; only the bottom padding reserved for the bar reaches the NavHost.
    Scaffold(
        bottomBar = {
        BottomNavigation(navController, items, currentRoute) { tab ->
            Log.d("ScreenManager", "AppBottomNavigation - Tab selected: $tab (from $currentRoute)")
            
            // Hide the keyboard when switching to another tab
            if (currentRoute != tab) {
                // Keyboard failures are only logged, so they never block the navigation that
                // follows. Reselecting the current tab skips both the keyboard step and
                // navigation.
                try {
                    KeyboardUtils.hideKeyboardIfVisible(activity)
                    Log.d("ScreenManager", "AppBottomNavigation - Keyboard hide check completed on tab switch")
                } catch (e: Exception) {
                    Log.w("ScreenManager", "AppBottomNavigation - Failed to check/hide keyboard: ${e.message}")
                }

                // Only these five route strings navigate; any other tab value falls through the
                // when without navigating, yet the final log line still runs.
                when (tab) {
                    // Handle tabs that are in the bottom navigation
                    "me", "myai", "aiapp", "askai", "input" -> {
                        try {
                            // Use safer navigation with error handling
                            val currentDestination = navController.currentDestination
                            // currentDestination is null until the graph has its first entry; in
                            // that case the click is ignored instead of calling navigate.
                            if (currentDestination != null) {
                                Log.d("ScreenManager", "AppBottomNavigation - Navigating from ${currentDestination.route} to $tab")
                                
                                // Use navigate but with proper options
                                navController.navigate(tab) {
                                    // Pop up to the start destination to avoid building up a large stack
                                    popUpTo(navController.graph.startDestinationId) {
                                        // The entries popped above the start destination are
                                        // saved, and restoreState brings them back on return.
                                        // Example: with aiapp → myai → myai_score_detail on the
                                        // stack, tapping me pops back to aiapp and saves the myai
                                        // stack. Tapping myai later restores myai_score_detail.
                                        saveState = true
                                    }
                                    // Avoid multiple copies of the same destination
                                    launchSingleTop = true
                                    // Restore state when reselecting a previously selected item
                                    restoreState = true
                                }
                            } else {
                                Log.w("ScreenManager", "AppBottomNavigation - NavController has no current destination, skipping navigation")
                            }
                        } catch (e: Exception) {
                            // Exceptions thrown by navigate, such as a route missing from the
                            // graph, are caught here, and the state at the time of failure is
                            // logged.
                            Log.w("ScreenManager", "AppBottomNavigation - Navigation failed: ${e.message}")
                            Log.w("ScreenManager", "AppBottomNavigation - Navigation state: currentDestination=${navController.currentDestination?.route}, selectedTab=$tab")
                        }
                    }
                }
                // Logged whenever the tab differs from the current route, even if navigation was
                // skipped or failed above.
                Log.d("ScreenManager", "AppBottomNavigation - Navigated to: $tab")
            }
        }
    }, contentWindowInsets = WindowInsets(0, 0, 0, 0)) { innerPadding ->

            NavHost(
                navController,
                startDestination = "aiapp",
                Modifier.padding(bottom = innerPadding.calculateBottomPadding())
            ) {
                // Each screen-content function receives the composable's AnimatedContentScope
                // receiver and the NavBackStackEntry, so it can read arguments and scope
                // ViewModels to that entry.
                composable(
                    "me_mining",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://me_mining" })
                ) { MiningScreenContent(this, it) }
                composable(
                    "me_dashboard",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://me_dashboard" })
                ) { MeDashboardScreenContent(this, it) }
                composable(
                    "me_campaign",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://me_campaign" })
                ) { MeCampaignScreenContent(this, it) }
                // The oauth2callback link also opens the connector list; its code and state query
                // values arrive as arguments of this entry.
                composable(
                    "myai_data_connector_list",
                    deepLinks = listOf(
                        navDeepLink { uriPattern = "pinaidemo://myai_data_connector_list" },
                        navDeepLink { uriPattern = "pinaidemo://oauth2callback?code={code}&state={state}" }
                    )
                ) { DataConnectorListScreenContent(this, it) }
                composable(
                    "myai_account_detail/{accountData}",
                    arguments = listOf(
                        navArgument("accountData") { type = NavType.StringType }
                    ),
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://myai_account_detail/{accountData}" })
                ) { backStackEntry ->
                    // The argument is the Base64 (URL-safe, no padding) JSON of a ConnectAccount,
                    // as DataConnectorViewModel encodes it.
                    val account = remember(backStackEntry) {
                        // Any failure in Base64 decoding or in JSON parsing yields null and a
                        // warning. remember keyed on the entry decodes once per entry, not on
                        // every recomposition.
                        runCatching {
                            // The flags must match the encoder: URL-safe characters and no '='
                            // padding keep the value valid as a single path segment.
                            val accountJson = String(Base64.decode(backStackEntry.arguments?.getString("accountData") ?: "", Base64.URL_SAFE or Base64.NO_PADDING))
                            Json.decodeFromString<ConnectAccount>(accountJson)
                        }.onFailure {
                            Log.w("ScreenManager", "AppBottomNavigation - Invalid account argument: ${it.message}")
                        }.getOrNull()
                    }
                    // A missing or unreadable account never reaches AccountDetailScreen; the entry
                    // is popped instead.
                    if (account != null) {
                        AccountDetailScreen(account)
                    } else {
                        // Popping inside LaunchedEffect keyed on the entry runs it once, after
                        // composition, rather than during composition.
                        LaunchedEffect(backStackEntry) { navController.popBackStack() }
                    }
                }
                // This link's pattern is level1_score, not the route name, so links must use that
                // path to reach the MyAI tab.
                composable("myai", 
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://level1_score" })
                ) { MyAIScreenContent(this, it) }
                // Evaluation process page with arguments
                composable(
                    "myai_evaluation_process?godnodeMode={godnodeMode}",
                    arguments = listOf(
                        navArgument("godnodeMode") { 
                            type = NavType.StringType
                            // When the route or link leaves out godnodeMode, the screen receives
                            // "view"; nullable also lets an explicit null pass through.
                            defaultValue = "view"
                            nullable = true
                        }
                    ),
                    deepLinks = listOf(
                        navDeepLink { uriPattern = "pinaidemo://myai_evaluation_process" },
                        navDeepLink { uriPattern = "pinaidemo://myai_evaluation_process?godnodeMode={godnodeMode}" }
                    )
                ) { AIEvaluationProcessScreenContent(this, it) }
                
                // Category items page
                composable(
                    "myai_evaluation_result_category",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://myai_evaluation_result_category" })
                ) { AIEvaluationResultCategoryScreenContent(this, it) }
                
                // Total summary page
                composable(
                    "myai_evaluation_result_total",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://myai_evaluation_result_total" })
                ) { AIEvaluationResultTotalScreenContent(this, it) }
                composable(
                    "stake",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://stake" })
                ) { StakeScreenContent(this, it) }
                // AIAPP tab
                composable("aiapp", deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://level1_aiapp" })) {
                    // aiapp is the NavHost's start destination, so tab navigation pops back to
                    // this entry.
                    AIAppScreenContent(this, it)
                }
                composable("me", deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://level1_me" })) {
                    MeScreenContent(this, it)
                }
                composable("me_wallet_list", deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://me_wallet_list" })) {
                    WalletConnectorListScreenContent(this, it)
                }
                composable(
                    "me_refer",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://me_refer" })
                ) { MeReferScreenContent(this, it) }
                composable(
                    "me_task_list",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://me_task_list" })
                ) { MeTaskListScreenContent(this, it) }
                composable(
                    "me_settings",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://me_settings" })
                ) { MeSettingsScreenContent(this, it) }
                composable(
                    "wallet",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://wallet" })
                ) { WalletScreenContent(this, it) }
                composable(
                    "profile_edit",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://profile_edit" })
                ) { ProfileEditScreen() }
                composable(
                    "nickname_edit",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://nickname_edit" })
                ) {
                    // Shares the MeViewModel of the profile edit entry, or of the Me tab when
                    // opened from there or by a link.
                    val parentEntry = remember(it) {
                        // getBackStackEntry throws when the route is not on the back stack;
                        // runCatching turns that into null, so profile_edit is tried first and
                        // then me. If neither is on the stack, the screen's own entry is used, and
                        // its ViewModel is then scoped to this screen alone.
                        listOf("profile_edit", "me").firstNotNullOfOrNull { route ->
                            runCatching { navController.getBackStackEntry(route) }.getOrNull()
                        } ?: it
                    }
                    NicknameEditScreen(parentEntry)
                }
                composable(
                    "voice_input_settings",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://voice_input_settings" })
                ) { 
                    // Going back pops one entry, returning to whatever opened the settings screen,
                    // for example the Input tab or the start destination after a deep link.
                    VoiceInputSettingsScreen(onNavigateBack = { navController.popBackStack() })
                }
                composable(
                    "ai_voice_input",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://ai_voice_input" })
                ) {
                    // Like the settings screen, leaving voice input is a single pop, and no result
                    // is passed back through the nav controller.
                    AIVoiceInputScreen(onNavigateBack = { navController.popBackStack() })
                }

                // AskAI tab
                composable(
                    "askai",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://level1_askai" })
                ) { AskAIScreenContent(this, it) }
                
                // Input tab
                composable(
                    "input",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://level1_input" })
                ) { InputScreenContent(this, it) }

                // 打开score详情的路由
                composable(
                    "myai_score_detail",
                    deepLinks = listOf(navDeepLink { uriPattern = "pinaidemo://myai_score_detail" })
                ) { ScoreDetailScreenContent(this, it) }
            }
    }
}
