/*
 * Keeps a registry of speech transcribers keyed by service id, tracks which one is selected, and
 * starts and stops streaming sessions through it. initialize registers the realtime transcriber
 * under SERVICE_BYTEDANCE, builds the ServiceInfo list and selects the id saved in the key-value
 * store, or DEFAULT_SERVICE. startTranscription then checks quota, selection and availability
 * before starting a session. Results and errors pass through wrappers that catch callback
 * exceptions and copy each error into lastError. Every change to the observable ManagerState goes
 * through updateState, and release or forceRelease empty the registry and reset that state, so
 * initialize must run again before use.
 */
package com.telmelio.ai.domain.keyboard.speech

import android.content.Context
import android.util.Log
import com.telmelio.ai.utils.MMKVManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton manager for handling different transcription services
 * Now uses ByteDance Real-time ASR as the default transcriber
 */
class TranscriberManager private constructor() {
    
    companion object {
        private const val TAG = "TranscriberManager"
        
        // Transcription service identifiers
        const val SERVICE_BYTEDANCE = "bytedance"
        
        // Default fallback transcriber
        const val DEFAULT_SERVICE = SERVICE_BYTEDANCE
        
        // MMKV keys for transcriber configuration
        private const val KEY_SELECTED_TRANSCRIBER = "selected_transcriber_service"
        private const val KEY_FALLBACK_ENABLED = "transcriber_fallback_enabled"
        
        @Volatile
        private var INSTANCE: TranscriberManager? = null
        
        /**
         * Double-checked locking. The volatile read skips the lock once INSTANCE is set, and the
         * second null check inside synchronized stops two racing first callers from each building
         * a manager.
         */
        fun getInstance(): TranscriberManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TranscriberManager().also { INSTANCE = it }
            }
        }
    }
    
    // Log tag for ASR integration diagnostics
    private val ASR_DEBUG = "ASR_DEBUG"
    
    // State management
    data class ServiceInfo(
        val id: String,
        val name: String,
        val mode: TranscriberInterface.Mode,
        val isAvailable: Boolean,
        val isConfigured: Boolean,
        val description: String
    )
    
    /**
     * Immutable snapshot published through state. selectedService starts at DEFAULT_SERVICE before
     * any selection succeeds, so it can name a service whose transcriber is not yet current.
     */
    data class ManagerState(
        val availableServices: List<ServiceInfo> = emptyList(),
        val selectedService: String = DEFAULT_SERVICE,
        val isInitialized: Boolean = false,
        val lastError: String = ""
    )
    
    /**
     * Written only through updateState; state exposes the same flow read-only to collectors.
     */
    private val _state = MutableStateFlow(ManagerState())
    val state: StateFlow<ManagerState> = _state.asStateFlow()
    
    // Available transcription services
    private val transcribers = mutableMapOf<String, TranscriberInterface>()
    
    // Current active transcriber
    private var currentTranscriber: TranscriberInterface? = null
    
    // Current callbacks for the active transcription session
    private var currentCallback: TranscriberInterface.TranscriptionCallback? = null
    /**
     * Set together in startTranscription and cleared together in stopTranscription.
     */
    private var currentErrorCallback: TranscriberInterface.ErrorCallback? = null
    
    /**
     * Initialize the transcriber manager
     */
    fun initialize(context: Context) {
        // Repeat calls return here once isInitialized is true. A failed earlier attempt leaves the
        // flag false, so the next call retries from the start.
        if (_state.value.isInitialized) {
            Log.d(TAG, "TranscriberManager already initialized, skipping")
            Log.d(ASR_DEBUG, "[Manager] initialize() - already initialized, skipping")
            return
        }
        
        Log.d(TAG, "Initializing TranscriberManager")
        Log.d(ASR_DEBUG, "[Manager] initialize() - context: ${context != null}")
        
        try {
            // Initialize ByteDance Real-time ASR transcriber
            Log.d(ASR_DEBUG, "[Manager] initialize() - getting ByteDance instance")
            val byteDanceTranscriber = ByteDanceRealtimeTranscriber.getInstance()
            
            Log.d(ASR_DEBUG, "[Manager] initialize() - initializing ByteDance with context")
            byteDanceTranscriber.initialize(context, "YOUR_APP_ID", "YOUR_ACCESS_TOKEN")
            Log.d(ASR_DEBUG, "[Manager] initialize() - ByteDance initialized, available: ${byteDanceTranscriber.isAvailable()}")
            
            // Registration must come before updateAvailableServices and selectTranscriber, because
            // both read this map. Selecting first would fail with "Service not found".
            transcribers[SERVICE_BYTEDANCE] = byteDanceTranscriber
            Log.d(ASR_DEBUG, "[Manager] initialize() - ByteDance transcriber added to map")
            
            // Update available services list
            updateAvailableServices()
            
            // Select saved transcriber or default
            val savedService = MMKVManager.getV(KEY_SELECTED_TRANSCRIBER) ?: DEFAULT_SERVICE
            Log.d(ASR_DEBUG, "[Manager] initialize() - selecting service: $savedService")
            // On success, selectTranscriber also persists the id and clears lastError.
            val selectResult = selectTranscriber(savedService)
            Log.d(ASR_DEBUG, "[Manager] initialize() - service selection success: $selectResult")
            
            // The fallback runs only when the saved id differs from the default. For example, a
            // saved id missing from the map fails and DEFAULT_SERVICE is then tried; retrying a
            // failed default would only repeat the failure. isInitialized becomes true even if no
            // selection succeeded.
            if (!selectResult && savedService != DEFAULT_SERVICE) {
                Log.w(TAG, "Failed to select saved transcriber '$savedService', falling back to default")
                selectTranscriber(DEFAULT_SERVICE)
            }
            
            updateState { it.copy(isInitialized = true) }
            Log.d(TAG, "TranscriberManager initialized with ${transcribers.size} services")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize TranscriberManager", e)
            // isInitialized stays false here, so a later initialize call starts over rather than
            // being skipped.
            updateState { it.copy(lastError = "Initialization failed: ${e.message}") }
        }
    }

    
    /**
     * Select a transcriber service
     */
    fun selectTranscriber(serviceId: String): Boolean {
        Log.d(TAG, "Attempting to select transcriber: $serviceId")
        
        // A missing id and an unavailable transcriber both leave currentTranscriber unchanged and
        // record the reason in lastError.
        val transcriber = transcribers[serviceId]
        if (transcriber == null) {
            Log.w(TAG, "Transcriber service not found: $serviceId, available services: ${transcribers.keys}")
            updateState { it.copy(lastError = "Service not found: $serviceId") }
            return false
        }
        
        if (!transcriber.isAvailable()) {
            Log.w(TAG, "Transcriber service not available: $serviceId")
            Log.w(TAG, "Service info: ${transcriber.getServiceInfo()}")
            updateState { it.copy(lastError = "Service not available: $serviceId") }
            return false
        }
        
        // The selection becomes current, is persisted and is published only after both checks
        // pass. The persisted id is what initialize restores on its next run.
        currentTranscriber = transcriber
        
        // Save selection
        MMKVManager.saveKV(KEY_SELECTED_TRANSCRIBER, serviceId)
        
        updateState { 
            it.copy(
                selectedService = serviceId,
                lastError = ""
            )
        }
        
        Log.d(TAG, "Successfully selected transcriber: $serviceId")
        return true
    }
    
    /**
     * Get current selected transcriber instance
     */
    fun getCurrentTranscriber(): TranscriberInterface? {
        return currentTranscriber
    }
    
    /**
     * Get transcriber by service ID
     */
    fun getTranscriber(serviceId: String): TranscriberInterface? {
        // Returns the registered transcriber whether or not it is available or selected.
        return transcribers[serviceId]
    }
    
    /**
     * Start transcription with the current service
     */
    fun startTranscription(
        callback: TranscriberInterface.TranscriptionCallback,
        errorCallback: TranscriberInterface.ErrorCallback,
        connectionStatusCallback: ((Boolean) -> Unit)? = null
    ): Boolean {
        // Check quota before starting transcription
        val remainingDuration = MMKVManager.getRemainingDuration()
        Log.d(TAG, "Remaining transcription duration: ${remainingDuration} seconds")
        Log.d(ASR_DEBUG, "[Manager] startTranscription() - remaining duration: ${remainingDuration} seconds")
        
        // A remaining quota of 2 seconds or less is rejected before any transcriber check: 2
        // fails, 3 proceeds. This rejection reaches errorCallback directly and does not touch
        // lastError.
        if (remainingDuration <= 2) {
            Log.w(TAG, "Insufficient transcription quota: ${remainingDuration} seconds remaining")
            errorCallback.onError("Quota exceeded. Try tomorrow.")
            return false
        }
        
        // Copied to a local so the null check, the availability check and the start all use the
        // same reference.
        val transcriber = currentTranscriber
        if (transcriber == null) {
            errorCallback.onError("No transcriber selected")
            return false
        }
        
        if (!transcriber.isAvailable()) {
            errorCallback.onError("Selected transcriber is not available")
            return false
        }
        
        // Store current callbacks
        currentCallback = callback
        currentErrorCallback = errorCallback
        
        return try {
            // Only the realtime transcriber type is started; any other registered
            // TranscriberInterface is reported as unsupported even when available. Each result and
            // error gets a fresh wrapper inside the lambdas, so a throwing callback is logged
            // instead of propagating into the transcriber, and every streamed error also lands in
            // lastError.
            when (transcriber) {
                is ByteDanceRealtimeTranscriber -> {
                    // Start real-time transcription with continuous streaming
                    transcriber.startRealtime(
                        { text, isFinal ->
                            createCallbackWrapper(callback).onResult(text, isFinal)
                        },
                        { error ->
                            createErrorCallbackWrapper(errorCallback).onError(error)
                        },
                        connectionStatusCallback
                    )
                    Log.d(TAG, "Started real-time transcription with ByteDance")
                    true
                }
                else -> {
                    errorCallback.onError("Unsupported transcriber type")
                    false
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown synchronously while starting become an error callback and false.
            // These bypass the error wrapper, so lastError is not updated for them.
            Log.e(TAG, "Failed to start transcription", e)
            errorCallback.onError("Failed to start transcription: ${e.message}")
            false
        }
    }
    
    /**
     * Stop current transcription
     */
    fun stopTranscription() {
        // 添加同步锁防止竞态条件
        synchronized(this) {
            // Stopping is attempted on whatever transcriber is current, even if no session was
            // started. A failure in stopRealtime is logged, and the callbacks are cleared either
            // way.
            Log.d(TAG, "Stopping transcription")
            
            val transcriber = currentTranscriber
            if (transcriber != null) {
                try {
                    when (transcriber) {
                        is ByteDanceRealtimeTranscriber -> {
                            transcriber.stopRealtime()
                        }
                    }
                    Log.d(TAG, "Stopped real-time transcription")
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping transcription", e)
                }
            }
            
            currentCallback = null
            currentErrorCallback = null
        }
    }
    
    /**
     * Check if transcription is currently active
     */
    fun isTranscriptionActive(): Boolean {
        // False when nothing is selected, because a null result compares unequal to true.
        return currentTranscriber?.isActive() == true
    }
    
    /**
     * Get list of available services
     */
    fun getAvailableServices(): List<ServiceInfo> {
        // Returns the cached list built by updateAvailableServices. Availability flags reflect the
        // last refresh (initialize, reinitialize or a configuration update), not the live state.
        return _state.value.availableServices
    }
    
    /**
     * Get currently selected service info
     */
    fun getSelectedServiceInfo(): ServiceInfo? {
        // Null when the selected id has no entry in the cached list. For example, after release
        // the list is empty while selectedService is back to DEFAULT_SERVICE.
        val selectedId = _state.value.selectedService
        return _state.value.availableServices.find { it.id == selectedId }
    }
    
    /**
     * Update service configuration
     */
    fun updateServiceConfiguration(serviceId: String, config: Map<String, Any>): Boolean {
        val transcriber = transcribers[serviceId]
        if (transcriber == null) {
            Log.w(TAG, "Service not found: $serviceId")
            return false
        }
        
        return try {
            // The list is refreshed afterwards so isConfigured and isAvailable reflect the new
            // configuration. The current selection is not re-checked.
            transcriber.updateConfiguration(config)
            updateAvailableServices() // Refresh service status
            Log.d(TAG, "Updated configuration for $serviceId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update configuration for $serviceId", e)
            false
        }
    }
    
    /**
     * Get service configuration
     */
    fun getServiceConfiguration(serviceId: String): Map<String, Any>? {
        // Null for an unknown id.
        return transcribers[serviceId]?.getConfiguration()
    }
    
    /**
     * Force release all transcribers - for emergency cleanup
     */
    fun forceRelease() {
        // Differs from release only in calling forceStop on realtime transcribers before releasing
        // them.
        Log.w(TAG, "Force releasing TranscriberManager - this should only be used in emergency situations")
        
        // Stop current transcription immediately
        stopTranscription()
        
        // Force stop all transcribers
        transcribers.values.forEach { transcriber ->
            try {
                when (transcriber) {
                    is ByteDanceRealtimeTranscriber -> {
                        transcriber.forceStop()
                    }
                }
                // Each transcriber is released inside its own try, so one failure does not skip
                // the rest.
                transcriber.release()
            } catch (e: Exception) {
                Log.w(TAG, "Error force releasing transcriber", e)
            }
        }
        
        // Resetting to a default ManagerState clears isInitialized, which lets initialize run
        // again. The persisted selection in the key-value store is left in place.
        transcribers.clear()
        currentTranscriber = null
        
        // Reset state
        updateState { ManagerState() }
    }
    
    /**
     * Release all resources
     */
    fun release() {
        Log.d(TAG, "Releasing TranscriberManager")
        
        // Stop current transcription
        stopTranscription()
        
        // Release all transcribers
        transcribers.values.forEach { transcriber ->
            try {
                // Per-transcriber failures are logged and the loop continues with the next one.
                transcriber.release()
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing transcriber", e)
            }
        }
        
        transcribers.clear()
        currentTranscriber = null
        
        // Reset state
        updateState { ManagerState() }
    }
    
    /**
     * Perform health check on the transcriber manager
     */
    fun isHealthy(): Boolean {
        // Checks run in order and stop at the first failure: initialized, a transcriber selected,
        // that transcriber available, then its own health check for the realtime type. Any
        // exception counts as unhealthy.
        return try {
            // Check if manager is initialized
            if (!_state.value.isInitialized) {
                Log.d(TAG, "Health check failed: not initialized")
                return false
            }
            
            // Check if current transcriber is available
            val transcriber = currentTranscriber
            if (transcriber == null) {
                Log.d(TAG, "Health check failed: no current transcriber")
                return false
            }
            
            if (!transcriber.isAvailable()) {
                Log.d(TAG, "Health check failed: current transcriber not available")
                return false
            }
            
            // For ByteDance transcriber, check its own health
            if (transcriber is ByteDanceRealtimeTranscriber) {
                if (!transcriber.isHealthy()) {
                    Log.d(TAG, "Health check failed: ByteDance transcriber unhealthy")
                    return false
                }
            }
            
            Log.d(TAG, "Health check passed")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Health check failed with exception", e)
            false
        }
    }
    
    /**
     * Reinitialize manager after app switching
     */
    fun reinitialize(context: Context) {
        Log.d(TAG, "Reinitializing TranscriberManager after app switching")
        
        try {
            // Stop any current transcription
            stopTranscription()
            
            // Reinitialize ByteDance transcriber
            transcribers.values.forEach { transcriber ->
                try {
                    when (transcriber) {
                        is ByteDanceRealtimeTranscriber -> {
                            // A failure here is logged and does not abort the loop or reach the
                            // outer catch.
                            transcriber.reinitialize(context)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error reinitializing transcriber", e)
                }
            }
            
            // Refresh available services
            updateAvailableServices()
            
            // Reselect current service if needed
            val currentServiceId = _state.value.selectedService
            // selectedService defaults to DEFAULT_SERVICE, so it is non-empty unless it was set to
            // an empty id. Reselecting repeats the availability check against the refreshed state
            // and saves the id again.
            if (currentServiceId.isNotEmpty()) {
                Log.d(TAG, "Reselecting service after reinitialize: $currentServiceId")
                selectTranscriber(currentServiceId)
            }
            
            Log.d(TAG, "TranscriberManager reinitialized successfully")
        } catch (e: Exception) {
            // Resetting to defaults clears isInitialized so the initialize call below is not
            // skipped by its guard. It also overwrites the lastError just recorded. The
            // transcribers map is not cleared, and initialize replaces the SERVICE_BYTEDANCE
            // entry.
            Log.e(TAG, "Failed to reinitialize TranscriberManager", e)
            updateState { it.copy(lastError = "Reinitialization failed: ${e.message}") }
            
            // If reinitialization fails, try full initialization
            Log.w(TAG, "Attempting full reinitialization as fallback")
            updateState { ManagerState() }
            initialize(context)
        }
    }
    
    /**
     * Update available services list
     */
    private fun updateAvailableServices() {
        // name falls back to the id when info has no String under "service". isConfigured is false
        // when the key is missing or not a Boolean. The description is chosen by id.
        val serviceInfos = transcribers.map { (id, transcriber) ->
            val info = transcriber.getServiceInfo()
            ServiceInfo(
                id = id,
                name = info["service"] as? String ?: id,
                mode = transcriber.getMode(),
                isAvailable = transcriber.isAvailable(),
                isConfigured = info["isConfigured"] as? Boolean ?: false,
                description = when (id) {
                    SERVICE_BYTEDANCE -> "ByteDance Real-time ASR - Streaming transcription"
                    else -> "Unknown transcription service"
                }
            )
        }
        
        updateState { it.copy(availableServices = serviceInfos) }
    }
    
    /**
     * Create callback wrapper that logs exceptions thrown by the callback
     */
    private fun createCallbackWrapper(originalCallback: TranscriberInterface.TranscriptionCallback): TranscriberInterface.TranscriptionCallback {
        // Catches Exception only, so an Error thrown by the callback still propagates to the
        // transcriber.
        return TranscriberInterface.TranscriptionCallback { text, isFinal ->
            try {
                originalCallback.onResult(text, isFinal)
            } catch (e: Exception) {
                Log.e(TAG, "Error in transcription callback", e)
            }
        }
    }
    
    /**
     * Create error callback wrapper
     */
    private fun createErrorCallbackWrapper(originalCallback: TranscriberInterface.ErrorCallback): TranscriberInterface.ErrorCallback {
        // lastError is set before the caller's callback runs, so state holds the error even if
        // that callback throws.
        return TranscriberInterface.ErrorCallback { error ->
            updateState { it.copy(lastError = error) }
            
            try {
                originalCallback.onError(error)
            } catch (e: Exception) {
                Log.e(TAG, "Error in error callback", e)
            }
        }
    }
    
    /**
     * Update state helper
     */
    private fun updateState(update: (ManagerState) -> ManagerState) {
        // Each update replaces the whole snapshot with the function applied to the current value.
        // StateFlow emits nothing when the new snapshot equals the old one.
        _state.value = update(_state.value)
    }
}
