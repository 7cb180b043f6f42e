package com.telmelio.ai.domain.keyboard.viewmodel

import androidx.lifecycle.ViewModel
import com.telmelio.ai.HIPINApplication
import com.telmelio.ai.domain.keyboard.speech.TranscriberManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Voice Input Settings ViewModel
 * Manages the speech-to-text settings based on the transcriber system
 */
class VoiceInputSettingsViewModel : ViewModel() {
    
    data class UiState(
        val selectedTranscriber: String = "",
        val availableTranscribers: List<TranscriberManager.ServiceInfo> = emptyList()
    )
    
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    
    // Initialised here too: the app may open this screen before the keyboard service has run.
    private val transcriberManager = TranscriberManager.getInstance().apply { initialize(HIPINApplication.context) }
    
    /**
     * Load settings
     */
    fun loadSettings() {
        val selectedService = transcriberManager.getSelectedServiceInfo()
        val availableServices = transcriberManager.getAvailableServices()
        
        /**
         * No selected service maps to "", the same as the initial state before loadSettings runs.
         */
        _uiState.value = UiState(
            selectedTranscriber = selectedService?.id ?: "",
            availableTranscribers = availableServices
        )
    }
    
    /**
     * Reset to default settings
     */
    fun resetToDefaults() {
        // Reload settings to reflect the current state
        loadSettings()
    }
    
    /**
     * Save settings (settings take effect immediately, nothing to do here)
     */
    fun saveSettings() {
    }
    
    /**
     * Select a transcriber
     */
    fun selectTranscriber(serviceId: String) {
        // UI state changes only when the manager accepts the id; a rejected id keeps the previous
        // selection.
        if (transcriberManager.selectTranscriber(serviceId)) {
            _uiState.value = _uiState.value.copy(selectedTranscriber = serviceId)
        }
    }
    
    /**
     * Get transcriber info
     */
    fun getTranscriberInfo(serviceId: String): TranscriberManager.ServiceInfo? {
        // Asks the manager each time instead of reading availableTranscribers, so the result can
        // differ from the list loaded into uiState.
        return transcriberManager.getAvailableServices().find { it.id == serviceId }
    }
}
