/*
 * Bridges the AppKit modal's delegate callbacks into one shared stream of ConnectionEvent values,
 * plus one piece of session state for the rest of the app. Once initialize() registers the object
 * as delegate, the approval, rejection, deletion, error and request-response callbacks are logged
 * and turned into events, each emitted from a coroutine in a private IO scope; the other callbacks
 * only log. selectedSessionTopic is the only state kept here: it is set on WalletConnect approval
 * and cleared on deletion and on every disconnect path. Query helpers read the account, connector
 * and chain from AppKit and turn thrown exceptions into null, and the session helpers derive an
 * address and a wallet label from an approved session.
 */
package com.telmelio.ai.wallet

import android.util.Log
import com.valtatix.appkit.client.AppKit
import com.valtatix.appkit.client.Modal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object ValtatixWalletManager : AppKit.ModalDelegate {
    private const val TAG = "ValtatixWalletManager"

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or the other emits.
     * Dispatchers.IO runs the emits off the thread that delivered the callback. The scope is never
     * cancelled, so it lives as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With default settings (no replay, no extra buffer), an event emitted while nobody collects
     * is lost, and emit suspends until all current collectors take it. Launching each emit in the
     * scope keeps the delegate callbacks from blocking on slow collectors.
     */
    private val _connectionEvents = MutableSharedFlow<ConnectionEvent>()
    val connectionEvents: SharedFlow<ConnectionEvent> = _connectionEvents.asSharedFlow()

    // Topic of the current WalletConnect session
    var selectedSessionTopic: String? = null
        private set

    /**
     * Must run before any wallet interaction, because no events reach this object until it is
     * registered as the delegate. Calling it again only sets the same delegate.
     */
    fun initialize() {
        Log.d(TAG, "Initializing ValtatixWalletManager")
        // Set this manager as the delegate for Modal events
        AppKit.setDelegate(this)
    }

    // Delegate methods for Modal events
    override fun onSessionApproved(approvedSession: Modal.Model.ApprovedSession) {
        Log.d(TAG, "Session approved: $approvedSession")

        when (approvedSession) {
            is Modal.Model.ApprovedSession.WalletConnectSession -> {
                Log.d(TAG, "WalletConnect session connected")
                Log.d(TAG, "  - Wallet name: ${approvedSession}")
            }
            is Modal.Model.ApprovedSession.CoinbaseSession -> {
                Log.d(TAG, "Coinbase session connected")
                Log.d(TAG, "  - address: ${approvedSession.address}")
            }
        }

        // Capture session topic; Coinbase sessions have none
        selectedSessionTopic = when (approvedSession) {
            is Modal.Model.ApprovedSession.WalletConnectSession -> approvedSession.topic
            is Modal.Model.ApprovedSession.CoinbaseSession -> null
        }

        // The topic is assigned above before this emit is launched, so the state change comes
        // first and the Connected event follows.
        scope.launch {
            _connectionEvents.emit(ConnectionEvent.Connected(approvedSession))
        }
    }

    /**
     * A rejection leaves selectedSessionTopic untouched, so any earlier session topic stays in
     * place.
     */
    override fun onSessionRejected(rejectedSession: Modal.Model.RejectedSession) {
        Log.d(TAG, "Session rejected: $rejectedSession")

        scope.launch {
            _connectionEvents.emit(ConnectionEvent.Rejected(rejectedSession.reason))
        }
    }

    /**
     * Clears the topic before announcing Disconnected, in the same order as the disconnect paths
     * below.
     */
    override fun onSessionDelete(deletedSession: Modal.Model.DeletedSession) {
        Log.d(TAG, "Session deleted: $deletedSession")

        selectedSessionTopic = null
        scope.launch {
            _connectionEvents.emit(ConnectionEvent.Disconnected)
        }
    }

    override fun onError(error: Modal.Model.Error) {
        Log.e(TAG, "Wallet connection error: ${error.throwable}")

        scope.launch {
            // A throwable with no message is reported as "Unknown error", so collectors always get
            // a non-null string.
            _connectionEvents.emit(ConnectionEvent.Error(error.throwable.message ?: "Unknown error"))
        }
    }

    /**
     * This callback and the ones after it up to onConnectionStateChange only log. They change no
     * state and emit no events.
     */
    override fun onSessionUpdate(updatedSession: Modal.Model.UpdatedSession) {
        Log.d(TAG, "Session updated: $updatedSession")
    }

    override fun onSessionEvent(sessionEvent: Modal.Model.SessionEvent) {
        Log.d(TAG, "Session event: $sessionEvent")
    }

    /**
     * A second overload of onSessionEvent, told apart from the one above only by its parameter
     * type.
     */
    override fun onSessionEvent(sessionEvent: Modal.Model.Event) {
        Log.d(TAG, "Session event: $sessionEvent")
    }

    override fun onSessionExtend(session: Modal.Model.Session) {
        Log.d(TAG, "Session extended: $session")
    }

    /**
     * Sorts a JSON-RPC response into SignatureReceived or Error. Each SignatureReceived carries
     * response.method so that collectors can tell which request it answers.
     */
    override fun onSessionRequestResponse(response: Modal.Model.SessionRequestResponse) {
        Log.d(TAG, "-------Session request response: $response")
        Log.d(TAG, "Response result type: ${response.result::class.java}")
        Log.d(TAG, "Response result: ${response.result}")

        // Check if it's a successful response or an error
        when (val result = response.result) {
            is Modal.Model.JsonRpcResponse.JsonRpcResult -> {
                Log.d(TAG, "Matched JsonRpcResult case")
                // Whatever the result value is, it is stringified. A hex signature string passes
                // through unchanged.
                val signature = result.result.toString()
                Log.d(TAG, "Signature received: $signature for method: ${response.method}")
                scope.launch {
                    _connectionEvents.emit(ConnectionEvent.SignatureReceived(signature, response.method))
                }
            }
            is Modal.Model.JsonRpcResponse.JsonRpcError -> {
                Log.d(TAG, "Matched JsonRpcError case")
                Log.e(TAG, "Signature error: ${result.message}")
                scope.launch {
                    _connectionEvents.emit(ConnectionEvent.Error(result.message))
                }
            }
            else -> {
                // The fallback handles result types that match neither branch. It looks for a
                // field named "result" on the runtime class itself; getDeclaredField does not
                // search superclasses.
                Log.w(TAG, "Unknown result type: ${response.result::class.java}, trying to extract signature directly")
                // Try to extract signature directly from the result
                try {
                    Log.d(TAG, "Raw result string: ${response.result.toString()}")
                    // Read the declared "result" field via reflection
                    val resultField = response.result::class.java.getDeclaredField("result")
                    // Needed to read the field when it is private. A missing field or a denied
                    // access throws, which lands in the catch below and becomes a generic Error
                    // event.
                    resultField.isAccessible = true
                    val signature = resultField.get(response.result).toString()
                    Log.d(TAG, "Extracted signature: $signature for method: ${response.method}")
                    scope.launch {
                        _connectionEvents.emit(ConnectionEvent.SignatureReceived(signature, response.method))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to extract signature: ${e.message}")
                    scope.launch {
                        _connectionEvents.emit(ConnectionEvent.Error("Failed to process signature response"))
                    }
                }
            }
        }
    }

    override fun onSessionAuthenticateResponse(sessionUpdateResponse: Modal.Model.SessionAuthenticateResponse) {
        Log.d(TAG, "Session authenticate response: $sessionUpdateResponse")
    }

    override fun onProposalExpired(proposal: Modal.Model.ExpiredProposal) {
        Log.d(TAG, "Proposal expired: $proposal")
    }

    override fun onRequestExpired(request: Modal.Model.ExpiredRequest) {
        Log.d(TAG, "Request expired: $request")
    }

    override fun onConnectionStateChange(state: Modal.Model.ConnectionState) {
        Log.d(TAG, "Connection state changed: $state")
    }

    /**
     * Every branch ends the same way: the topic is cleared and exactly one Disconnected event is
     * emitted, whether AppKit reports success or error, there is no account, or an exception is
     * thrown.
     */
    fun disconnect() {
        try {
            // Check if there's an active account
            val account = AppKit.getAccount()
            if (account != null) {
                Log.d(TAG, "Disconnecting wallet account: $account")
                // On this path the clearing happens inside the callbacks, so the topic stays set
                // until AppKit invokes onSuccess or onError.
                AppKit.disconnect(
                    onSuccess = {
                        Log.d(TAG, "Disconnected successfully")
                        selectedSessionTopic = null
                        scope.launch {
                            _connectionEvents.emit(ConnectionEvent.Disconnected)
                        }
                    },
                    onError = { error ->
                        Log.e(TAG, "Disconnect error: $error")
                        // Always clear session topic even if disconnect fails
                        selectedSessionTopic = null
                        scope.launch {
                            _connectionEvents.emit(ConnectionEvent.Disconnected)
                        }
                    }
                )
            } else {
                Log.d(TAG, "No active account to disconnect")
                selectedSessionTopic = null
                scope.launch {
                    _connectionEvents.emit(ConnectionEvent.Disconnected)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during disconnect: ${e.message}")
            selectedSessionTopic = null
            scope.launch {
                _connectionEvents.emit(ConnectionEvent.Disconnected)
            }
        }
    }

    /**
     * Waits a fixed 500 ms after disconnect() and then clears the topic itself. It does not wait
     * for AppKit's disconnect callback, so the topic is cleared even if that callback never
     * arrives.
     */
    suspend fun forceDisconnectAll() {
        Log.d(TAG, "Force disconnecting all sessions")
        try {
            // First try normal disconnect
            disconnect()

            // Wait a bit for the disconnect to process
            delay(500)

            // Clear any remaining session data
            selectedSessionTopic = null
            Log.d(TAG, "Force disconnect completed")

        } catch (e: Exception) {
            Log.e(TAG, "Error in force disconnect: ${e.message}")
            // Even if there's an error, clear local state
            selectedSessionTopic = null
        }
    }

    /**
     * Returns null both when no account exists and when AppKit throws. isConnected() relies on
     * this, so an exception reads as "not connected".
     */
    fun getActiveAccount(): String? {
        return try {
            AppKit.getAccount()?.address
        } catch (e: Exception) {
            Log.e(TAG, "Error getting active account: ${e.message}")
            null
        }
    }

    fun getConnectionType(): String? {
        return try {
            // getConnectorType() is called twice, once for the log and once for the return value.
            Log.d(TAG, "AppKit.getConnectorType(): ${AppKit.getConnectorType()?.toString()}")
            AppKit.getConnectorType()?.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting connection type: ${e.message}")
            null
        }
    }

    fun getSelectedChain(): String? {
        return try {
            AppKit.getSelectedChain()?.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting selected chain: ${e.message}")
            null
        }
    }

    /**
     * Defined only by whether an account address is available, not by selectedSessionTopic. A
     * Coinbase session can therefore count as connected with a null topic.
     */
    fun isConnected(): Boolean {
        return getActiveAccount() != null
    }

    /**
     * Returns the account address of an approved session.
     * WalletConnect accounts are CAIP-10 formatted and reduced to the address part,
     * e.g. "eip155:11155111:0x123...abc" -> "0x123...abc"
     */
    fun getAccountFromSession(session: Modal.Model.ApprovedSession): String? {
        // Only the first account of a WalletConnect session is used. An empty accounts list gives
        // null.
        return when (session) {
            is Modal.Model.ApprovedSession.WalletConnectSession -> {
                // WalletConnect sessions use CAIP-10 format
                session.accounts.firstOrNull()?.let { caip10Address ->
                    extractAddressFromEip155(caip10Address)
                }
            }
            is Modal.Model.ApprovedSession.CoinbaseSession -> {
                // Coinbase sessions provide address directly
                session.address
            }
        }
    }

    fun getWalletTypeFromSession(session: Modal.Model.ApprovedSession): String {
        return when (session) {
            is Modal.Model.ApprovedSession.WalletConnectSession -> {
                // Extract wallet type from metadata name
                val walletName = session.metaData?.name.toString()
                Log.d(TAG, "Extracting wallet type from metadata name: $walletName")

                // Case-insensitive substring checks, first match wins in this order. For example,
                // "Trust Wallet" gives "Trust", and a name containing both "MetaMask" and
                // "Coinbase" gives "MetaMask".
                when {
                    walletName.contains("MetaMask", ignoreCase = true) -> "MetaMask"
                    walletName.contains("Binance", ignoreCase = true) -> "Binance"
                    walletName.contains("Trust", ignoreCase = true) -> "Trust"
                    walletName.contains("OKX", ignoreCase = true) -> "OKX"
                    walletName.contains("Coinbase", ignoreCase = true) -> "Coinbase"
                    walletName.contains("Phantom", ignoreCase = true) -> "Phantom"
                    walletName.contains("Bitget", ignoreCase = true) -> "Bitget"
                    else -> {
                        Log.w(TAG, "Unknown wallet name: $walletName")
                        walletName // Return the actual name from metadata
                    }
                }
            }
            is Modal.Model.ApprovedSession.CoinbaseSession -> "Coinbase"
        }
    }

    /**
     * A string without a colon comes back unchanged, so "0xabc" stays "0xabc".
     */
    private fun extractAddressFromEip155(eip155Address: String): String {
        // CAIP-10 format: "eip155:chainId:address"
        // Extract the address part after the last colon
        return eip155Address.substringAfterLast(":")
    }
}
