/*
 * Checks the login flow under Robolectric, with AppRule set up outside the Compose rule that
 * launches LoginActivity. The Log in button sends a view intent for the server's native-login
 * page. A sign-in callback link stores an access token and a fresh_login flag, then moves on to
 * MainActivity. A logout link goes through DeepLinkRouterActivity and clears the stored token once
 * LoginActivity handles it. MainActivity started without a token finishes into LoginActivity.
 */
package com.telmelio.ai.login

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telmelio.ai.AppRule
import com.telmelio.ai.MainActivity
import com.telmelio.ai.standins.StandIns
import com.telmelio.ai.ui.login.DeepLinkRouterActivity
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val compose = createAndroidComposeRule<LoginActivity>()

    /**
     * RuleChain runs the outer AppRule's setup before the Compose rule launches LoginActivity, and
     * tears it down only after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun loginButtonOpensTheSignInPage() {
        compose.onNodeWithText("Log in").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The expected page is built from the telmelio.server system property, so the test run
        // must set it to the same server the app uses.
        assertEquals(System.getProperty("telmelio.server") + "/native-login", started.dataString)
    }

    @Test
    fun signInCallbackStoresTokensAndOpensMain() {
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse(StandIns.signIn("alice")))
        val login = Robolectric.buildActivity(LoginActivity::class.java, callback).setup().get()
        // The callback work ends with the activity finishing itself, so waitUntil polls for that;
        // asserting right after setup would race it.
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(!MMKVManager.getVallanixAccessToken().isNullOrEmpty())
        assertEquals("true", MMKVManager.getV("fresh_login"))
    }

    @Test
    fun logoutCallbackThroughTheRouterClearsTheAccount() {
        MMKVManager.saveVallanixAccessToken("token")
        val router = Robolectric.buildActivity(
            DeepLinkRouterActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("pinaidemo://logout_callback"))
        ).setup().get()
        val routed = shadowOf(router).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, routed.component?.className)
        // The router only forwards the link, and the token is cleared when LoginActivity handles
        // the forwarded intent, so that intent must be launched before the check.
        Robolectric.buildActivity(LoginActivity::class.java, routed).setup()
        assertNull(MMKVManager.getVallanixAccessToken())
    }

    @Test
    fun signedOutMainActivityGoesToLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Exactly one activity may have been started: a second nextStartedActivity call returns
        // null once the recorded queue is empty.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
