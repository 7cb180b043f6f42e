/*
 * Holds an auth URL, a code verifier and a connector list, all required.
 */
package com.telmelio.ai.viewmodel

data class AccountDetailResponse(
    val authUrl: String,
    val codeVerifier: String,
    val connectorInfoList: List<ConnectorInfo>
)
