/*
 * Holds display values for one wallet token; amounts are strings, the small icon optional.
 */
package com.telmelio.ai.viewmodel

data class WalletToken(
    val symbol: String,
    val name: String,
    val price: String,
    val priceChange: String,
    val balance: String,
    val balanceUsd: String,
    val iconBig: String,
    val iconSmall: String? = null
)
