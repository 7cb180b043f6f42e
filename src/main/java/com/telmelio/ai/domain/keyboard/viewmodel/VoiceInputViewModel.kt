package com.telmelio.ai.domain.keyboard.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * This ViewModel no longer supports file-based transcription.
 * 
 * Real-time transcription in the keyboard is used instead.
 */
class VoiceInputViewModel : ViewModel() {
    private val TAG = "VoiceInputViewModel"

    data class UiState(
        val isRecording: Boolean = false,
        val isTranscribing: Boolean = false,
        val transcriptionResult: String = "",
        val errorMessage: String = "",
        val amplitude: Int = 0
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * The message is set at construction, so observers see it before any call is made.
     */
    init {
        // Show the deprecation message
        _uiState.value = _uiState.value.copy(
            errorMessage = "File-based transcription is no longer supported. Please use the real-time keyboard input instead."
        )
    }

    /**
     * Start recording - file recording is no longer supported
     */
    fun startRecording(context: Context) {
        // copy replaces only errorMessage; all other fields keep their values.
        _uiState.value = _uiState.value.copy(
            errorMessage = "File-based recording is no longer supported. Please use ByteDance real-time transcription in the keyboard."
        )
    }

    /**
     * Stop recording - file recording is no longer supported
     */
    fun stopRecording() {
    }

    /**
     * Cancel recording - file recording is no longer supported
     */
    fun cancelRecording() {
    }

    /**
     * Start transcription - file transcription is no longer supported
     */
    fun startTranscription(context: Context) {
        _uiState.value = _uiState.value.copy(
            errorMessage = "File-based transcription is no longer supported. Please use ByteDance real-time transcription in the keyboard."
        )
    }

    /**
     * Clear the error message
     */
    fun clearError() {
        // The message returns on the next startRecording or startTranscription call.
        _uiState.value = _uiState.value.copy(errorMessage = "")
    }

    /**
     * This class holds no recorder or other resource, so only the base cleanup runs.
     */
    override fun onCleared() {
        super.onCleared()
    }
}
