package com.telmelio.ai.wallet

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telmelio.ai.AppRule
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

/** The wallet job: connect through the AppKit sheet, then sign the bind message with personal_sign. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val compose = createEmptyComposeRule()

    // HIPINApplication.onCreate registers ValtatixWalletManager as AppKit's delegate
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /** The next event of type [T] the manager emits while [action] runs; like the app, it subscribes first. */
    private inline fun <reified T : ConnectionEvent> nextEvent(crossinline action: () -> Unit): T = runBlocking {
        val event = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            ValtatixWalletManager.connectionEvents.first { it is T } as T
        }
        action()
        withTimeout(5_000) { event.await() }
    }

    @Test
    fun connectAndSign() {
        var closed = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AppKitComponent(shouldOpenChooseNetwork = true, closeModal = { closed = true }) }
        val connected = nextEvent<ConnectionEvent.Connected> { compose.onNodeWithText("MetaMask").performClick() }
        val address = ValtatixWalletManager.getAccountFromSession(connected.session)!!
        assertTrue(closed)
        assertEquals("MetaMask", ValtatixWalletManager.getWalletTypeFromSession(connected.session))
        assertEquals(ValtatixWalletManager.getActiveAccount(), address)
        assertTrue(ValtatixWalletManager.selectedSessionTopic != null)

        // The params DataConnectorViewModel.performPersonalSign builds
        val messageHex = "0x" + "Sign in to bind $address".toByteArray().joinToString("") { "%02x".format(it) }
        val signed = nextEvent<ConnectionEvent.SignatureReceived> {
            AppKit.request(Request("personal_sign", """["$messageHex", "$address"]"""), {}, { throw it })
        }
        assertEquals("personal_sign", signed.method)
        assertTrue(signed.signature, signed.signature.matches(Regex("0x[0-9a-f]{130}")))
    }

    @Test
    fun disconnectAlwaysEndsDisconnected() {
        assertEquals(ConnectionEvent.Disconnected, nextEvent<ConnectionEvent.Disconnected> { ValtatixWalletManager.disconnect() })
        assertFalse(ValtatixWalletManager.isConnected())
    }
}
