package com.telmelio.ai.domain.keyboard.speech

import android.content.Context

/**
 * Interface for transcription services
 * All transcriber implementations must implement this interface
 */
interface TranscriberInterface {

    /**
     * Callback interface for transcription results
     */
    fun interface TranscriptionCallback {
        fun onResult(text: String, isFinal: Boolean)
    }
    
    /**
     * Callback interface for errors
     */
    fun interface ErrorCallback {
        fun onError(message: String)
    }
    
    /**
     * Enum for transcription modes
     */
    enum class Mode {
        REAL_TIME
    }
    
    /**
     * Check if the transcription service is available
     * @return true if the service is available and ready to use
     */
    fun isAvailable(): Boolean
    
    /**
     * Get the current transcription mode
     * @return current transcription mode
     */
    fun getMode(): Mode

    /**
     * Start real-time transcription
     * @param context Android context
     * @param callback Callback for transcription results
     * @param errorCallback Callback for errors
     */
    @Throws(InterruptedException::class)
    fun startRealtimeTranscription(
        context: Context,
        callback: TranscriptionCallback,
        errorCallback: ErrorCallback
    ) {
        // Implementations that support real-time transcription must override this. Otherwise every
        // call throws.
        throw UnsupportedOperationException("Real-time transcription not supported by this service")
    }
    
    /**
     * Stop real-time transcription
     */
    fun stopRealtimeTranscription() {
        // Default implementation does nothing
    }

    /**
     * Release resources when no longer needed
     */
    fun release()
    
    /**
     * Get service-specific information or configuration
     * @return Map containing service information
     */
    fun getServiceInfo(): Map<String, Any>
    
    /**
     * Update service configuration (if supported)
     * @param config Configuration parameters
     */
    fun updateConfiguration(config: Map<String, Any>) {
        // Default implementation does nothing
    }
    
    /**
     * Get current configuration (if supported)
     * @return Current configuration map
     */
    fun getConfiguration(): Map<String, Any> {
        // Since updateConfiguration() ignores its input by default, both must be overridden for
        // updates to show here.
        return emptyMap()
    }
    
    /**
     * Check if the service is currently active/listening
     * @return true if the service is actively listening
     */
    fun isActive(): Boolean {
        // The default never reports listening, even during a real-time session. Implementations
        // override it to reflect their own state.
        return false
    }
}
