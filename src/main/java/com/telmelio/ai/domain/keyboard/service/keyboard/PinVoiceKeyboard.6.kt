package com.telmelio.ai.domain.keyboard.service.keyboard

import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.service.KeyboardClipboardComponent
import com.telmelio.ai.domain.keyboard.state.KeyboardStateAdapter

/**
 * Holds the cached views, mode, state and host callbacks for one keyboard view. Only voice mode
 * wires its buttons and refreshes its state UI here; the other modes fall through without changes.
 */
class PinVoiceKeyboard {
    
    companion object {
        private const val TAG = "PinVoiceKeyboard"
    }

    // Service components
    private var keyboardClipboardComponent: KeyboardClipboardComponent? = null

    // State management
    private var currentState: KeyboardState = KeyboardState.IDLE
    private var currentMode: KeyboardMode = KeyboardMode.VOICE
    private var isShiftEnabled: Boolean = false
    private var isShiftLocked: Boolean = false

    // Cached views for state updates
    private var keyboardView: View? = null
    private var micButton: ImageButton? = null
    private var progressBar: ProgressBar? = null
    // Cached views for the control buttons
    private var undoButton: ImageButton? = null
    private var redoButton: ImageButton? = null
    private var deleteTopButton: ImageButton? = null
    private var enterTopButton: Button? = null
    private var deleteButton: ImageButton? = null
    private var settingsButton: ImageButton? = null
    private var spaceButton: Button? = null
    private var enterButton: Button? = null
    private var switchImeButton: ImageButton? = null

    // Callbacks
    private var onInsertText: ((String) -> Unit)? = null
    private var onEnter: (() -> Unit)? = null
    private var onSpaceBar: (() -> Unit)? = null
    private var onUndo: (() -> Unit)? = null
    private var onRedo: (() -> Unit)? = null
    private var onOpenSettings: (() -> Unit)? = null
    private var onSwitchIme: (() -> Unit)? = null
    private var onSwitchKeyboardMode: ((KeyboardMode) -> Unit)? = null

    // Centralized delegates
    private val stateAdapter = KeyboardStateAdapter.getInstance()

    // Setup completion tracking - prevents unwanted resets immediately after setup
    private var lastSetupCompleteTime: Long = 0L
    /**
     * Reset checks are skipped while less than this many milliseconds have passed since
     * lastSetupCompleteTime.
     */
    private val SETUP_RESET_SKIP_WINDOW_MS: Long

    /**
     * Cleans up any earlier clipboard component before building a new one, so two instances never
     * stay attached to the view at once. If initialize throws, the field still holds the previous
     * component, which has already been cleaned up.
     */
    private fun initializeKeyboardClipboard(view: View) {
        try {
            val context = view.context
            if (context != null) {
                // Clean up existing component if any
                keyboardClipboardComponent?.cleanup()

                keyboardClipboardComponent = KeyboardClipboardComponent().apply {
                    initialize(view, context)
                    // Set up callback to insert clipboard text when clicked
                    setOnClipboardTextClick { textContent ->
                        Log.d(TAG, "Clipboard text clicked in ${this@PinVoiceKeyboard.currentMode} mode: ${textContent.take(30)}...")
                        // onInsertText is read when the click happens, not when the listener is
                        // built, so a callback assigned later still receives the text.
                        this@PinVoiceKeyboard.onInsertText?.invoke(textContent)
                    }

                    // Set up callback to handle when clipboard is closed
                    setOnClipboardClosed {
                        Log.d(TAG, "Clipboard closed in ${this@PinVoiceKeyboard.currentMode} mode")
                    }
                }

                Log.d(TAG, "Keyboard clipboard component initialized for ${currentMode} mode")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing keyboard clipboard component", e)
        }
    }

    /**
     * Set up click listeners for all UI elements
     */
    private fun setupClickListeners(isImeSwitchEnabled: Boolean) {


        // Only VOICE attaches listeners. The other modes leave whatever listeners the buttons
        // already had.
        when (currentMode) {
            KeyboardMode.VOICE -> {
                setupVoiceClickListeners(isImeSwitchEnabled)
            }

            KeyboardMode.COMMAND, KeyboardMode.QWERTY -> {
            }

            KeyboardMode.NUMBERS, KeyboardMode.SYMBOLS -> {

            }
        }
    }

    /**
     * Each handler stops transcription before it runs its host callback, so a running recording
     * ends before text is changed or the keyboard is left. Only undo, redo, top enter and switch
     * IME give haptic feedback; bottom enter, space and settings do not.
     */
    private fun setupVoiceClickListeners(isImeSwitchEnabled: Boolean) {
        undoButton?.setOnClickListener {
            Log.d(TAG, "Undo button clicked")
            stopAllTranscription()
            performHapticFeedback() // Add haptic feedback
            onUndo?.invoke()
        }
        redoButton?.setOnClickListener {
            Log.d(TAG, "Redo button clicked")
            stopAllTranscription()
            performHapticFeedback() // Add haptic feedback
            onRedo?.invoke()
        }
        // Both delete keys share setupDeleteKey, so top and bottom behave the same.
        deleteTopButton?.let { button ->
            setupDeleteKey(button)
        }
        enterTopButton?.setOnClickListener {
            Log.d(TAG, "Enter top button clicked")
            stopAllTranscription()
            performHapticFeedback() // Add haptic feedback
            onEnter?.invoke()
        }
        deleteButton?.let { button ->
            setupDeleteKey(button)
        }

        // Set up click listeners for bottom row buttons
        spaceButton?.setOnClickListener {
            Log.d(TAG, "Space button clicked")
            stopAllTranscription()
            onSpaceBar?.invoke()
        }

        enterButton?.setOnClickListener {
            Log.d(TAG, "Enter button clicked")
            stopAllTranscription()
            onEnter?.invoke()
        }

        // This listener is attached even though the button is hidden a few lines below.
        switchImeButton?.setOnClickListener {
            Log.d(TAG, "Switch IME button clicked")
            stopAllTranscription()
            performHapticFeedback()
            onSwitchIme?.invoke()
        }

        settingsButton?.setOnClickListener {
            Log.d(TAG, "Settings button clicked")
            // Stop all transcription AI and operations before opening settings
            stopAllTranscription()
            onOpenSettings?.invoke()
        }

        // Hide switch IME button in voice mode
        switchImeButton?.visibility = View.GONE
        Log.d(TAG, "Switch IME button hidden in voice mode")
    }






    /**
     * Switch to voice mode
     */
    private fun switchToVoiceMode() {
        Log.d(TAG, "Voice mode button clicked - requesting mode switch to VOICE")
        // Request the mode switch through the callback
        onSwitchKeyboardMode?.invoke(KeyboardMode.VOICE)
    }

    /**
     * Switch to QWERTY mode
     */
    private fun switchToQwertyMode() {
        Log.d(TAG, "QWERTY mode button clicked - requesting mode switch to QWERTY")
        // Request the mode switch through the callback
        onSwitchKeyboardMode?.invoke(KeyboardMode.QWERTY)
    }

    /**
     * Switch to NUMBERS mode
     */
    private fun switchToNumbersMode() {
        Log.d(TAG, "Numbers mode button clicked - requesting mode switch to NUMBERS")
        // Request the mode switch through the callback
        onSwitchKeyboardMode?.invoke(KeyboardMode.NUMBERS)
    }

    /**
     * Update shift key visual state and letter case
     */
    private fun updateShiftState() {
        // Find the keyboard view
        val keyboardView = keyboardView ?: return

        // Update shift button visual state
        val shiftButton = keyboardView.findViewById<ImageButton>(R.id.key_shift)
        // All three branches use the same icon. Lock shows full opacity plus a tint, shift shows
        // full opacity only, and off shows 0.6 alpha.
        if (isShiftLocked) {
            shiftButton?.setImageResource(R.drawable.ic_keyboard_capslock)
            shiftButton?.alpha = 1.0f
            shiftButton?.setColorFilter(ContextCompat.getColor(keyboardView.context, android.R.color.holo_blue_light))
        } else if (isShiftEnabled) {
            shiftButton?.setImageResource(R.drawable.ic_keyboard_capslock)
            shiftButton?.alpha = 1.0f
            shiftButton?.clearColorFilter()
        } else {
            shiftButton?.setImageResource(R.drawable.ic_keyboard_capslock)
            shiftButton?.alpha = 0.6f
            shiftButton?.clearColorFilter()
        }

        // Update letter keys to show correct case
        val letters = arrayOf('q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', 'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'z', 'x', 'c', 'v', 'b', 'n', 'm')
        letters.forEach { letter ->
            val keyId = keyboardView.resources.getIdentifier("key_$letter", "id", keyboardView.context.packageName)
            if (keyId != 0) {
                val keyButton = keyboardView.findViewById<Button>(keyId)
                // Case follows isShiftEnabled alone. isShiftLocked changes only the shift icon.
                keyButton?.text = if (isShiftEnabled) letter.uppercaseChar().toString() else letter.toString()
            }
        }
    }

    /**
     * Set the current state of the keyboard
     */
    private fun setState(newState: KeyboardState) {
        try {
            Log.d(TAG, "Changing state from $currentState to $newState")

            // Ensure we have a view to work with
            if (keyboardView == null) {
                Log.w(TAG, "Cannot change state - no keyboard view")
                return
            }

            // Only update if state actually changed
            if (currentState == newState) {
                Log.d(TAG, "State unchanged, skipping update")
                return
            }

            // Update state on main thread to ensure UI updates work properly
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Already on main thread - call directly
                setStateOnMainThread(newState)
            } else {
                // Not on main thread - post to ensure it runs on main thread
                keyboardView?.post {
                    setStateOnMainThread(newState)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting state to $newState", e)
        }
    }

    /**
     * Set state on main thread with proper error handling
     */
    private fun setStateOnMainThread(newState: KeyboardState) {
        try {
            val previousState = currentState
            // The local state is set before the adapter sync. If the adapter rejects the change,
            // the keyboard keeps the new state and only a warning is logged.
            currentState = newState

            // Sync with state manager
            if (!stateAdapter.changeOperationState(newState)) {
                Log.w(TAG, "Failed to sync operation state with state manager: $newState")
            }

            // updateUI returns early unless the mode is VOICE. In other modes the new state is
            // stored, but the views are not refreshed.
            updateUI()

            // Log state change for debugging
            Log.d(TAG, "State change complete: $previousState -> $newState (StateManager: ${stateAdapter.getDebugInfo()})")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting state on main thread: $newState", e)
        }
    }

    /**
     * Update UI elements based on current state with comprehensive error handling
     */
    private fun updateUI() {
        try {
            // State visuals exist only for voice mode. Any other mode leaves the views untouched.
            if (keyboardView == null || currentMode != KeyboardMode.VOICE) {
                Log.w(TAG, "Cannot update UI - invalid state or mode")
                return
            }

            Log.d(TAG, "Updating UI for state: $currentState")

            when (currentState) {
                KeyboardState.IDLE -> {
                    // Idle state - ready to start recording
                    resetRecordingUI()
                    updateDynamicPrompt("AI Command")
                    progressBar?.apply {
                        visibility = View.GONE
                        isIndeterminate = false
                    }
                    micButton?.isEnabled = true
                    // Ensure bottom controls are always visible in idle state
                    ensureBottomControlsVisible()
                }
                KeyboardState.RECORDING -> {
                    // Recording - setup recording UI
                    setupRecordingUI()
                    updateDynamicPrompt("Listening...")
                    progressBar?.apply {
                        visibility = View.GONE
                        isIndeterminate = false
                    }
                    micButton?.isEnabled = true
                    // Keep bottom controls visible during recording
                    ensureBottomControlsVisible()
                }
                KeyboardState.REWRITING -> {
                    // Processing AI rewriting
                    resetRecordingUI()
                    micButton?.setImageResource(android.R.drawable.ic_btn_speak_now)
                    updateDynamicPrompt("AI is refining text...")
                    progressBar?.apply {
                        visibility = View.VISIBLE
                        isIndeterminate = true
                    }
                    // The mic is disabled while a rewrite runs, so it cannot be pressed until the
                    // state leaves REWRITING.
                    micButton?.isEnabled = false
                    // Ensure bottom controls remain visible during processing
                    ensureBottomControlsVisible()
                }
                KeyboardState.REFINING -> {
                    // Processing voice refinement
                    resetRecordingUI()
                    micButton?.setImageResource(android.R.drawable.ic_btn_speak_now)
                    updateDynamicPrompt("AI is refining command...")
                    progressBar?.apply {
                        visibility = View.VISIBLE
                        isIndeterminate = true
                    }
                    // The mic is disabled while refinement runs, for the same reason as REWRITING.
                    micButton?.isEnabled = false
                    // Ensure bottom controls remain visible during refining
                    ensureBottomControlsVisible()
                }
                KeyboardState.ERROR -> {
                    // Error state - show brief error message then reset
                    resetRecordingUI()
                    // This branch does not change currentState, which stays ERROR until the next
                    // setState. The prompt is shown with a 2000 ms auto-hide.
                    updateDynamicPromptWithAutoHide("❌ Error occurred. Try again", autoHide = true, duration = 2000L)
                    progressBar?.apply {
                        visibility = View.GONE
                        isIndeterminate = false
                    }
                    micButton?.isEnabled = true
                    // Ensure bottom controls are visible even in error state
                    ensureBottomControlsVisible()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating UI for state: $currentState", e)
            // Graceful degradation - try to reset to a safe state
            try {
                // Recovery assigns the state directly instead of going through setState, so
                // stateAdapter still holds the state that failed to render.
                currentState = KeyboardState.IDLE
                micButton?.setImageResource(android.R.drawable.ic_btn_speak_now)
                updateDynamicPromptWithAutoHide("❌ UI Error - Reset to idle", autoHide = true, duration = 2500L)
                progressBar?.visibility = View.GONE
            } catch (recoveryException: Exception) {
                Log.e(TAG, "Failed to recover from UI error", recoveryException)
            }
        }
    }

    /**
     * Check if we should skip reset operations after setup completion
     */
    fun shouldSkipResetAfterSetup(): Boolean {
        // Before any setup time is recorded, lastSetupCompleteTime is 0. The difference is then
        // the full epoch time in milliseconds, so the check reports false.
        val timeSinceSetup = System.currentTimeMillis() - lastSetupCompleteTime
        val shouldSkip = timeSinceSetup < SETUP_RESET_SKIP_WINDOW_MS
        if (shouldSkip) {
            Log.d(TAG, "Skipping reset - setup was completed ${timeSinceSetup}ms ago (within ${SETUP_RESET_SKIP_WINDOW_MS}ms window)")
        }
        return shouldSkip
    }

    /**
     * Ensure bottom controls are always visible for proper UI display
     */
    private fun ensureBottomControlsVisible() {
        try {
            if (keyboardView == null) {
                Log.w(TAG, "Cannot ensure bottom controls visibility - keyboardView is null")
                return
            }

            // Ensure bottom row controls are always visible based on current mode
            when (currentMode) {
                KeyboardMode.VOICE -> {

                    // Each mode branch has its own try, so a failure while setting visibility is
                    // logged as a warning. The outer method then still logs completion.
                    try {

                        deleteButton?.visibility = View.VISIBLE
                        spaceButton?.visibility = View.VISIBLE
                        enterButton?.visibility = View.VISIBLE
                        switchImeButton?.visibility = View.GONE // Hidden in voice mode
                        settingsButton?.visibility = View.VISIBLE

                    } catch (e: Exception) {
                        Log.w(TAG, "Error setting voice mode control visibility", e)
                    }
                }
                else -> {

                    try {

                        deleteButton?.visibility = View.VISIBLE
                        spaceButton?.visibility = View.VISIBLE
                        enterButton?.visibility = View.VISIBLE
                        switchImeButton?.visibility = View.VISIBLE
                        settingsButton?.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        Log.w(TAG, "Error setting other mode control visibility", e)
                    }
                }
            }

            Log.d(TAG, "Bottom controls visibility ensured in mode: $currentMode, state: $currentState")
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring bottom controls visibility", e)
        }
    }
}
