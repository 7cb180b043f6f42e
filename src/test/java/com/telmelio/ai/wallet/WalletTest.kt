/*
 * Exercises the wallet side of the app: connecting and signing with personal_sign through the
 * AppKit sheet, disconnecting, the wallet web page's JavaScript bridge and the PrivyManager
 * callback. nextEvent puts a collector on ValtatixWalletManager.connectionEvents before the action
 * that should emit. walletPage signs in and opens WalletWebViewActivity. The bridge tests then
 * hand JSON messages to VALLANIXBridgeHandler, idle the main looper and read the reply from the
 * script the web view last evaluated.
 */
package com.telmelio.ai.wallet

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.AppRule
import com.telmelio.ai.R
import com.telmelio.ai.config.AppConfig
import com.telmelio.ai.ui.wallet.WalletWebViewActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.PrivyManager
import com.telmelio.ai.utils.VALLANIXBridgeHandler
import com.telmelio.ai.viewmodel.signIn
import com.valtatix.appkit.client.AppKit
import com.valtatix.appkit.client.models.request.Request
import com.valtatix.appkit.ui.AppKitComponent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The wallet job: connect through the AppKit sheet, then sign the bind message with personal_sign; the wallet page's token. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    /**
     * This rule launches no activity of its own. connectAndSign builds one, and the rule finds its
     * composition for onNodeWithText.
     */
    private val compose = createEmptyComposeRule()

    // HIPINApplication.onCreate registers ValtatixWalletManager as AppKit's delegate
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /** The next event of type [T] the manager emits while [action] runs; like the app, it subscribes first. */
    private inline fun <reified T : ConnectionEvent> nextEvent(crossinline action: () -> Unit): T = runBlocking {
        // Unconfined with UNDISPATCHED runs the collector at once, up to its first suspension, so
        // it is already collecting when action emits. Started through a dispatcher instead, it
        // could miss an event sent during action.
        val event = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            ValtatixWalletManager.connectionEvents.first { it is T } as T
        }
        action()
        // If the event never comes, the test fails after five seconds instead of hanging.
        withTimeout(5_000) { event.await() }
    }

    @Test
    fun connectAndSign() {
        var closed = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AppKitComponent(shouldOpenChooseNetwork = true, closeModal = { closed = true }) }
        // Choosing the wallet by its label in the sheet must connect and emit Connected with the
        // new session.
        val connected = nextEvent<ConnectionEvent.Connected> { compose.onNodeWithText("MetaMask").performClick() }
        val address = ValtatixWalletManager.getAccountFromSession(connected.session)!!
        // The sheet's closeModal must have run once the connection is made.
        assertTrue(closed)
        assertEquals("MetaMask", ValtatixWalletManager.getWalletTypeFromSession(connected.session))
        assertEquals(ValtatixWalletManager.getActiveAccount(), address)
        assertTrue(ValtatixWalletManager.selectedSessionTopic != null)

        // The params DataConnectorViewModel.performPersonalSign builds
        val messageHex = "0x" + "Sign in to bind $address".toByteArray().joinToString("") { "%02x".format(it) }
        val signed = nextEvent<ConnectionEvent.SignatureReceived> {
            // The params are the message, then the address. The success callback is left empty
            // because the signature arrives as an event. The error callback rethrows, so a failed
            // request fails the test.
            AppKit.request(Request("personal_sign", """["$messageHex", "$address"]"""), {}, { throw it })
        }
        assertEquals("personal_sign", signed.method)
        assertTrue(signed.signature, signed.signature.matches(Regex("0x[0-9a-f]{130}")))
    }

    @Test
    fun disconnectAlwaysEndsDisconnected() {
        // Disconnect is called without connecting first in this test, yet it must still emit
        // Disconnected and leave isConnected false.
        assertEquals(ConnectionEvent.Disconnected, nextEvent<ConnectionEvent.Disconnected> { ValtatixWalletManager.disconnect() })
        assertFalse(ValtatixWalletManager.isConnected())
    }

    /** The wallet home page as the app opens it, for a signed-in user. */
    private fun walletPage(): WebView {
        signIn()
        val intent = Intent(ApplicationProvider.getApplicationContext(), WalletWebViewActivity::class.java)
            .putExtra(WalletWebViewActivity.EXTRA_URL, AppConfig.Wallet.HOME_URL)
        // setup takes the activity through create, start and resume, so the web view has begun
        // loading HOME_URL before the tests read lastLoadedUrl.
        return Robolectric.buildActivity(WalletWebViewActivity::class.java, intent).setup().get().requireViewById<WebView>(R.id.wallet_webview)
    }

    @Test
    fun walletPageGetsTheNativeTokenAndAnUntrustedPageDoesNot() {
        val webView = walletPage()
        // The shadow exposes the registered bridge, the web view client, the last loaded URL and
        // the last evaluated script.
        val web = shadowOf(webView)
        // As the web view does: the page at [url] has loaded, then its script asks for the token
        fun askToken(): String {
            (web.getJavascriptInterface("VALLANIXAndroid") as VALLANIXBridgeHandler)
                .handleMessage("""{"method":"getNativeToken","params":{},"callbackId":"t"}""")
            // Idling runs any reply posted to the main looper, so lastEvaluatedJavascript holds
            // this answer and not an older one.
            ShadowLooper.idleMainLooper()
            return web.lastEvaluatedJavascript
        }
        fun tokenReply(url: String): String {
            // Finishing a page at url before asking is what decides, in the assertions below,
            // whether the token or -403 comes back.
            web.webViewClient.onPageFinished(webView, url)
            return askToken()
        }
        assertTrue(tokenReply(web.lastLoadedUrl).contains(MMKVManager.getVallanixAccessToken()!!))
        assertTrue(tokenReply("https://pages.example/assets").contains("-403"))
        // That page sends itself to the wallet page and asks again before the wallet page starts
        val toWallet = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(web.lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, toWallet))
        // Allowing the navigation is not enough. Until the wallet page finishes, the last finished
        // page is still the untrusted one, so the token is refused.
        assertTrue(askToken().contains("-403"))

        // The page's saveImage writes the PNG it hands over into the gallery
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        (web.getJavascriptInterface("VALLANIXAndroid") as VALLANIXBridgeHandler).handleMessage(
            """{"method":"saveImage","params":{"imageBase64":"${Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)}"},"callbackId":"s"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("\"success\":true"))
    }

    @Test
    fun privyCallbackKeepsOnlyAWalletAddress() {
        // Builds the deep link the callback arrives on, with wallet_address and a fixed user_id as
        // query parameters.
        fun callback(address: String) = PrivyManager.handleCallback(
            Intent(Intent.ACTION_VIEW, Uri.parse("pinaidemo://privy_callback?wallet_address=$address&user_id=did:privy:u1")))
        assertFalse(callback("not-an-address"))
        assertEquals("", PrivyManager.getWalletAddress())
        // This is 0x and 40 hex digits, 42 characters in all.
        val address = "0x" + "ab12".repeat(10)
        assertTrue(callback(address))
        assertEquals(address, PrivyManager.getWalletAddress())
    }

    @Test
    fun reAuthLeftUnfinishedGivesNoFreshToken() {
        val webView = walletPage()
        val web = shadowOf(webView)
        // The wallet page has finished loading, so the bridge calls below come from it.
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        // The token of a re-auth six minutes ago, past its five minutes
        MMKVManager.saveKV("reauth_fresh_token", "earlier")
        MMKVManager.saveKV("reauth_timestamp", (System.currentTimeMillis() - 6 * 60_000).toString())
        val bridge = web.getJavascriptInterface("VALLANIXAndroid") as VALLANIXBridgeHandler
        // A re-auth is asked for, but nothing in the test completes it, so the only token stored
        // is the expired one.
        bridge.handleMessage("""{"method":"requestReAuth","params":{},"callbackId":"r"}""")
        bridge.handleMessage("""{"method":"getFreshPrivyToken","params":{},"callbackId":"f"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("\"hasFreshToken\":false"))
    }
}
