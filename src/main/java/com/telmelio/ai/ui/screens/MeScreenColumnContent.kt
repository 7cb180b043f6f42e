/*
 * Lays out the personal page as one vertically scrolling column with profile, wallet and card
 * sections, an optional view memory button and a logout button. The screen state and four dialog
 * flags come from the caller. This code only reads the state and sets flags to true. Showing the
 * dialogs and resetting the flags are left to whoever owns those MutableStates. The wallet button
 * decides between two flags from the saved reauth timestamp, so at most one of those two dialogs
 * is requested per click.
 */
package com.telmelio.ai.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telmelio.ai.ui.components.PagePadding
import com.telmelio.ai.utils.WalletActivationSession
import com.telmelio.ai.viewmodel.ReferUiState

internal class MeScreenColumnContent(
    private val uiState: State<ReferUiState>,
    private val showAICreditsInfoModal: MutableState<Boolean>,
    private val showActivationAgreementDialog: MutableState<Boolean>,
    private val showReloginDialog: MutableState<Boolean>,
    private val showClaimAirdropDialog: MutableState<Boolean>
) {
    /**
     * Reading uiState.value inside composition subscribes this content to the state, so each new
     * ReferUiState recomposes the column and every section receives the fresh snapshot.
     */
    @Composable
    operator fun invoke() {
        // Scroll is applied before padding, so the page padding scrolls along with the content
        // instead of staying fixed around the viewport.
        Column(modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = PagePadding.horizontal,
                top = PagePadding.top,
                end = PagePadding.horizontal,
                bottom = PagePadding.bottom
            ), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Box(modifier = Modifier.padding(start = 10.dp), contentAlignment = Alignment.TopStart) {
            }
            Spacer(modifier = Modifier.height(24.dp))

            // 个人信息部分
            ProfileSection(
                uiState = uiState.value,
                onCreditsLabelClick = { showAICreditsInfoModal.value = true }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 钱包部分
            WalletSection(
                uiState = uiState.value,
                onWalletButtonClick = {
                    Log.d("MeScreen", "🔍 Checking wallet activation timestamp...")

                    // Debug: Check raw value from MMKV
                    val rawTimestamp = com.telmelio.ai.utils.MMKVManager.getV("wallet_activation_reauth_timestamp")
                    Log.d("MeScreen", "📍 Raw MMKV timestamp value: $rawTimestamp")

                    // Check if login timestamp is valid
                    val isValid = WalletActivationSession.isReauthTimestampValid()
                    Log.d("MeScreen", "📍 Timestamp validation result: $isValid")

                    if (isValid) {
                        // Timestamp is valid, proceed to agreement page
                        Log.d("MeScreen", "✅ Login timestamp valid (${WalletActivationSession.getReauthRemainingSeconds()}s remaining), showing agreement dialog")
                        // A reauth timestamp that is still valid skips re-login. For example, with
                        // 120 seconds remaining the agreement dialog opens directly, while a
                        // missing or expired timestamp opens the relogin dialog instead.
                        showActivationAgreementDialog.value = true
                    } else {
                        // Timestamp missing or expired, need to re-login
                        Log.d("MeScreen", "⚠️ Login timestamp expired or missing, need re-login")
                        showReloginDialog.value = true
                    }
                }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 卡片部分
            CardSection(
                uiState = uiState.value,
                onPreherbalAirdropClick = { showClaimAirdropDialog.value = true }
            )

            Spacer(modifier = Modifier.weight(1f))

            // View Memory 按钮（仅在可见时显示）
            if (uiState.value.isViewMemoryButtonVisible) {
                // When isViewMemoryButtonVisible is false the button is left out of composition
                // entirely rather than hidden, so it takes no space in the column.
                ViewMemoryButton()
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Logout 按钮
            LogoutButton()
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
