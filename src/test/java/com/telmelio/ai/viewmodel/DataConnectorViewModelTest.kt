/*
 * Exercises DataConnectorViewModel and AccountDetailViewModel against the account list fetched
 * after a fresh sign-in in the @Before step. The OAuth path clicks a pending connector, dismisses
 * the security modal and reads the auth URI, whose state names the connector. It then feeds the
 * callback from StandIns.authorize to handleAuthCallback. The wallet path clicks the wallet
 * connector, waits for wallet auth to start and connects through AppKit. New instances from Koin
 * that fetch again show what the server kept after a bind.
 */
package com.telmelio.ai.viewmodel

import android.net.Uri
import com.telmelio.ai.AppRule
import com.telmelio.ai.standins.StandIns
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.wallet.ConnectionEvent
import com.telmelio.ai.wallet.ValtatixWalletManager
import com.telmelio.ai.waitUntil
import com.valtatix.android.internal.common.modal.data.model.Wallet
import com.valtatix.appkit.client.AppKit
import com.valtatix.appkit.client.Modal
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Data connectors: list, OAuth and wallet binds, group detail and delete. */
@RunWith(RobolectricTestRunner::class)
class DataConnectorViewModelTest {
    @get:Rule
    val app = AppRule()
    /**
     * A getter, so each access reads whatever Koin context is current rather than one captured
     * when the test class was built.
     */
    private val koin get() = GlobalContext.get()
    private lateinit var vm: DataConnectorViewModel

    @Before
    fun listed() {
        signIn()
        vm = koin.get()
        vm.fetchDataConnectors()
        // The list counts as loaded only when accounts are present and isLoading is false.
        waitUntil { vm.uiState.value.accounts.isNotEmpty() && !vm.uiState.value.isLoading }
    }

    private fun account(id: String) = vm.uiState.value.accounts.first { it.id == id }

    /** Clicks a pending OAuth connector as the list does; the sign-in page answers its auth URL with this callback. */
    private fun startOAuth(): Pair<ConnectAccount, Uri> {
        // Picks the first pending connector with a non-empty auth URL, skipping the one id
        // excluded by name.
        val oauth = vm.uiState.value.accounts.first { it.status == AccountStatus.PENDING && it.authUrl.isNotEmpty() && it.id != "Telegram" }
        vm.handleAccountClick(oauth, koin.get<NavigationManager>())
        assertTrue(vm.uiState.value.showSecurityModal)
        // authUri is read only after the modal is dismissed with dontRemindAgain set.
        vm.dismissSecurityModal(dontRemindAgain = true)
        val authUri = vm.uiState.value.authUri!!
        // The state has the form login_type_android_<id>; a callback carrying a different state is
        // rejected, as the next test checks.
        assertEquals("login_type_android_${oauth.id}", authUri.getQueryParameter("state"))
        return oauth to Uri.parse(StandIns.authorize(authUri.toString()))
    }

    @Test
    fun oauthCallbackBindsTheConnector() {
        val (oauth, callback) = startOAuth()
        vm.handleAuthCallback(callback)
        waitUntil { account(oauth.id).status == AccountStatus.ACTIVE && !vm.uiState.value.isAuthInProgress }
        assertNull(vm.uiState.value.error)

        // A fresh view model fetching again shows the bind was stored on the server, with unlock
        // equal to 1 for that connector.
        val fresh = koin.get<DataConnectorViewModel>()
        fresh.fetchDataConnectors()
        waitUntil { fresh.uiState.value.accounts.any { it.id == oauth.id && it.unlock == 1 } }
    }

    @Test
    fun callbacksOfAnotherSchemeOrStateAreNotBound() {
        val (oauth, callback) = startOAuth()
        // A callback with another scheme is ignored: no auth starts and no error is set.
        vm.handleAuthCallback(callback.buildUpon().scheme("appdemo").build())
        waitUntil { true }
        assertFalse(vm.uiState.value.isAuthInProgress)
        assertNull(vm.uiState.value.error)

        // The same code, but with the state set to the bare id without its prefix. The error is
        // checked with no wait, so the rejection happens within handleAuthCallback, and the
        // connector stays pending.
        vm.handleAuthCallback(callback.buildUpon().clearQuery().appendQueryParameter("code", callback.getQueryParameter("code"))
            .appendQueryParameter("state", oauth.id).build())
        assertEquals("Authentication failed", vm.uiState.value.error)
        assertEquals(AccountStatus.PENDING, account(oauth.id).status)
    }

    /** Binds Trust as the list does; the wallet signs once the user picks it in the connect sheet. */
    private fun bindTrust(vm: DataConnectorViewModel) {
        vm.handleAccountClick(vm.uiState.value.accounts.first { it.id == "Trust" }, koin.get<NavigationManager>())
        waitWithClock { vm.uiState.value.isWalletAuthInProgress }
        // Picking the wallet in the connect sheet is what lets the wallet sign, and the view model
        // finishes the bind from there.
        AppKit.connect(Wallet("trust", "Trust Wallet"))
    }

    @Test
    fun walletIsBoundWithItsSignatureAndMovedToAnotherUserAfterConfirming() {
        bindTrust(vm)
        waitUntil { account("Trust").status == AccountStatus.ACTIVE }
        assertNull(vm.uiState.value.error)

        // Signing in again switches to another user; binding the same wallet then asks for
        // confirmation before the wallet moves.
        signIn()
        val other = koin.get<DataConnectorViewModel>()
        other.fetchDataConnectors()
        waitUntil { other.uiState.value.accounts.isNotEmpty() && !other.uiState.value.isLoading }
        bindTrust(other)
        waitUntil { other.uiState.value.showConnectorBindConfirmModal }
        // Until confirmBindConnector is called, the connector stays pending for the second user.
        assertEquals(AccountStatus.PENDING, other.uiState.value.accounts.first { it.id == "Trust" }.status)
        other.confirmBindConnector()
        waitUntil { other.uiState.value.accounts.first { it.id == "Trust" }.status == AccountStatus.ACTIVE }
    }

    @Test
    fun walletThatRejectsTheConnectionLeavesTheReasonShown() {
        vm.handleAccountClick(vm.uiState.value.accounts.first { it.id == "Trust" }, koin.get<NavigationManager>())
        waitWithClock { vm.uiState.value.isWalletAuthInProgress }
        // The reset after a rejection disconnects; its event has to reach every collector within
        // this test, or the shared flow waits on a collector whose post the next test drops.
        val resetDisconnected = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            // dropWhile skips events until Rejected, so only a Disconnected that follows the
            // rejection completes the job.
            ValtatixWalletManager.connectionEvents.dropWhile { it !is ConnectionEvent.Rejected }.first { it == ConnectionEvent.Disconnected }
        }
        ValtatixWalletManager.onSessionRejected(Modal.Model.RejectedSession("", "declined"))
        waitWithClock { resetDisconnected.isCompleted }
        // Runs pending main-looper work before the error text is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The message nests the connector id and the rejection reason passed to onSessionRejected.
        assertEquals("Connection failed for Trust: Connection rejected: declined", vm.uiState.value.error)
    }

    @Test
    fun connectorOfABoundGroupIsListedAndDeleted() {
        val (oauth, callback) = startOAuth()
        vm.handleAuthCallback(callback)
        waitUntil { account(oauth.id).status == AccountStatus.ACTIVE }

        val detail = koin.get<AccountDetailViewModel>()
        detail.loadAccountDetail(oauth.id)
        // The detail lists the connectors of the group just bound through OAuth.
        waitUntil { detail.uiState.value.connectorInfoList.isNotEmpty() }
        val connector = detail.uiState.value.connectorInfoList.first()
        detail.deleteConnector(connector.id, oauth.id)
        // isDeletingConnector turning false marks the end of the delete, whether or not it
        // succeeded; the list check then shows that it did.
        waitUntil { !detail.uiState.value.isDeletingConnector }
        assertTrue(detail.uiState.value.connectorInfoList.none { it.id == connector.id })
    }
}
