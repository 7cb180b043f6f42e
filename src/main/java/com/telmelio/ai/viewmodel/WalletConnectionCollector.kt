/*
 * Turns wallet connection events into UI state changes on the view model, reading and writing its
 * _uiState flow and calling its helpers directly. Each branch first checks isWalletAuthInProgress.
 * During an auth flow, a connection leads to handleWalletSign, failures go to
 * handleWalletAuthError, and a personal_sign signature goes to handleWalletAuthSuccess. Outside
 * it, events only update connection fields and error text and hide the global loading indicator.
 * The auth path relies on the view model having set the expected wallet type and the current sign
 * message, type and address before these events arrive.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import com.telmelio.ai.utils.hideGlobalLoading
import com.telmelio.ai.wallet.ConnectionEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// 钱包连接监听器
internal class WalletConnectionCollector(
    private val viewModel: DataConnectorViewModel
) : FlowCollector<ConnectionEvent> {
    /**
     * Each branch reads the state once, decides from that snapshot, and then writes changes
     * through update.
     */
    override suspend fun emit(event: ConnectionEvent) {
        when (event) {
            is ConnectionEvent.Connected -> {
                val account = viewModel.valtatixWalletManager.getAccountFromSession(event.session)
                Log.d(viewModel.TAG, "Valtatix wallet connected: $account")

                val currentState = viewModel._uiState.value
                // Signing starts only when an auth is pending and the session yields an account. A
                // null account falls to the plain branch, which ends any pending auth.
                if (currentState.isWalletAuthInProgress && account != null) {
                    Log.d(viewModel.TAG, "Processing wallet auth with connected wallet: $account")
                    Log.d(viewModel.TAG, "Auth in progress: ${currentState.isWalletAuthInProgress}, Expected wallet: ${currentState.expectedWalletType}")

                    // 检查实际连接的钱包类型是否与期望的一致
                    val actualWalletType =
                        viewModel.valtatixWalletManager.getWalletTypeFromSession(event.session)
                    val expectedWalletType = currentState.expectedWalletType

                    Log.d(
                        viewModel.TAG,
                        "Expected: $expectedWalletType, Actual: $actualWalletType"
                    )

                    // 钱包类型不匹配时报错并结束本次认证
                    if (!viewModel.isWalletTypeMatched(expectedWalletType, actualWalletType)) {
                        // On a mismatch the auth is aborted, and expectedWalletType is reset so a
                        // later connection is handled as a plain one.
                        val errorMessage = viewModel.getWalletMismatchMessage(expectedWalletType, actualWalletType)
                        Log.e(viewModel.TAG, "Wallet type mismatch: $errorMessage")
                        viewModel._uiState.update {
                            it.copy(
                                isLoading = false,
                                error = errorMessage,
                                isWalletAuthInProgress = false,
                                expectedWalletType = null
                            )
                        }
                        // Returning here keeps handleWalletSign from asking a wallet of the wrong
                        // type for a signature.
                        return
                    }

                    // "Unknown" is passed when no expected type was set, a pair the match check
                    // above has already accepted.
                    viewModel.handleWalletSign(account, expectedWalletType ?: "Unknown")
                } else {
                    // 只是连接状态，不进行签名
                    viewModel._uiState.update {
                        // Plain connection: store the possibly null address, mark it connected and
                        // clear the auth fields so no stale expected type survives.
                        it.copy(
                            isLoading = false,
                            currentWalletAddress = account,
                            valtatixConnected = true,
                            isWalletAuthInProgress = false,
                            expectedWalletType = null
                        )
                    }
                    hideGlobalLoading()
                }
            }

            is ConnectionEvent.Rejected -> {
                Log.d(viewModel.TAG, "Valtatix wallet connection rejected: ${event.reason}")
                val currentState = viewModel._uiState.value
                if (currentState.isWalletAuthInProgress) {
                    // Auth-flow failures go through handleWalletAuthError instead of setting
                    // error here. "Wallet" is the label when no expected type is set.
                    viewModel.handleWalletAuthError(
                        currentState.expectedWalletType ?: "Wallet",
                        "Connection rejected: ${event.reason}"
                    )
                } else {
                    // Outside auth, the rejection reason becomes the UI error directly and loading
                    // ends.
                    viewModel._uiState.update {
                        it.copy(isLoading = false, error = "钱包连接被拒绝: ${event.reason}")
                    }
                    hideGlobalLoading()
                }
            }

            is ConnectionEvent.Disconnected -> {
                Log.d(viewModel.TAG, "Valtatix wallet disconnected")
                val currentState = viewModel._uiState.value
                // 认证进行中时不处理断开事件
                if (!currentState.isWalletAuthInProgress) {
                    // Only the address and connected flag change; isLoading and error keep their
                    // current values.
                    viewModel._uiState.update {
                        it.copy(
                            currentWalletAddress = null,
                            valtatixConnected = false
                        )
                    }
                    hideGlobalLoading()
                }
            }

            is ConnectionEvent.Error -> {
                Log.e(viewModel.TAG, "Valtatix wallet error: ${event.message}")
                val currentState = viewModel._uiState.value
                // Same split as a rejection: during auth the error goes through
                // handleWalletAuthError, with "Wallet" as the fallback label.
                if (currentState.isWalletAuthInProgress) {
                    viewModel.handleWalletAuthError(
                        currentState.expectedWalletType ?: "Wallet",
                        "Connection error: ${event.message}"
                    )
                } else {
                    viewModel._uiState.update {
                        it.copy(isLoading = false, error = "钱包连接错误: ${event.message}")
                    }
                    hideGlobalLoading()
                }
            }

            is ConnectionEvent.SignatureReceived -> {
                Log.d(
                    viewModel.TAG,
                    "Signature received: ${event.signature} for method: ${event.method}"
                )
                val currentState = viewModel._uiState.value
                // A signature for any other method, or one that arrives with no auth pending, is
                // only logged.
                if (currentState.isWalletAuthInProgress && event.method == "personal_sign") {
                    // 处理钱包签名成功
                    val signMessage = currentState.currentSignMessage ?: ""
                    // Missing fields fall back to an empty message, "Unknown" type and empty
                    // address, so handleWalletAuthSuccess receives non-null strings.
                    val walletType = currentState.currentWalletType ?: "Unknown"
                    val walletAddress = currentState.currentWalletAddress ?: ""
                    Log.d(viewModel.TAG, "Processing signature for wallet auth")
                    viewModel.handleWalletAuthSuccess(
                        event.signature,
                        signMessage,
                        walletType,
                        walletAddress
                    )
                }
            }
        }
    }
}
