package com.telmelio.ai.domain.keyboard.service.keyboard

import android.annotation.SuppressLint
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.animation.ValueAnimator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.telmelio.ai.domain.keyboard.state.KeyboardStateManager
import com.telmelio.ai.utils.MMKVManager
import kotlin.math.sqrt

class PinVoiceKeyboard {
    
    private companion object {
        private const val TAG = "PinVoiceKeyboard"
    }
    
    // UI Components
    private var keyboardView: View? = null

    private var micButton: ImageButton? = null
    private var cartoonLogo: ImageView? = null


    private var vibrator: Vibrator? = null
    
    // State
    private var currentState = KeyboardState.IDLE
    private var currentMode = KeyboardMode.VOICE
    // Touch/Drag state
    private var isDragging = false
    private var isInCancelZone = false
    private var isInSwitchKeyboardZone = false
    private var dragStartY = 0f
    private var dragStartX = 0f

    // Microphone button original position
    private var micButtonOriginalX = 0f
    private var micButtonOriginalY = 0f

    // Debounce mechanism for recording actions
    private var lastRecordingActionTime = 0L
    // Assigned during initialization
    private val RECORDING_DEBOUNCE_DELAY: Long
    /**
     * Set when a recording action is accepted and cleared 100ms later by a posted callback. While
     * it is true, every start or stop request is rejected.
     */
    private var isProcessingRecordingAction = false

    // Drag-down distance (dp) that switches to the QWERTY keyboard; assigned during initialization
    private val SWITCH_KEYBOARD_THRESHOLD_DOWN_DP: Float

    
    // Callbacks
    private var onStartRecording: (() -> Unit)? = null
    private var onCancelRecording: (() -> Unit)? = null
    /**
     * Set up drag functionality for the microphone button and the cartoon logo click listener
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupDragFunctionality(view: View) {
        // Store microphone button original position after view is laid out
        micButton?.let { button ->
            // Use post to ensure view is laid out before getting position
            button.post {
                // Double-check button is still valid in case it was nullified during post
                micButton?.let { validButton ->
                    micButtonOriginalX = validButton.x
                    // This runs in a post so it reads x/y after layout, when they reflect the real
                    // placement. Every drag offset and the return animation are measured from
                    // these two values.
                    micButtonOriginalY = validButton.y
                    Log.d(TAG, "Microphone button original position: ($micButtonOriginalX, $micButtonOriginalY)")
                } ?: Log.w(TAG, "Microphone button is null in post lambda, skipping position setup")
            }
        }
        
        // Drag functionality for microphone button to switch keyboard modes
        val touchListener = View.OnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.d(TAG, "Touch down detected on microphone button")
                    // Haptic feedback for touch down
                    performHapticFeedback()
                    // Raw screen coordinates are used because the button itself moves under the
                    // finger during a drag. View-relative coordinates would shift with every
                    // change to button.x/y and corrupt the deltas.
                    dragStartY = event.rawY
                    dragStartX = event.rawX
                    isDragging = false
                    
                    // Visual feedback on touch down
                    micButton?.animate()?.scaleX(1.1f)?.scaleY(1.1f)?.setDuration(100)?.start()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val currentX = event.rawX
                    val currentY = event.rawY
                    val deltaX = currentX - dragStartX
                    val deltaY = currentY - dragStartY

                    // Calculate distance moved
                    val distance = sqrt(deltaX * deltaX + deltaY * deltaY)

                    // Start dragging if moved significantly
                    if (!isDragging && distance > 20) {
                        Log.d(TAG, "Starting drag recording (distance: $distance)")
                        isDragging = true
                        // Start recording immediately when dragging begins
                        if (currentState == KeyboardState.IDLE) {
                            if (!shouldDebounceRecordingAction()) {
                                // The flag is raised before the state change and callback, so a
                                // second touch in the next 100ms is rejected. The delayed clear is
                                // skipped once keyboardView is null.
                                setRecordingActionProcessing(true)
                                setState(KeyboardState.RECORDING)
                                onStartRecording?.invoke()
                                // Clear processing flag after a short delay
                                getMainHandler().postDelayed({
                                    if (keyboardView != null) { // Check if keyboard still exists
                                        setRecordingActionProcessing(false)
                                    }
                                }, 100)
                            } else {
                                Log.d(TAG, "Drag recording start debounced")
                            }
                        }
                    }

                    if (isDragging) {
                        // Calculate switch keyboard zone (drag down gesture)
                        val density = keyboardView?.context?.resources?.displayMetrics?.density ?: 1f
                        // The threshold is held in dp and converted here. For example, 60dp at
                        // density 3 is 180px. Only downward movement (positive deltaY) counts, and
                        // horizontal movement never enters the zone. Without a view the density
                        // falls back to 1, so dp are treated as px.
                        val switchKeyboardThreshold = SWITCH_KEYBOARD_THRESHOLD_DOWN_DP * density // Drag down to switch keyboard

                        // The previous zone is kept so the color feedback changes only when the
                        // zone boundary is crossed, not on every move event.
                        val wasInSwitchKeyboardZone = isInSwitchKeyboardZone
                        isInSwitchKeyboardZone = deltaY > switchKeyboardThreshold // Drag down to switch keyboard

                        Log.d(TAG, "Drag deltaX: ${deltaX}px (${deltaX / density}dp), deltaY: ${deltaY}px (${deltaY / density}dp), switchKeyboardZone: $isInSwitchKeyboardZone")

                        // Update visual feedback for switch keyboard zone
                        if (isInSwitchKeyboardZone != wasInSwitchKeyboardZone) {
                            updateSwitchKeyboardVisualFeedback(isInSwitchKeyboardZone)
                        }

                        // Move the microphone button following the finger with natural movement
                        micButton?.let { button ->
                            // Calculate new position
                            val newX = micButtonOriginalX + deltaX
                            // The offset is added to the stored original position, not the current
                            // one. The button therefore stays exactly under the finger's
                            // displacement however many move events arrive.
                            val newY = micButtonOriginalY + deltaY

                            // Apply position to button
                            button.x = newX
                            button.y = newY

                            Log.d(TAG, "Button position updated to: ($newX, $newY), cancel zone: $isInCancelZone")
                        }


                    }
                    true
                }

                // ACTION_CANCEL takes the same path as ACTION_UP. A gesture the system cancels
                // while in the switch zone still switches keyboards, and one cancelled while
                // recording still stops recording.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    Log.d(TAG, "Touch up detected, isDragging: $isDragging, currentState: $currentState, inSwitchKeyboardZone: $isInSwitchKeyboardZone")
                    
                    // Haptic feedback on release
                    performHapticFeedback()
                    
                    // Reset visual feedback
                    micButton?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(100)?.start()
                    
                    if (isDragging) {
                        // Releasing in the switch zone runs a fixed order of steps. First the
                        // local state goes to IDLE, then the state manager is forced to IDLE, then
                        // the cancel callback runs, then both transcription services are stopped,
                        // and only then does the mode switch. Each step has its own try so one
                        // failure does not skip the later steps.
                        if (isInSwitchKeyboardZone) {
                            Log.d(TAG, "Switching to QWERTY keyboard - released in switch zone (drag down)")
                            
                            // 添加强烈的震动反馈，让用户明确知道键盘即将切换
                            try {
                                performStrongHapticFeedback()
                                Log.d(TAG, "Strong haptic feedback provided for keyboard switch")
                            } catch (e: Exception) {
                                Log.w(TAG, "Failed to provide haptic feedback: ${e.message}")
                            }
                            
                            // 在切换键盘之前，强制确保所有录制服务停止
                            Log.d(TAG, "Force stopping all recording activities before keyboard mode switch")
                            
                            // 立即更新状态机状态
                            if (currentState == KeyboardState.RECORDING) {
                                Log.d(TAG, "Immediately setting state to IDLE")
                                setState(KeyboardState.IDLE)
                            }
                            
                            // 确保状态机处于空闲状态
                            try {
                                val stateManager = KeyboardStateManager.getInstance()
                                Log.d(TAG, "Forcing state manager to IDLE before mode switch")
                                stateManager.changeOperationState(KeyboardStateManager.OperationState.IDLE, true)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to ensure IDLE state in state manager", e)
                            }
                            
                            // 首先取消录音会话
                            try {
                                Log.d(TAG, "Canceling recording session")
                                onCancelRecording?.invoke()
                            } catch (e: Exception) {
                                Log.e(TAG, "Error canceling recording", e)
                            }
                            
                            // 直接停止转录服务
                            try {
                                val transcriptionManager = com.telmelio.ai.domain.keyboard.speech.TranscriberManager.getInstance()
                                Log.d(TAG, "Force stopping transcription manager")
                                transcriptionManager.stopTranscription()
                                
                                // 确保单例转录器完全停止
                                val singletonTranscriber = com.telmelio.ai.domain.keyboard.speech.ByteDanceRealtimeTranscriber.getInstance()
                                Log.d(TAG, "Force stopping ByteDance transcriber singleton")
                                singletonTranscriber.stopRealtime()
                            } catch (e: Exception) {
                                Log.e(TAG, "Error force stopping transcription services", e)
                            }
                            
                            // 切换到QWERTY模式
                            switchToQwertyMode()
                        } else if (currentState == KeyboardState.RECORDING) {
                            Log.d(TAG, "Stopping real-time transcription")
                            setState(KeyboardState.IDLE)
                            onCancelRecording?.invoke()
                        }
                        
                        // Animate button back to original position
                        animateButtonToOriginalPosition()
                    } else {
                        // Simple tap in voice mode - start or stop recording
                        if (currentMode == KeyboardMode.VOICE) {
                            when (currentState) {
                                KeyboardState.IDLE -> {
                                    Log.d(TAG, "Simple tap detected in VOICE mode, starting recording")
                                    // 简单点击不需要延迟检查，直接处理防抖
                                    if (!shouldDebounceRecordingAction()) {
                                        setRecordingActionProcessing(true)
                                        setState(KeyboardState.RECORDING)
                                        onStartRecording?.invoke()
                                        // Clear processing flag after a short delay
                                        getMainHandler().postDelayed({
                                            if (keyboardView != null) { // Check if keyboard still exists
                                                setRecordingActionProcessing(false)
                                            }
                                        }, 100)
                                    } else {
                                        Log.d(TAG, "Simple tap recording start debounced")
                                    }
                                }
                                KeyboardState.RECORDING -> {
                                    Log.d(TAG, "Simple tap detected while recording in VOICE mode, stopping real-time transcription")
                                    if (!shouldDebounceRecordingAction()) {
                                        setRecordingActionProcessing(true)

                                        setState(KeyboardState.IDLE)
                                        onCancelRecording?.invoke()
                                        // Clear processing flag after a short delay
                                        getMainHandler().postDelayed({
                                            if (keyboardView != null) { // Check if keyboard still exists
                                                setRecordingActionProcessing(false)
                                            }
                                        }, 100)
                                    } else {
                                        Log.d(TAG, "Simple tap recording stop debounced")
                                    }
                                }
                                else -> {
                                    Log.d(TAG, "Tap ignored in current state: ${currentState}")
                                }
                            }
                        } else {
                            Log.d(TAG, "Simple tap ignored - not in VOICE mode (current mode: ${currentMode})")
                        }
                    }
                    
                    // Reset drag state
                    isDragging = false
                    // Every release resets all drag flags, so the next ACTION_DOWN starts from a
                    // clean drag state.
                    isInCancelZone = false
                    isInSwitchKeyboardZone = false
                    
                    // Reset visual feedback for switch keyboard zone
                    updateSwitchKeyboardVisualFeedback(false)
                    true
                }
                
                else -> false
            }
        }

        // According to the mode, selectively set the listening
        when (currentMode) {
            // currentMode is read once when listeners are set up. A later change of mode does not
            // by itself attach or remove this listener.
            KeyboardMode.VOICE, KeyboardMode.COMMAND -> {
                // Set up touch listeners for microphone button in Voice and Command modes
                micButton?.setOnTouchListener(touchListener)
                Log.d(TAG, "Touch listener set on mic button for mode: ${currentMode}")
            }
            else -> {
                // Clear touch listeners in all other modes
                micButton?.setOnTouchListener(null)
                Log.d(TAG, "Touch listener cleared for mode: ${currentMode}")
            }
        }

        // Cartoon logo click listener to switch to AI Command Mode
        cartoonLogo?.setOnClickListener {
            Log.d(TAG, "Cartoon logo clicked - triggering Command Mode switch")

            // Check if user is logged in to PIN AI App
            val accessToken = MMKVManager.getVallanixAccessToken()
            // Being logged in means a non-null, non-empty access token. Without one, command mode
            // is never entered and only a toast is shown.
            val isLoggedIn = !accessToken.isNullOrEmpty()

            if (isLoggedIn) {
                // Stop all ongoing transcription services before switching mode
                stopAllTranscription()

                // Trigger haptic feedback to indicate mode switch
                performHapticFeedback()

                // Switch to command mode
                switchToCommandMode()
            } else {
                Log.d(TAG, "User not logged in, cannot use AI Command feature")

                // Show user-friendly login prompt
                keyboardView?.context?.let { context ->
                    Toast.makeText(
                        context,
                        "Please log in to PIN AI App to use the AI real-time transcription",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

	    /**
	     * Animate microphone button back to original position with smooth animation
	     */
    private fun animateButtonToOriginalPosition() {
        try {
            micButton?.let { button ->
                val startX = button.x
                val startY = button.y
                // The animator interpolates from the position at release back to the stored
                // original. For example, startX 300 and original 100 at progress 0.5 give x = 200.
                // The deceleration makes the button slow as it settles.
                val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 300 // 300ms animation
                    interpolator = android.view.animation.DecelerateInterpolator()
                    
                    addUpdateListener { animation ->
                        try {
                            val progress = animation.animatedValue as Float
                            val newX = startX + (micButtonOriginalX - startX) * progress
                            val newY = startY + (micButtonOriginalY - startY) * progress
                            
                            button.x = newX
                            button.y = newY
                        } catch (e: Exception) {
                            // Animation was cancelled or button was removed
                            android.util.Log.w("PinVoiceKeyboard", "Error updating button position during animation", e)
                        }
                    }
                    
                    addListener(object : android.animation.AnimatorListenerAdapter() {
                        // The tint applied in the switch zone and any alpha change are cleared
                        // only once the button is back in place.
                        override fun onAnimationEnd(animation: android.animation.Animator) {
                            try {
                                // Reset visual feedback - use official clear method
                                button.clearColorFilter()
                                button.alpha = 1.0f // Ensure alpha is 100%
                            } catch (e: Exception) {
                                // Button was removed during animation
                                android.util.Log.w("PinVoiceKeyboard", "Error resetting button visual feedback", e)
                            }
                        }
                        
                        // On cancel the button snaps straight to the original position so it is
                        // never left stranded mid-way.
                        override fun onAnimationCancel(animation: android.animation.Animator) {
                            try {
                                // 动画被取消时也要重置视觉状态
                                // 重置按钮到原始位置
                                button.x = micButtonOriginalX
                                button.y = micButtonOriginalY
                                // Reset visual feedback
                                button.clearColorFilter()
                                button.alpha = 1.0f // Ensure alpha is 100%
                            } catch (e: Exception) {
                                android.util.Log.w("PinVoiceKeyboard", "Error resetting button on animation cancel", e)
                            }
                        }
                    })
                }
                
                animator.start()
                Log.d(TAG, "Animating button back to original position")
            } ?: run {
                Log.w(TAG, "Cannot animate button - micButton is null")
            }
        } catch (e: Exception) {
            android.util.Log.e("PinVoiceKeyboard", "Error animating button to original position", e)
        }
    }

    /**
     * Set up refine button with proper drawable and layout
     */
    private fun setupRefineButtonDrawable(button: Button) {
        try {
            val drawable: Drawable? = ContextCompat.getDrawable(button.context, com.telmelio.ai.R.drawable.ic_refine_button)

            // Place a 14dp icon at the start of the button
            drawable?.let {
                // setCompoundDrawables uses the drawable's own bounds, so they must be set first.
                // For example, 14dp at density 3 is 42px square. A missing drawable leaves the
                // button without an icon.
                val size = (14 * button.context.resources.displayMetrics.density).toInt()
                it.setBounds(0, 0, size, size)
                button.setCompoundDrawables(it, null, null, null)
            }
        } catch (e: Exception) {
            android.util.Log.e("PinVoiceKeyboard", "Error setting up refine button drawable", e)
        }
    }

    /**
     * Provide haptic feedback for button interactions
     */
    private fun performHapticFeedback() {
        // The amplitude must be in 1..255. A 20ms pulse at 120 is the light tap used on touch down
        // and release, and nothing happens without a vibrator.
        vibrator?.let { vib ->
            val vibrationEffect = VibrationEffect.createOneShot(
                20, // 20ms vibration
                120 // Lower amplitude for a light vibration
            )
            vib.vibrate(vibrationEffect)
        }
    }

    /**
     * Check if recording action should be debounced
     */
    private fun shouldDebounceRecordingAction(): Boolean {
        // There are two gates: too little time since the last accepted action, or an action still
        // marked as processing. For example, with a 500ms delay, an action accepted at 1000ms
        // followed by one at 1300ms is rejected (300 < 500). The timestamp only moves when an
        // action is accepted. If the check throws, the action is allowed.
        try {
            val currentTime = System.currentTimeMillis()
            val timeSinceLastAction = currentTime - lastRecordingActionTime
            
            if (timeSinceLastAction < RECORDING_DEBOUNCE_DELAY) {
                Log.d(TAG, "Debouncing recording action - too fast (${timeSinceLastAction}ms < ${RECORDING_DEBOUNCE_DELAY}ms)")
                return true
            }
            
            if (isProcessingRecordingAction) {
                Log.d(TAG, "Debouncing recording action - still processing previous action")
                return true
            }
            
            lastRecordingActionTime = currentTime
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error in debounce check, allowing action to proceed", e)
            return false
        }
    }

    /**
     * Set recording action processing state
     */
    private fun setRecordingActionProcessing(processing: Boolean) {
        isProcessingRecordingAction = processing
        Log.d(TAG, "Recording action processing: $processing")
    }

    /**
     * 提供强烈的触觉反馈，用于键盘切换等重要操作
     */
    private fun performStrongHapticFeedback() {
        // A 100ms pulse at 220 is clearly stronger than the 20ms/120 tap, which marks the keyboard
        // switch on release.
        vibrator?.let { vib ->
            val vibrationEffect = VibrationEffect.createOneShot(
                100, // 100ms vibration
                220 // Higher amplitude for a stronger vibration
            )
            vib.vibrate(vibrationEffect)
        }
    }

    /**
     * Update visual feedback for switch keyboard zone (drag down)
     */
    private fun updateSwitchKeyboardVisualFeedback(inSwitchZone: Boolean) {
        if (inSwitchZone) {
            // Indicate we're in the switch keyboard zone - change microphone button appearance
            micButton?.setColorFilter(ContextCompat.getColor(micButton!!.context, android.R.color.holo_blue_light))
            Log.d(TAG, "Switch keyboard visual feedback activated (drag down)")
        } else {
            // Reset visual feedback - restore button to original state
            // Restore dynamic prompt to normal "Listening..." state if still recording
            if (currentState == KeyboardState.RECORDING) {
                updateDynamicPrompt("Listening...")
            }

            // Reset microphone button color - only if not in cancel zone
            if (!isInCancelZone) {
                micButton?.clearColorFilter()
            }
            Log.d(TAG, "Switch keyboard visual feedback deactivated")
        }
    }

}
