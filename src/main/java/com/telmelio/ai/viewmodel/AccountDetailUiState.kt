/*
 * Immutable snapshot of the account detail screen's loading flags, error text, auth data and
 * connectors.
 */
package com.telmelio.ai.viewmodel

data class AccountDetailUiState(
    val isLoading: Boolean = false,
    val isDeletingConnector: Boolean = false,
    val error: String? = null,
    val authUrl: String = "",
    val codeVerifier: String = "",
    val connectorInfoList: List<ConnectorInfo> = emptyList()
)
