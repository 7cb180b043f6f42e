/*
 * Account record where only type, ID and name are required; email, logo and privyDid default to
 * empty strings.
 */
package com.telmelio.ai.viewmodel

data class AccountInfo(
    val accountType: String,
    val accountId: String,
    val accountName: String,
    val email: String = "",
    val logo: String = "",
    val privyDid: String = ""
)
