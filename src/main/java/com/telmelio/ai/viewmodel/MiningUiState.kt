/*
 * UI state holding only a loading flag, false by default.
 */
package com.telmelio.ai.viewmodel

data class MiningUiState(
    val isLoading: Boolean = false,
)
