/*
 * Staking screen state whose defaults mean idle, disconnected and error-free.
 */
package com.telmelio.ai.ui.screens

data class StakeScreenState(
    val isLoading: Boolean = false,
    val isWalletConnected: Boolean = false,
    val error: String? = null
)
