package com.telmelio.ai.domain.keyboard.service.keyboard

import android.graphics.Outline
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.state.KeyboardStateAdapter
import com.telmelio.ai.utils.LoadingDotsAnimator

// This file shows one part of the class PinVoiceKeyboard: its reset, microphone level,
// recording and processing UI, and Enter key label handling.
// Members used here but declared in other parts of the class:
//   fun getMainHandler(): Handler
//   private fun updateDynamicPrompt(text: String)
//   private fun updateDynamicPromptWithAutoHide(text: String, autoHide: Boolean, duration: Long)
//   private fun cancelTextHideTimer()
//   private fun updateSwitchKeyboardVisualFeedback(inSwitchZone: Boolean)
//   private fun updateShiftState()
//   private fun setState(newState: KeyboardState)
//   fun shouldSkipResetAfterSetup(): Boolean
//   private fun hideAllMainComponents()
//   private fun showAllMainComponents()
//   private fun stopRealtimeTranscription()
//   private fun updateCancelVisualFeedback(inCancelZone: Boolean)
class PinVoiceKeyboard {
    companion object {
        private const val TAG = "PinVoiceKeyboard"
        
    }
    
    // View components
    private var keyboardView: View? = null
    private var progressBar: ProgressBar? = null
    private var enterButton: Button? = null
    private var enterTopButton: Button? = null
    private var micButton: ImageButton? = null // Store reference for background changes
    
    // Enter key update coordination
    private var lastEnterKeyUpdateTime = 0L
    private var lastEnterKeyLabel: String? = null
    private var pendingEnterKeyRunnable: Runnable? = null
    private var lastSetupCompleteTime = 0L
    
    // Callbacks
    private var onStartRecording: (() -> Unit)? = null
    private var onCheckInputFieldEmpty: (() -> Boolean)? = null
    
    // State management (simplified with state adapter)
    private var currentState = KeyboardState.IDLE
    private val stateAdapter = KeyboardStateAdapter.getInstance()
    
    // Animation management
    private val loadingDotsAnimator = LoadingDotsAnimator()
    
    
    // Keyboard mode management
    private var currentMode = KeyboardMode.VOICE

    // Gesture states
    private var isDragging = false
    private var isInCancelZone = false
    private var isInSwitchKeyboardZone = false

    // QWERTY keyboard specific states
    private var isShiftEnabled = false
    private var isShiftLocked = false
    private var lastShiftClickTime = 0L
    
    // Real-time transcription state
    private var isRealtimeTranscribing = false
    
    // Additional return buttons for multi-keyboard layout
    private var qwertyReturnButton: Button? = null
    private var numbersReturnButton: Button? = null
    private var symbolsReturnButton: Button? = null
    
    /**
     * Reset keyboard state
     */
    fun reset() {
        // Order matters: transcription stops first, then the processing screen is hidden, then the
        // state returns to IDLE. Only after that is the state adapter reset, and only if it is not
        // yet ready for input.
        try {
            android.util.Log.d(TAG, "Resetting keyboard state")

            // CRITICAL: Ensure realtime transcription is stopped
            if (isRealtimeTranscribing) {
                android.util.Log.d(TAG, "Stopping realtime transcription during reset")
                stopRealtimeTranscription()
            }
            
            try {
                android.util.Log.d(TAG, "Stopping animations during reset")
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Error stopping animations during reset", e)
            }
            
            // Hide processing screen
            hideProcessingScreen()
            
            // Reset to IDLE state
            setState(KeyboardState.IDLE)
            
            // Force reset state manager if needed
            if (!stateAdapter.isReadyForInput()) {
                android.util.Log.d(TAG, "Forcing state manager reset to ensure clean state")
                // The adapter is reset only when it reports it is not ready for input, so an
                // adapter that is already ready keeps its state.
                stateAdapter.reset()
            }
            
            // Reset gesture states
            isDragging = false
            isInCancelZone = false
            isInSwitchKeyboardZone = false
            
            // Cancel any pending timers
            cancelTextHideTimer()
            
            // Reset visual feedback
            try {
                updateCancelVisualFeedback(false)
                updateSwitchKeyboardVisualFeedback(false)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Error resetting visual feedback", e)
            }
            
            // All shift state is cleared in every mode, but the shift key visuals are refreshed
            // only when the QWERTY layout is active.
            isShiftEnabled = false
            isShiftLocked = false
            lastShiftClickTime = 0L
            
            if (currentMode == KeyboardMode.QWERTY) {
                try {
                    updateShiftState()
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "Error updating shift state during reset", e)
                }
            }
            
            // Reset dynamic prompt to default state, but not right after setup completion
            if (currentMode == KeyboardMode.VOICE && !shouldSkipResetAfterSetup()) {
                // In Voice mode the prompt returns to "AI Command", except when
                // shouldSkipResetAfterSetup() says setup has just completed.
                updateDynamicPrompt("AI Command")
                android.util.Log.d(TAG, "Reset dynamic prompt to AI Command")
            }
            
        } catch (e: Exception) {
            // On failure, the field is assigned directly instead of calling setState again. Hiding
            // the processing screen is still attempted, with its own error handling.
            android.util.Log.e(TAG, "Error during keyboard reset", e)
            // Fallback: Ensure we're at least in a clean IDLE state
            currentState = KeyboardState.IDLE
            try {
                hideProcessingScreen()
            } catch (ex: Exception) {
                android.util.Log.w(TAG, "Failed to hide processing screen during error recovery", ex)
            }
        }
    }
    
    
    
    /**
     * Update microphone amplitude display
     */
    fun updateMicrophoneAmplitude(amplitude: Int) {
        try {
            // Simplified: Only update the progress bar if it exists and we're still in recording state
            if (currentState == KeyboardState.RECORDING && progressBar != null) {
                try {
                    // Indeterminate progress bar doesn't need amplitude updates
                    if (!progressBar!!.isIndeterminate) {
                        // Only a determinate bar is driven by amplitude; an indeterminate bar
                        // keeps animating on its own and is left untouched.
                        val maxAmplitude = 32768.0
                        // Scales the amplitude to 0..100 against 32768. For example, 16384 gives
                        // 50 and 8192 gives 25, while a negative amplitude gives a negative
                        // number.
                        val normalizedAmplitude = (amplitude / maxAmplitude * 100).toInt()
                        // Clamping keeps out-of-range input valid: negative values become 0, and
                        // anything above 32768 becomes 100.
                        progressBar!!.progress = normalizedAmplitude.coerceIn(0, 100)
                    }
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "Error updating progress bar amplitude", e)
                }
            } else if (currentState == KeyboardState.RECORDING) {
                android.util.Log.w(TAG, "Cannot update amplitude - progressBar is null")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error updating microphone amplitude", e)
        }
    }
    
    /**
     * Try to start recording (for auto-start scenarios)
     */
    fun tryStartRecording() {
        android.util.Log.d(TAG, "Attempting to auto-start recording")
        
        // Auto-start only begins from IDLE and never during a drag, so a call made while
        // recording, processing or in error is ignored.
        if (currentState == KeyboardState.IDLE && !isDragging) {
            // The state is set to RECORDING before the recording callback runs, so the callback
            // sees the new state.
            setState(KeyboardState.RECORDING)
            
            // Start actual recording
            onStartRecording?.invoke()
        }
    }
    
    /**
     * Show error state
     */
    fun showError(message: String? = null) {
        android.util.Log.d(TAG, "Showing error state: $message")
        
        // Ensure we're on the main thread for UI updates
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, the error is delivered through keyboardView's queue. When
            // keyboardView is null, nothing is posted and the error is not shown.
            keyboardView?.post {
                showErrorOnMainThread(message)
            }
        } else {
            showErrorOnMainThread(message)
        }
    }
    
    private fun showErrorOnMainThread(message: String?) {
        setState(KeyboardState.ERROR)
        
        // Show error message in dynamic prompt if provided
        if (message != null) {
            updateDynamicPromptWithAutoHide("❌ Error: $message", autoHide = true, duration = 2000L)
        }
        
        // Auto recovery after 2 seconds to prevent stuck state
        keyboardView?.postDelayed({
            // Recovery happens only if nothing else has moved the state out of ERROR during the 2
            // s. A newer state is never overwritten. With keyboardView null, no recovery is
            // scheduled.
            if (currentState == KeyboardState.ERROR) {
                android.util.Log.d(TAG, "Auto recovering from error state to IDLE")
                setState(KeyboardState.IDLE)
            }
        }, 2000L) // 2 seconds to match dynamic prompt auto-hide duration
    }
    
    
    
    
    
    /**
     * Setup recording state UI (color, icon, etc.)
     */
    private fun setupRecordingUI() {
        
        // Change icon and appearance to indicate recording state
        try {
            val recordingMicButton = micButton
            if (recordingMicButton != null) {
                // Use immediate UI update to prevent debouncing delays for record button
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // When already on the main thread, the UI changes at once with no post, so the
                    // button reflects recording without a frame's delay. Other threads hand the
                    // work to the button's queue.
                    setupRecordingUIOnMainThread(recordingMicButton)
                } else {
                    recordingMicButton.post {
                        setupRecordingUIOnMainThread(recordingMicButton)
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error setting up recording UI", e)
            // Fallback to static icon
            micButton?.setImageResource(R.drawable.ime_voice_input)
        }
    }
    
    private fun setupRecordingUIOnMainThread(recordingMicButton: ImageButton) {
        try {
            // Create circular background for recording state with delayed Lottie animation
            val density = recordingMicButton.context.resources.displayMetrics.density
            
            // Create LottieDrawable first, then load composition asynchronously
            val lottieDrawable = com.airbnb.lottie.LottieDrawable()
            
            // Load Lottie animation and set it to the drawable when ready  
            com.airbnb.lottie.LottieCompositionFactory.fromRawRes(
                recordingMicButton.context,
                R.raw.ime_recoding_animation
            ).addListener { composition ->
                try {
                    // Check if button is still attached before setting animation
                    if (!recordingMicButton.isAttachedToWindow) {
                        // The composition loads asynchronously, so the button may have left the
                        // window by the time this runs. In that case no background is installed.
                        android.util.Log.w(TAG, "Button detached before Lottie animation loaded, skipping setup")
                        return@addListener
                    }
                    
                    // Set the composition once it's loaded
                    lottieDrawable.composition = composition
                    
                    // Set animation properties
                    lottieDrawable.repeatCount = com.airbnb.lottie.LottieDrawable.INFINITE
                    
                    // Identity color matrix keeps the animation's original colors
                    val colorMatrix = android.graphics.ColorMatrix()
                    lottieDrawable.colorFilter = android.graphics.ColorMatrixColorFilter(colorMatrix)
                    lottieDrawable.playAnimation()
                    
                    // Set drawable bounds for circular button
                    val targetSizePx = (150 * density).toInt()
                    val buttonWidth = recordingMicButton.width
                    val buttonHeight = recordingMicButton.height
                    // If the button is narrower than the 150 dp target, left and top are negative
                    // and the drawable overflows the view; the oval outline below clips it. For
                    // example, at density 2.0 the target is 300 px, and a 200 px button gives left
                    // = -50. A button not yet laid out has width 0, which gives left = -150.
                    val left = (buttonWidth - targetSizePx) / 2
                    val top = (buttonHeight - targetSizePx) / 2
                    lottieDrawable.setBounds(left, top, left + targetSizePx, top + targetSizePx)
                    
                    // Set as background without icon - simplified approach
                    recordingMicButton.background = lottieDrawable
                    
                    // Add clipping for circular shape
                    recordingMicButton.outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setOval(0, 0, view.width, view.height)
                        }
                    }
                    // Clipping is what makes the oversized square drawable appear round. It must
                    // be turned off again on reset, or the plain icon would be clipped to an oval
                    // too.
                    recordingMicButton.clipToOutline = true
                    
                    android.util.Log.d(TAG, "Started recording Lottie background animation with circular clipping, size: ${targetSizePx}px")
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error setting up Lottie animation", e)
                }
            }
            
            // Clear any existing image/text - only show background Lottie
            recordingMicButton.setImageDrawable(null)
            recordingMicButton.setPadding(0, 0, 0, 0) // No padding needed
            recordingMicButton.scaleType = ImageView.ScaleType.FIT_CENTER
            
            // Hide other UI elements during recording
            hideUIElementsDuringRecording()
            
            android.util.Log.d(TAG, "Recording UI setup - only Lottie animation, no PNG icon")
            
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error setting up recording UI on main thread", e)
        }
    }
    
    /**
     * Reset recording button UI
     */
    private fun resetRecordingUI() {
        try {
            micButton?.let { button ->
                // Use immediate UI update to prevent delays for record button
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    resetRecordingUIOnMainThread(button)
                } else {
                    button.post {
                        resetRecordingUIOnMainThread(button)
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error resetting recording UI", e)
        }
    }
    
    private fun resetRecordingUIOnMainThread(button: ImageButton) {
        try {
            // Stop and clear Lottie animation background  
            val currentBackground = button.background
            if (currentBackground is com.airbnb.lottie.LottieDrawable) {
                // The looping animation is cancelled before the background is dropped. An INFINITE
                // drawable would otherwise keep running.
                currentBackground.cancelAnimation()
                android.util.Log.d(TAG, "Stopped recording Lottie animation")
            }
            
            // Remove circular clipping
            button.clipToOutline = false
            
            // Reset to normal state
            button.background = null // Remove Lottie animation background
            // Restores the icon that recording cleared with setImageDrawable(null).
            button.setImageResource(R.drawable.ime_voice_input) // Restore original icon
            button.setPadding(0, 0, 0, 0) // Remove all padding
            button.scaleType = ImageView.ScaleType.FIT_CENTER
            
            // Show UI elements again
            showUIElementsAfterRecording()
            
            android.util.Log.d(TAG, "Reset to normal mic button")
            
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error resetting recording UI on main thread", e)
        }
    }
    
    /**
     * Hide other UI elements during recording, except delete button
     */
    private fun hideUIElementsDuringRecording() {
        try {
            keyboardView?.let { view ->
                // Hide undo/redo buttons (ImageButtons)
                val undoButton = view.findViewById<ImageButton>(R.id.btn_undo)
                val redoButton = view.findViewById<ImageButton>(R.id.btn_redo)
                // Keep delete button visible during recording
                val deleteButton = view.findViewById<ImageButton>(R.id.btn_delete_top)
                val enterTopButton = view.findViewById<Button>(R.id.btn_enter_top)
                
                // Only undo, redo and the top Enter button are hidden; the top delete button is
                // left as it was.
                undoButton?.visibility = View.GONE
                redoButton?.visibility = View.GONE
                enterTopButton?.visibility = View.GONE
                
                android.util.Log.d(TAG, "Hidden functional buttons during recording (except delete button)")
                
                // Hide the entire AI recommendation container
                val aiRecommendationContainer = view.findViewById<android.widget.LinearLayout>(R.id.default_recommendation_container)
                aiRecommendationContainer?.visibility = View.GONE
                
                android.util.Log.d(TAG, "Hidden AI recommendation container during recording")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error hiding UI elements during recording", e)
        }
    }
    
    /**
     * Show other UI elements after recording
     */
    private fun showUIElementsAfterRecording() {
        try {
            keyboardView?.let { view ->
                // Show undo/redo buttons (ImageButtons)
                val undoButton = view.findViewById<ImageButton>(R.id.btn_undo)
                val redoButton = view.findViewById<ImageButton>(R.id.btn_redo)
                val deleteButton = view.findViewById<ImageButton>(R.id.btn_delete_top)
                val enterTopButton = view.findViewById<Button>(R.id.btn_enter_top)
                
                // After recording, delete is forced visible whatever its earlier state, along with
                // undo, redo and the top Enter button.
                undoButton?.visibility = View.VISIBLE
                redoButton?.visibility = View.VISIBLE
                // Always show delete button - don't restore to potentially GONE state
                deleteButton?.visibility = View.VISIBLE
                enterTopButton?.visibility = View.VISIBLE
                
                android.util.Log.d(TAG, "Shown functional buttons after recording (delete button always visible)")
                
                // Show the entire AI recommendation container
                val aiRecommendationContainer = view.findViewById<android.widget.LinearLayout>(R.id.default_recommendation_container)
                aiRecommendationContainer?.visibility = View.VISIBLE
                
                android.util.Log.d(TAG, "Shown AI recommendation container after recording")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error showing UI elements after recording", e)
        }
    }
    
    /**
     * Update delete button visibility based on input field content
     * @param deleteButton The delete button to update
     */
    private fun updateDeleteButtonVisibility(deleteButton: ImageButton?) {
        if (deleteButton != null) {
            try {
                when (currentMode) {
                    KeyboardMode.VOICE -> {
                        // Voice mode: Always keep delete button visible
                        deleteButton.visibility = View.VISIBLE
                        android.util.Log.d(TAG, "Delete button always visible in Voice mode")
                    }
                    else -> {
                        // Other modes: Hide delete button when input field is empty
                        val inputEmpty = onCheckInputFieldEmpty?.invoke() ?: false
                        // With no empty-check callback, the field counts as non-empty and the
                        // button stays visible.
                        deleteButton.visibility = if (inputEmpty) View.GONE else View.VISIBLE
                        android.util.Log.d(TAG, "Updated delete button visibility: ${if (inputEmpty) "GONE" else "VISIBLE"} (inputEmpty: $inputEmpty)")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error updating delete button visibility", e)
                // Fallback: keep button visible
                deleteButton.visibility = View.VISIBLE
            }
        }
    }
    
    /**
     * Update Voice mode delete button visibility
     */
    private fun updateAllDeleteButtonsVisibility() {
        try {
            // Only the top delete button in Voice mode is handled, so updateDeleteButtonVisibility
            // always takes its VOICE branch from here.
            if (currentMode == KeyboardMode.VOICE) {
                keyboardView?.let { view ->
                    val deleteTopButton = view.findViewById<ImageButton>(R.id.btn_delete_top)
                    updateDeleteButtonVisibility(deleteTopButton)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error updating Voice mode delete button visibility", e)
        }
    }
    
    /**
     * Public method to update delete button visibility
     */
    fun updateDeleteButtonsVisibility() {
        updateAllDeleteButtonsVisibility()
    }
    
    /**
     * Update Enter key label based on editor info (with debouncing to prevent rapid changes)
     */
    fun updateEnterKey(editorInfo: EditorInfo) {
        // Only the action bits of imeOptions are kept, so flags such as IME_FLAG_NO_ENTER_ACTION
        // do not disturb the comparison against the IME_ACTION_* constants.
        val imeAction = editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
        val noEnterAction = (editorInfo.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        val inputType = editorInfo.inputType and InputType.TYPE_MASK_CLASS
        val isMultiLine = (editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        
        val enterLabel = when {
            // IME_FLAG_NO_ENTER_ACTION takes priority over any action: the key shows "Return" even
            // when imeAction is GO, SEND, and so on.
            noEnterAction -> "Return"
            else -> when (imeAction) {
                EditorInfo.IME_ACTION_GO -> "Go"
                EditorInfo.IME_ACTION_NEXT -> "Next"
                EditorInfo.IME_ACTION_SEARCH -> "Search"
                EditorInfo.IME_ACTION_SEND -> "Send"
                // DONE becomes "Return" only when the class is plain text and the multi-line flag
                // is set. Number or phone fields with DONE keep "Done".
                EditorInfo.IME_ACTION_DONE -> {
                    // For multiline text fields, show "Return" instead of "Done"
                    if (inputType == InputType.TYPE_CLASS_TEXT && isMultiLine) {
                        "Return"
                    } else {
                        "Done"
                    }
                }
                else -> "Return"
            }
        }
        
        val currentTime = System.currentTimeMillis()
        
        // SMART COORDINATION: Delay Enter key updates immediately after setup completion
        val timeSinceSetup = currentTime - lastSetupCompleteTime
        // Enter label changes are held back until 600 ms after lastSetupCompleteTime. While that
        // field is still 0, timeSinceSetup is the whole epoch time, so this branch is never taken.
        val setupCoordinationDelay = 600L
        
        if (timeSinceSetup < setupCoordinationDelay) {
            // Cancel any existing pending update
            pendingEnterKeyRunnable?.let { getMainHandler().removeCallbacks(it) }
            
            // remainingDelay is always between 1 and 600 here, because this branch only runs when
            // timeSinceSetup < 600.
            val remainingDelay = setupCoordinationDelay - timeSinceSetup
            android.util.Log.d("PinVoiceKeyboard", "Delaying Enter key update by ${remainingDelay}ms to avoid animation jitter")
            
            // Schedule delayed update
            pendingEnterKeyRunnable = Runnable {
                applyEnterKeyLabel(enterLabel, imeAction, isMultiLine)
            }
            // The runnable captures the label computed by this call. The earlier pending one was
            // removed first, so during the 600 ms window only the newest request is applied. For
            // example, setup completes at t=1000 and a call arrives at t=1250: timeSinceSetup is
            // 250, so the label is applied 350 ms later, at t=1600.
            getMainHandler().postDelayed(pendingEnterKeyRunnable!!, remainingDelay)
            return
        }
        
        // Only update if the label has actually changed or enough time has passed since last update
        if (enterLabel != lastEnterKeyLabel || (currentTime - lastEnterKeyUpdateTime) >= 100L) {
            // Cancel any pending update
            pendingEnterKeyRunnable?.let { getMainHandler().removeCallbacks(it) }
            
            // Debounce rapid updates (within 100ms)
            if ((currentTime - lastEnterKeyUpdateTime) < 100L) {
                // The label differs from the last applied one but arrived within 100 ms of it. A
                // fixed 100 ms delay follows, measured from now rather than from the last update,
                // and a newer call cancels it first.
                android.util.Log.d("PinVoiceKeyboard", "Scheduling debounced Enter key update to: $enterLabel")
                
                // Schedule delayed update
                pendingEnterKeyRunnable = Runnable {
                    applyEnterKeyLabel(enterLabel, imeAction, isMultiLine)
                }
                getMainHandler().postDelayed(pendingEnterKeyRunnable!!, 100L)
                return
            }
            
            // The label is applied at once, either because it is the same label and at least 100
            // ms have passed, or because 100 ms have passed since the last applied label.
            applyEnterKeyLabel(enterLabel, imeAction, isMultiLine)
        } else {
            // The same label within 100 ms is dropped outright; nothing is scheduled, and any
            // earlier pending runnable stays queued.
            android.util.Log.d("PinVoiceKeyboard", "Debouncing Enter key update - same label '$enterLabel' within 100ms")
        }
    }
    
    private fun applyEnterKeyLabel(enterLabel: String, action: Int, isMultiLine: Boolean) {
        // Every return-style button is given the same label, so the Voice, QWERTY, numbers and
        // symbols layouts stay in step. Buttons that are null are skipped.
        android.util.Log.d("PinVoiceKeyboard", "Updating Enter key label to: $enterLabel (action=$action, multiLine=$isMultiLine)")
        
        // Store tracking variables
        lastEnterKeyLabel = enterLabel
        // Timing is recorded when a label is actually applied, not when it is requested. The 100
        // ms debounce window therefore starts from the last visible change.
        lastEnterKeyUpdateTime = System.currentTimeMillis()
        
        // Update Voice mode buttons
        enterTopButton?.text = enterLabel
        // Update QWERTY enter button
        enterButton?.text = enterLabel
        // Update other specific buttons
        qwertyReturnButton?.text = enterLabel
        numbersReturnButton?.text = enterLabel
        symbolsReturnButton?.text = enterLabel
    }
    
    /**
     * Show processing screen
     */
    fun showProcessingScreen() {
        android.util.Log.d(TAG, "Showing processing screen")
        // The state changes to REWRITING even when keyboardView is null and no processing UI can
        // be shown.
        setState(KeyboardState.REWRITING)
        
        // Show the processing screen in the main keyboard view
        try {
            val view = keyboardView
            if (view != null) {
                // Hide all main components
                hideAllMainComponents()
                
                // Show the main processing container
                val processingContainer = view.findViewById<LinearLayout>(R.id.processing_container)
                processingContainer?.visibility = View.VISIBLE
                
                // Start animated "Working..." dots
                val workingText = view.findViewById<TextView>(R.id.working_text)
                workingText?.let {
                    loadingDotsAnimator.startAnimation(it, "Working")
                }
                
                // Update dynamic prompt to show processing status
                updateDynamicPrompt("🔄 Processing...")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error showing processing screen", e)
        }
    }
    
    /**
     * Hide processing screen
     */
    fun hideProcessingScreen() {
        android.util.Log.d(TAG, "Hiding processing screen")
        
        // Hide the processing screen from the main keyboard view
        try {
            // Stop loading dots animation
            loadingDotsAnimator.stopAnimation()
            
            // The dots animation has already been stopped, even if there is no view to update.
            // This matters because reset() calls this method at any time.
            val view = keyboardView
            if (view != null) {
                // Hide the processing container
                val processingContainer = view.findViewById<LinearLayout>(R.id.processing_container)
                // The processing container is hidden before the main components are shown again,
                // so the two never appear together.
                processingContainer?.visibility = View.GONE
                
                // Show all main components again
                showAllMainComponents()
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error hiding processing screen", e)
        }
    }

}
