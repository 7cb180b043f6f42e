// Stand-in for the wallet SDK's wallet listing model (com.valtatix.android): a wallet app the
// connect sheet offers.
package com.valtatix.android.internal.common.modal.data.model

data class Wallet(val id: String, val name: String)
