/*
 * Drives MainActivity's navigation end to end under Robolectric. Each test signs in, either by
 * storing a token directly or through the signIn helper. It then launches MainActivity and moves
 * around by route through the Koin NavigationManager, or by clicking Compose nodes. The shows
 * extension is the common wait: it polls until a text appears as a Compose semantics node or as a
 * TextView in the window, which covers tabs whose content is not Compose. The empty Compose rule
 * has no activity of its own and reads whichever one the test builds.
 */
package com.telmelio.ai.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.telmelio.ai.AppRule
import com.telmelio.ai.MainActivity
import com.telmelio.ai.ui.data.ChunksListActivity
import com.telmelio.ai.ui.login.DeepLinkRouterActivity
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.viewmodel.signIn
import com.telmelio.ai.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NavigationGraphTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * A token stored before setup keeps MainActivity open, the opposite of the signed-out case in
     * LoginTest. The intent parameter lets a test pass extras such as navigate_to on a cold start.
     */
    private fun startSignedIn(intent: Intent = Intent()): MainActivity {
        MMKVManager.saveVallanixAccessToken("token")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** MainActivity on the Me tab, with a user signed in through the sign-in page stand-in. */
    private fun startOnMe(): ActivityController<MainActivity> {
        // Unlike startSignedIn, this goes through signIn, so Me-page actions that call the server
        // have a real account behind them.
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().shows("Me")
        compose.onNodeWithText("Me").performClick()
        // The tab switch is not immediate, so this waits for Log Out; the Me-page clicks in later
        // tests rely on that page being shown.
        main.get().shows("Log Out")
        return main
    }

    /** Waits for [text] in the Compose tree or, for the Flutter tabs, in a view (the route name). */
    private fun MainActivity.shows(text: String) = waitUntil {
        // Recursive walk over the view tree: a TextView matches only on its whole text, and a
        // ViewGroup matches if any descendant does.
        fun inViews(v: View): Boolean = (v is TextView && v.text.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { inViews(v.getChildAt(it)) })
        // fetchSemanticsNodes returns an empty list instead of throwing, so a missing node just
        // yields false and waitUntil keeps polling.
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() || inViews(window.decorView)
    }

    @Test
    fun signedInMainShowsTheBottomNavigation() {
        val main = startSignedIn()
        assertFalse(main.isFinishing)
        listOf("Ask", "Data PIN", "Input", "Me").forEach { main.shows(it) }
    }

    @Test
    fun everyRouteShowsItsScreen() {
        val main = startSignedIn()
        // The account detail route takes its JSON as URL-safe Base64 with no padding or line
        // breaks, so the segment holds no slash, plus or equals sign that would break the route.
        val account = Base64.encodeToString("""{"id":"Telegram","name":"Telegram"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val navigation = get<NavigationManager>(NavigationManager::class.java)
        // Each route is paired with a text its screen shows. Expected texts that start with a
        // slash are route names that shows finds in the view tree. Each navigate call goes through
        // runOnUiThread, so the NavController is used on the main thread.
        mapOf(
            "myai" to "Run AI Evaluation",
            "myai_score_detail" to "Score Details",
            "myai_evaluation_process?godnodeMode=view" to "AI Evaluation",
            "myai_evaluation_result_category" to "Evaluation Results",
            "myai_evaluation_result_total" to "My PIN Score",
            "myai_data_connector_list" to "Data Connectors",
            "me" to "Log Out",
            "myai_account_detail/$account" to "Telegram",
            "me_dashboard" to "My Earnings",
            "me_mining" to "Mining",
            "me_campaign" to "Campaign",
            "me_task_list" to "Weekly Tasks",
            "me_refer" to "Refer Friends",
            "me_settings" to "Change Scoring Mode",
            "me_wallet_list" to "Wallet Connectors",
            "wallet" to "Assets",
            "stake" to "Coming Soon",
            "profile_edit" to "Edit Profile",
            "nickname_edit" to "Nickname",
            "voice_input_settings" to "Voice Input Settings",
            "ai_voice_input" to "AI Voice Input",
            "aiapp" to "/personal_ai",
            "askai" to "/ask_ai",
            "input" to "/input",
        ).forEach { (route, text) ->
            compose.runOnUiThread { navigation.navigate(route) }
            // Each entry waits for its text before the next navigate, so a failure points at the
            // route whose screen did not appear.
            main.shows(text)
        }
    }

    @Test
    fun keyboardSettingsLinkOnAColdStartOpensInput() {
        // On a cold start the navigate_to extra for voice_input_settings ends on the /input route,
        // not on the settings screen that navigating by route shows.
        startSignedIn(Intent().putExtra("navigate_to", "voice_input_settings")).shows("/input")
    }

    @Test
    fun voiceInputSettingsListTheTranscriberAndStoreTheChoice() {
        val main = startSignedIn()
        compose.runOnUiThread { get<NavigationManager>(NavigationManager::class.java).navigate("voice_input_settings") }
        main.shows("ByteDance Realtime ASR")
        // The stored choice is removed first, so the assertion proves that the click wrote it.
        MMKVManager.removeKV("selected_transcriber_service")
        // onNode needs exactly one selectable node, so the screen must list a single option here.
        compose.onNode(isSelectable()).performClick()
        assertEquals("bytedance", MMKVManager.getV("selected_transcriber_service"))
    }

    @Test
    @Config(qualifiers = "h891dp")
    fun tenTapsOnTheVersionShowViewMemoryBackOnMe() {
        val main = startOnMe().get()
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        main.shows("Version")
        // Ten taps on Version are what the test expects to reveal View Memory, which is looked for
        // only after going back to the Me page.
        repeat(10) { compose.onNodeWithText("Version").performClick() }
        // Back is dispatched through the activity's OnBackPressedDispatcher on the UI thread, the
        // same path a system back press takes.
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
        main.shows("View Memory")
        compose.onNodeWithText("View Memory").performScrollTo().performClick()
        // View Memory leaves Compose navigation and starts ChunksListActivity as its own activity.
        assertEquals(ChunksListActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun agreementShowsOnComingBackFromTheReLogin() {
        val main = startOnMe()
        // My Wallet is opened only after primary_privy_did has been stored.
        waitUntil { MMKVManager.getV("primary_privy_did") != null }
        compose.onNodeWithText("My Wallet").performScrollTo().performClick()
        compose.onNodeWithText("Re-login").performClick()
        // Pausing and stopping mimics leaving the app for the custom tab, so the later restart and
        // resume go through the same lifecycle as coming back.
        main.pause().stop()
        // The sign-in page the custom tab opens answers with the reauth callback link
        val page = shadowOf(main.get()).nextStartedActivity.dataString!!
        // Redirects are not followed, so the Location header holding the callback link can be read
        // instead of being requested.
        val callback = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        // The callback goes through DeepLinkRouterActivity as an incoming link would; the
        // agreement is looked for only after main is restarted and resumed.
        Robolectric.buildActivity(DeepLinkRouterActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup()
        main.restart().resume()
        main.get().shows("Activate My Wallet")
    }

    @Test
    fun referFriendsShowsTheCodeCopyCodeCopies() {
        val main = startOnMe().get()
        compose.onNodeWithText("Refer Friends").performScrollTo().performClick()
        main.shows("Copy code")
        compose.onNodeWithText("Copy code").performClick()
        // The first clip item is whatever Copy code put there, and the page must show that same
        // value after the Invitation code label.
        val copied = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        main.shows("Invitation code: $copied")
    }

    @Test
    fun goOnTheProfileTasksOpensTheMeTab() {
        val main = startOnMe().get()
        // The NavController is taken once and its current route is read after each Go.
        val navController = get<NavigationManager>(NavigationManager::class.java).getNavController()!!
        // Both tasks run in turn, and each pass reopens Weekly Tasks because Go leaves that page
        // for the me route.
        listOf("Set your nickname", "Upload an avatar").forEach { title ->
            compose.onNodeWithText("Weekly Tasks", substring = true).performScrollTo().performClick()
            // The test waits for a node that can scroll to an index before scrolling, because the
            // task list is not there at once.
            waitUntil { compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
            compose.onNodeWithText(title).performClick()
            compose.onNodeWithText("Go").performClick()
            waitUntil { navController.currentDestination?.route == "me" }
        }
    }
}
