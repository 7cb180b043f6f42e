/*
 * Holds the staking screen state in a flow that starts from StakeScreenState defaults.
 */
package com.telmelio.ai.ui.screens

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StakeViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(StakeScreenState())
    /**
     * asStateFlow exposes a read-only view, so only this class can write state.
     */
    val uiState: StateFlow<StakeScreenState> = _uiState.asStateFlow()

}
