package com.telmelio.ai.domain.keyboard.state

import android.util.Log
import com.telmelio.ai.domain.keyboard.analytics.KeyboardAnalyticsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages the state transitions of the keyboard.
 * This is the single source of truth for keyboard mode and operation states.
 * 
 * States:
 * - Modes: VOICE, COMMAND, QWERTY, NUMBERS, SYMBOLS
 * - Operation States: IDLE, RECORDING, REFINING, REWRITING, ERROR
 */
class KeyboardStateManager private constructor() {
    
    companion object {
        private const val TAG = "KeyboardStateManager"
        
        @Volatile
        private var INSTANCE: KeyboardStateManager? = null
        
        fun getInstance(): KeyboardStateManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: KeyboardStateManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Represents the current mode of the keyboard
     */
    enum class KeyboardMode {
        VOICE,      // Default voice input mode
        COMMAND,    // Command processing mode
        QWERTY,     // QWERTY keyboard for text input
        NUMBERS,    // Number input mode
        SYMBOLS     // Symbol input mode
    }
    
    /**
     * Represents the current operation state
     */
    enum class OperationState {
        IDLE,          // Ready for input
        RECORDING,     // Currently recording voice
        REFINING,      // Processing/refining command
        REWRITING,     // Processing/rewriting text
        ERROR          // Error state that needs reset
    }
    
    /**
     * Complete keyboard state
     */
    data class KeyboardState(
        val mode: KeyboardMode = KeyboardMode.VOICE,
        val operationState: OperationState = OperationState.IDLE,
        val previousMode: KeyboardMode? = null,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    /**
     * IDLE can reach REFINING or REWRITING only through RECORDING. ERROR can only return to IDLE.
     * A state with no entry here would allow no transitions at all.
     */
    private val validTransitions = mapOf(
        OperationState.IDLE to setOf(OperationState.RECORDING, OperationState.ERROR),
        OperationState.RECORDING to setOf(OperationState.IDLE, OperationState.REFINING, OperationState.REWRITING, OperationState.ERROR),
        OperationState.REFINING to setOf(OperationState.IDLE, OperationState.ERROR),
        OperationState.REWRITING to setOf(OperationState.IDLE, OperationState.ERROR),
        OperationState.ERROR to setOf(OperationState.IDLE)
    )
    
    /**
     * COMMAND cannot go straight to NUMBERS or SYMBOLS. It has to pass through VOICE or QWERTY
     * first.
     */
    private val validModeTransitions = mapOf(
        KeyboardMode.VOICE to setOf(KeyboardMode.COMMAND, KeyboardMode.QWERTY, KeyboardMode.NUMBERS, KeyboardMode.SYMBOLS),
        KeyboardMode.COMMAND to setOf(KeyboardMode.VOICE, KeyboardMode.QWERTY),
        KeyboardMode.QWERTY to setOf(KeyboardMode.VOICE, KeyboardMode.COMMAND, KeyboardMode.NUMBERS, KeyboardMode.SYMBOLS),
        KeyboardMode.NUMBERS to setOf(KeyboardMode.QWERTY, KeyboardMode.SYMBOLS, KeyboardMode.VOICE, KeyboardMode.COMMAND),
        KeyboardMode.SYMBOLS to setOf(KeyboardMode.QWERTY, KeyboardMode.NUMBERS, KeyboardMode.VOICE, KeyboardMode.COMMAND)
    )
    
    /**
     * StateFlow drops a value equal to the current one. Because the timestamp is part of equality,
     * two identical writes are merged only if they land in the same millisecond.
     */
    private val _currentState = MutableStateFlow(KeyboardState())
    val currentState: StateFlow<KeyboardState> = _currentState.asStateFlow()
    
    // Analytics manager for logging mode switches
    private val analyticsManager = KeyboardAnalyticsManager.getInstance()
    
    /**
     * Listeners for state changes
     */
    interface StateChangeListener {
        fun onModeChanged(oldMode: KeyboardMode, newMode: KeyboardMode)
        fun onOperationStateChanged(oldState: OperationState, newState: OperationState)
        fun onStateChanged(oldState: KeyboardState, newState: KeyboardState)
    }
    
    /**
     * Iteration follows insertion order. Adding a listener that is already present has no effect,
     * since membership uses the listener's equals.
     */
    private val stateChangeListeners = mutableSetOf<StateChangeListener>()
    
    /**
     * Attempts to change the keyboard mode
     * @param newMode The mode to transition to
     * @param force Force the transition even if operation state is not IDLE (use with caution)
     * @return true if the mode change was successful
     */
    @Synchronized
    fun changeMode(newMode: KeyboardMode, force: Boolean = false): Boolean {
        val currentState = _currentState.value
        
        // This returns true even with force, and nothing is written or notified. A keyboard in
        // ERROR stays in ERROR when asked for the mode it already has.
        if (currentState.mode == newMode) {
            Log.d(TAG, "Already in mode: $newMode")
            return true
        }
        
        // Check if transition is valid
        if (!force && !isValidModeTransition(currentState.mode, newMode)) {
            Log.w(TAG, "Invalid mode transition from ${currentState.mode} to $newMode")
            return false
        }
        
        // Check if we can change modes from current operation state
        // Allow mode changes from IDLE or ERROR state
        if (!force && currentState.operationState != OperationState.IDLE && 
            currentState.operationState != OperationState.ERROR) {
            Log.w(TAG, "Cannot change mode while in operation state: ${currentState.operationState}")
            
            // Auto-recover: Force to IDLE if forcing is enabled
            if (force) {
                Log.d(TAG, "Forcing to IDLE state due to forced mode change")
                // Continue with mode change
            } else {
                return false
            }
        }
        
        // If in ERROR state, auto-recover to IDLE for new mode
        if (currentState.operationState == OperationState.ERROR) {
            Log.d(TAG, "Mode change requested from ERROR state, automatically resetting to IDLE")
        }
        
        val oldState = currentState
        // Every successful mode change resets the operation state to IDLE. This is how an ERROR
        // state, or a forced change out of RECORDING, REFINING or REWRITING, ends. Only
        // onStateChanged and onModeChanged fire here, so a listener that relies on
        // onOperationStateChanged never sees this reset.
        val newState = currentState.copy(
            mode = newMode,
            previousMode = currentState.mode,
            timestamp = System.currentTimeMillis(),
            // Reset operation state to IDLE when changing modes
            operationState = OperationState.IDLE
        )
        
        _currentState.value = newState
        Log.d(TAG, "Mode changed: ${currentState.mode} -> $newMode")
        Log.d(TAG, "\ud83d\udd04 LOGGING MODE SWITCH ANALYTICS \ud83d\udd04")
        Log.d(TAG, "\u2b05\ufe0f From: ${currentState.mode.name}")
        Log.d(TAG, "\u27a1\ufe0f To: ${newMode.name}")
        Log.d(TAG, "\ud83d\udccd Called from: KeyboardStateManager.changeMode")
        
        // Log mode switch analytics
        analyticsManager.logModeSwitch(currentState.mode.name, newMode.name)
        
        // The state is written before listeners run, so they read the new value from currentState.
        // Listeners run while this object's monitor is held. A listener that calls back into
        // changeMode re-enters on the same thread and finishes its own notifications before the
        // outer onModeChanged is delivered.
        notifyStateChange(oldState, newState)
        notifyModeChange(currentState.mode, newMode)
        
        return true
    }
    
    /**
     * Attempts to change the operation state
     * @param newState The state to transition to
     * @param force Force the transition (use with caution)
     * @return true if the state change was successful
     */
    @Synchronized
    fun changeOperationState(newState: OperationState, force: Boolean = false): Boolean {
        val currentState = _currentState.value
        
        if (currentState.operationState == newState) {
            Log.d(TAG, "Already in operation state: $newState")
            return true
        }
        
        // Check if transition is valid
        if (!force && !isValidOperationTransition(currentState.operationState, newState)) {
            Log.w(TAG, "Invalid operation state transition from ${currentState.operationState} to $newState")
            return false
        }
        
        // Special case: REFINING can only happen in COMMAND mode
        if (newState == OperationState.REFINING && currentState.mode != KeyboardMode.COMMAND) {
            Log.w(TAG, "REFINING state only allowed in COMMAND mode, current mode: ${currentState.mode}")
            return false
        }
        
        val oldState = currentState
        val newStateObj = currentState.copy(
            operationState = newState,
            timestamp = System.currentTimeMillis()
        )
        
        _currentState.value = newStateObj
        Log.d(TAG, "Operation state changed: ${currentState.operationState} -> $newState")
        
        notifyStateChange(oldState, newStateObj)
        notifyOperationStateChange(currentState.operationState, newState)
        
        return true
    }
    
    /**
     * Resets the state to default (VOICE mode, IDLE state)
     */
    @Synchronized
    fun reset() {
        val oldState = _currentState.value
        // For example, going from QWERTY/RECORDING produces VOICE/IDLE with previousMode QWERTY,
        // and all three callbacks fire. Resetting from VOICE/IDLE fires only onStateChanged.
        val newState = KeyboardState(
            mode = KeyboardMode.VOICE,
            operationState = OperationState.IDLE,
            previousMode = oldState.mode,
            timestamp = System.currentTimeMillis()
        )
        
        _currentState.value = newState
        Log.d(TAG, "State reset to default")
        
        notifyStateChange(oldState, newState)
        if (oldState.mode != newState.mode) {
            notifyModeChange(oldState.mode, newState.mode)
        }
        if (oldState.operationState != newState.operationState) {
            notifyOperationStateChange(oldState.operationState, newState.operationState)
        }
    }
    
    /**
     * Forces the state to a specific configuration (use with caution)
     */
    @Synchronized
    fun forceState(mode: KeyboardMode, operationState: OperationState) {
        val oldState = _currentState.value
        // No validation runs here: any mode and operation combination is accepted, including
        // REFINING outside COMMAND. previousMode becomes the old mode even when the mode does not
        // change.
        val newState = KeyboardState(
            mode = mode,
            operationState = operationState,
            previousMode = oldState.mode,
            timestamp = System.currentTimeMillis()
        )
        
        _currentState.value = newState
        Log.d(TAG, "State forced to: mode=$mode, operation=$operationState")
        
        // onStateChanged always fires, even when only the timestamp differs. The narrower
        // callbacks fire only for the fields that actually changed.
        notifyStateChange(oldState, newState)
        if (oldState.mode != newState.mode) {
            notifyModeChange(oldState.mode, newState.mode)
        }
        if (oldState.operationState != newState.operationState) {
            notifyOperationStateChange(oldState.operationState, newState.operationState)
        }
    }
    
    /**
     * Gets the current mode
     */
    fun getCurrentMode(): KeyboardMode = _currentState.value.mode
    
    /**
     * Gets the current operation state
     */
    fun getCurrentOperationState(): OperationState = _currentState.value.operationState
    
    /**
     * Checks if we're in a specific mode
     */
    fun isInMode(mode: KeyboardMode): Boolean = _currentState.value.mode == mode
    
    /**
     * Checks if we're in a specific operation state
     */
    fun isInOperationState(state: OperationState): Boolean = _currentState.value.operationState == state
    
    /**
     * Checks if the keyboard is ready for input
     */
    fun isReadyForInput(): Boolean = _currentState.value.operationState == OperationState.IDLE
    
    /**
     * Checks if we're in a processing state
     */
    fun isProcessing(): Boolean {
        val state = _currentState.value.operationState
        // This is true for RECORDING, REFINING and REWRITING. ERROR is neither processing nor
        // ready for input.
        return state != OperationState.IDLE && state != OperationState.ERROR
    }
    
    /**
     * Validates if a mode transition is allowed
     */
    private fun isValidModeTransition(from: KeyboardMode, to: KeyboardMode): Boolean {
        if (from == to) return true
        val validNext = validModeTransitions[from] ?: emptySet()
        return to in validNext
    }
    
    /**
     * Validates if an operation state transition is allowed
     */
    private fun isValidOperationTransition(from: OperationState, to: OperationState): Boolean {
        if (from == to) return true
        val validNext = validTransitions[from] ?: emptySet()
        return to in validNext
    }
    
    /**
     * Adds a state change listener
     */
    fun addStateChangeListener(listener: StateChangeListener) {
        stateChangeListeners.add(listener)
    }
    
    /**
     * Removes a state change listener
     */
    fun removeStateChangeListener(listener: StateChangeListener) {
        stateChangeListeners.remove(listener)
    }
    
    /**
     * Clears all listeners (cleanup)
     */
    fun clearAllListeners() {
        stateChangeListeners.clear()
    }
    
    /**
     * Notifies all listeners of state change
     */
    private fun notifyStateChange(oldState: KeyboardState, newState: KeyboardState) {
        stateChangeListeners.toList().forEach { listener ->
            try {
                listener.onStateChanged(oldState, newState)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying state change listener", e)
            }
        }
    }
    
    /**
     * Notifies all listeners of mode change
     */
    private fun notifyModeChange(oldMode: KeyboardMode, newMode: KeyboardMode) {
        stateChangeListeners.toList().forEach { listener ->
            try {
                listener.onModeChanged(oldMode, newMode)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying mode change listener", e)
            }
        }
    }
    
    /**
     * Notifies all listeners of operation state change
     */
    private fun notifyOperationStateChange(oldState: OperationState, newState: OperationState) {
        stateChangeListeners.toList().forEach { listener ->
            try {
                listener.onOperationStateChanged(oldState, newState)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying operation state change listener", e)
            }
        }
    }
    
    /**
     * Gets a debug string representation of current state
     */
    fun getStateInfo(): String {
        val state = _currentState.value
        return "Mode: ${state.mode}, Operation: ${state.operationState}, " +
               "Previous: ${state.previousMode}, Time: ${state.timestamp}"
    }
}
