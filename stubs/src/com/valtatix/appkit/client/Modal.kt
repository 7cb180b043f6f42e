// Stand-in for the wallet SDK's Modal models (com.valtatix.appkit): only the models and fields the
// app and its delegate read.
package com.valtatix.appkit.client

object Modal {
    enum class ConnectorType { WALLET_CONNECT, COINBASE }

    object Model {
        data class AppMetaData(val name: String)
        data class Chain(val chainName: String, val chainNamespace: String, val chainReference: String) {
            val id get() = "$chainNamespace:$chainReference"
        }
        data class Account(val address: String, val chain: Chain)

        sealed class ApprovedSession {
            /** [accounts] are CAIP-10: "eip155:1:0xabc…". */
            data class WalletConnectSession(val topic: String, val metaData: AppMetaData?, val accounts: List<String>) : ApprovedSession()
            data class CoinbaseSession(val chain: String, val networkId: String, val address: String) : ApprovedSession()
        }

        data class RejectedSession(val topic: String, val reason: String)
        data class DeletedSession(val topic: String, val reason: String)
        data class UpdatedSession(val topic: String, val accounts: List<String>)
        data class Session(val topic: String, val expiry: Long)
        data class SessionEvent(val name: String, val data: String)
        data class Event(val topic: String, val name: String, val data: String, val chainId: String)
        data class SessionAuthenticateResponse(val id: Long, val result: String?)
        data class ExpiredProposal(val pairingTopic: String, val proposerPublicKey: String)
        data class ExpiredRequest(val topic: String, val id: Long)
        data class ConnectionState(val isAvailable: Boolean)
        data class Error(val throwable: Throwable)

        sealed class JsonRpcResponse {
            data class JsonRpcResult(val id: Long, val result: String) : JsonRpcResponse()
            data class JsonRpcError(val id: Long, val code: Int, val message: String) : JsonRpcResponse()
        }
        data class SessionRequestResponse(val topic: String, val chainId: String?, val method: String, val result: JsonRpcResponse)
    }
}
