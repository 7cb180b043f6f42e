/*
 * Drives the connector page entirely from DataConnectorViewModel's uiState. Helper composables
 * react to its authUri, error and web-view fields, and flags in it open the security, bind-confirm
 * and syncing modals. Each card's click goes to the view model together with the
 * NavigationManager. Both sign-in paths, an incoming callback URI and the Telegram web view, end
 * in the same handleAuthCallback.
 */
package com.telmelio.ai.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.AccountCard
import com.telmelio.ai.ui.components.AuthUriHandler
import com.telmelio.ai.ui.components.ConnectorBindConfirmModal
import com.telmelio.ai.ui.components.ErrorHandler
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.components.SecurityModal
import com.telmelio.ai.ui.components.TelegramWebViewHandler
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.DataConnectorViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * The data sources to connect: each account card opens its sign-in (web, Telegram or wallet) or,
 * when connected, its detail. An OAuth callback that opened this screen is handed to the view
 * model once, then reported handled.
 */
@Composable
fun DataConnectorListScreen(oauthCallbackUri: Uri?, onCallbackHandled: () -> Unit) {
    TrackScreenView("DataConnectorList_Screen")
    val viewModel: DataConnectorViewModel = koinViewModel()
    val navigationManager: NavigationManager = koinInject()
    val uiState by viewModel.uiState.collectAsState()

    // Runs once per entry into composition; recompositions do not fetch again.
    LaunchedEffect(Unit) { viewModel.fetchDataConnectors() }
    // Keyed on the URI, so each distinct callback is processed once and a null URI does nothing.
    // onCallbackHandled runs after handleAuthCallback, so when the caller resets the URI to null,
    // the rerun effect finds nothing to do.
    LaunchedEffect(oauthCallbackUri) {
        oauthCallbackUri?.let {
            viewModel.handleAuthCallback(it)
            onCallbackHandled()
        }
    }

    // Receives the pending authUri together with callbacks that clear it and reset the loading
    // state.
    AuthUriHandler(
        authUri = uiState.authUri,
        onAuthUriConsumed = { viewModel.clearAuthUri() },
        onResetLoading = { viewModel.resetLoadingState() },
        screenName = "DataConnectorListScreen"
    )
    ErrorHandler(error = uiState.error, onErrorConsumed = { viewModel.clearError() }, screenName = "DataConnectorListScreen")
    // Both the flag and a selected account are required; the flag alone shows nothing.
    if (uiState.showSecurityModal && uiState.selectedAccount != null) {
        SecurityModal(onDismiss = { dontRemind -> viewModel.dismissSecurityModal(dontRemind) })
    }
    TelegramWebViewHandler(
        showWebView = uiState.showWebView,
        oauthUrl = uiState.webViewUrl,
        onAuthCallback = { uri -> viewModel.handleAuthCallback(uri) },
        onWebViewDismiss = { viewModel.dismissWebView() },
        screenName = "DataConnectorListScreen"
    )
    if (uiState.showConnectorBindConfirmModal) {
        ConnectorBindConfirmModal(onConfirm = { viewModel.confirmBindConnector() }, onDismiss = { viewModel.dismissConnectorBindConfirmModal() })
    }
    // OK and a tap outside only dismiss this time; only the second button passes dontShowAgain =
    // true.
    if (uiState.showDataSyncingReminderModal) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDataSyncingReminderModal() },
            text = { Text("Your data is syncing. It can take a few minutes.") },
            confirmButton = { TextButton(onClick = { viewModel.dismissDataSyncingReminderModal() }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissDataSyncingReminderModal(dontShowAgain = true) }) { Text("Don't show again") } }
        )
    }

    PageScaffold(backgroundRes = R.drawable.bg_data, onBackClick = { navigationManager.navigateUp() }, title = "Data Connectors") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // For example, 2 of 5 accounts connected reads as Connected 2/5.
            Text("Connected ${uiState.connected}/${uiState.total} · Synced ${uiState.syncedData}", color = Color(0xFF676C77))
            // The spinner sits above the list rather than replacing it, so the existing cards stay
            // visible while loading.
            if (uiState.isLoading) CircularProgressIndicator()
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Whether a click navigates is decided in the view model, which receives the
                // NavigationManager for that purpose.
                items(uiState.accounts) { account ->
                    AccountCard(account = account, onClick = { viewModel.handleAccountClickWithNavigation(account, navigationManager) })
                }
            }
        }
    }
}
