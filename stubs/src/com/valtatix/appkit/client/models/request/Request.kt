// Stand-in for the wallet SDK's request models (com.valtatix.appkit): a JSON-RPC call to the wallet
// and the receipt AppKit.request gives back.
package com.valtatix.appkit.client.models.request

/** [params] is the JSON array text of the call's arguments. */
data class Request(val method: String, val params: String)

data class SentRequestResult(val method: String, val params: String, val chainId: String, val requestId: Long)
