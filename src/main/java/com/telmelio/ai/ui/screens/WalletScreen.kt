/*
 * Shows the wallet balance from MeViewModel and starts a wallet asset load each time the screen
 * enters composition. Each button starts WalletWebViewActivity with one fixed AppConfig URL passed
 * as the EXTRA_URL extra. The activity handles the page, and this screen only supplies the
 * address.
 */
package com.telmelio.ai.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import com.telmelio.ai.config.AppConfig
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.ui.wallet.WalletWebViewActivity
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * The wallet: the balance the Me tab loads, and the wallet web pages, each opened in
 * WalletWebViewActivity.
 */
@Composable
fun WalletScreen() {
    TrackScreenView("Wallet_Screen")
    val viewModel: MeViewModel = koinViewModel()
    val uiState by viewModel.uiState.collectAsState()
    val navigationManager: NavigationManager = koinInject()
    val context = LocalContext.current
    // The Unit key runs the asset load once per entry, not on recompositions.
    LaunchedEffect(Unit) { viewModel.loadWalletAssets() }

    // Back uses navigateUp here, not popBackStack as in profile edit.
    PageScaffold(backgroundRes = R.drawable.bg_me, onBackClick = { navigationManager.navigateUp() }, title = "Wallet") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // When showBalance is false the amount is masked with four asterisks.
            Text(if (uiState.showBalance) uiState.walletTotalBalance else "****", fontSize = 28.sp, color = Color(0xFF1C1F25))
            // The list order sets the button order, top to bottom; a new wallet page needs only
            // one more pair.
            listOf(
                "Assets" to AppConfig.Wallet.HOME_URL,
                "Send" to AppConfig.Wallet.SEND_TOKEN_URL,
                "Receive" to AppConfig.Wallet.RECEIVE_TOKEN_URL,
                "History" to AppConfig.Wallet.TRANSACTION_HISTORY_URL
            ).forEach { (label, url) ->
                Button(onClick = {
                    context.startActivity(Intent(context, WalletWebViewActivity::class.java).putExtra(WalletWebViewActivity.EXTRA_URL, url))
                }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
    }
}
