package com.telmelio.ai.viewmodel

import android.net.Uri

/**
 * Data Connector UI state
 */
data class DataConnectorUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val authUri: Uri? = null,
    val lastUpdated: Long = 0L,
    val showSecurityModal: Boolean = false,
    val selectedAccount: ConnectAccount? = null,
    val valtatixConnected: Boolean = false,
    val valtatixAccount: String? = null,
    val connected: Int = 0,
    val total: Int = 0,
    val syncedData: String = "0 B",
    val accounts: List<ConnectAccount> = emptyList(),
    val isAuthInProgress: Boolean = false,
    val isWalletAuthInProgress: Boolean = false,  // Wallet auth in progress
    val expectedWalletType: String? = null,  // Expected wallet type to validate
    val currentSignMessage: String? = null,  // Message for signing
    val currentWalletAddress: String? = null,  // Current wallet address
    val currentWalletType: String? = null,  // Current wallet type
    val showDataSyncingReminderModal: Boolean = false,
    val showConnectorBindConfirmModal: Boolean = false,
    val pendingBindData: PendingBindData? = null,
    val showWebView: Boolean = false,
    val webViewUrl: String? = null,
)
