// Stand-in for the wallet SDK's AppKit entry (com.valtatix.appkit.client.AppKit). There is no relay
// and no wallet app here: choosing a wallet in the connect sheet (ui.AppKitComponent) approves a
// session at once, with an account address derived from the wallet, and `personal_sign` is answered
// with a signature computed from the message and that address.
package com.valtatix.appkit.client

import com.valtatix.android.internal.common.modal.data.model.Wallet
import com.valtatix.appkit.client.Modal.Model
import com.valtatix.appkit.client.models.request.Request
import com.valtatix.appkit.client.models.request.SentRequestResult
import org.json.JSONArray
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

object AppKit {
    interface ModalDelegate {
        fun onSessionApproved(approvedSession: Model.ApprovedSession)
        fun onSessionRejected(rejectedSession: Model.RejectedSession)
        fun onSessionUpdate(updatedSession: Model.UpdatedSession)
        fun onSessionEvent(sessionEvent: Model.SessionEvent)
        fun onSessionEvent(sessionEvent: Model.Event)
        fun onSessionExtend(session: Model.Session)
        fun onSessionDelete(deletedSession: Model.DeletedSession)
        fun onSessionRequestResponse(response: Model.SessionRequestResponse)
        fun onSessionAuthenticateResponse(sessionUpdateResponse: Model.SessionAuthenticateResponse)
        fun onProposalExpired(proposal: Model.ExpiredProposal)
        fun onRequestExpired(request: Model.ExpiredRequest)
        fun onConnectionStateChange(state: Model.ConnectionState)
        fun onError(error: Model.Error)
    }

    internal val wallets = listOf(
        Wallet("metamask", "MetaMask"), Wallet("binance", "Binance Web3 Wallet"), Wallet("trust", "Trust Wallet"),
        Wallet("okx", "OKX Wallet"), Wallet("coinbase", "Coinbase Wallet"), Wallet("phantom", "Phantom"),
        Wallet("bitget", "Bitget Wallet")
    )
    internal val chains = listOf(Model.Chain("Ethereum", "eip155", "1"), Model.Chain("BNB Smart Chain", "eip155", "56"))

    private var delegate: ModalDelegate? = null
    private var redirect: String? = null
    private var selectedChain = chains.first()
    private var account: Model.Account? = null
    private var connector: Modal.ConnectorType? = null
    private var topic: String? = null
    private val requestIds = AtomicLong()

    /** [redirect] is the app's deep link back from a wallet, e.g. "pinaidemo://wc". */
    fun initialize(redirect: String) {
        this.redirect = redirect
    }

    fun setDelegate(delegate: ModalDelegate) {
        this.delegate = delegate
    }

    fun getAccount(): Model.Account? = account
    fun getConnectorType(): Modal.ConnectorType? = connector
    fun getSelectedChain(): Model.Chain? = selectedChain

    internal fun selectChain(chain: Model.Chain) {
        selectedChain = chain
        account = account?.copy(chain = chain)
    }

    /** What the wallet app would do on approval: one account, its address fixed per wallet. */
    internal fun connect(wallet: Wallet) {
        val address = "0x" + hex(sha("SHA-256", "wallet:${wallet.id}".toByteArray())).take(40)
        account = Model.Account(address, selectedChain)
        val session = if (wallet.id == "coinbase") {
            topic = null
            connector = Modal.ConnectorType.COINBASE
            Model.ApprovedSession.CoinbaseSession(selectedChain.id, selectedChain.chainReference, address)
        } else {
            topic = UUID.randomUUID().toString().replace("-", "")
            connector = Modal.ConnectorType.WALLET_CONNECT
            Model.ApprovedSession.WalletConnectSession(topic!!, Model.AppMetaData(wallet.name), listOf("${selectedChain.id}:$address"))
        }
        delegate?.onSessionApproved(session)
    }

    fun disconnect(onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        if (account == null) return onError(IllegalStateException("No wallet connected"))
        account = null
        connector = null
        topic = null
        onSuccess()
    }

    /**
     * Sends [request] to the connected wallet; its answer reaches the delegate's
     * onSessionRequestResponse. `personal_sign` params are ["0x<hex message>", "<address>"]: the
     * signature is "0x" + SHA-512(address + message bytes) in hex + "1b" (65 bytes, as a wallet's).
     */
    fun request(request: Request, onSuccess: (SentRequestResult) -> Unit, onError: (Throwable) -> Unit) {
        val acc = account ?: return onError(IllegalStateException("No wallet connected"))
        if (request.method != "personal_sign") return onError(UnsupportedOperationException("Unsupported method ${request.method}"))
        val params = JSONArray(request.params)
        val id = requestIds.incrementAndGet()
        val result = if (!params.getString(1).equals(acc.address, ignoreCase = true)) {
            Model.JsonRpcResponse.JsonRpcError(id, 4100, "Address ${params.getString(1)} is not the connected account")
        } else {
            val message = params.getString(0).removePrefix("0x").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            Model.JsonRpcResponse.JsonRpcResult(id, "0x" + hex(sha("SHA-512", acc.address.lowercase().toByteArray() + message)) + "1b")
        }
        onSuccess(SentRequestResult(request.method, request.params, acc.chain.id, id))
        delegate?.onSessionRequestResponse(Model.SessionRequestResponse(topic ?: "", acc.chain.id, request.method, result))
    }

    /** Links back from a wallet carry nothing to resume here; a link before initialize is an error. */
    fun handleDeepLink(url: String, onError: (Model.Error) -> Unit) {
        if (redirect == null) onError(Model.Error(IllegalStateException("AppKit not initialized, cannot handle $url")))
    }

    private fun sha(algorithm: String, bytes: ByteArray) = MessageDigest.getInstance(algorithm).digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
