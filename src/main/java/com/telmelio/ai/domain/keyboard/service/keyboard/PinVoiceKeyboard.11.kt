package com.telmelio.ai.domain.keyboard.service.keyboard

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.speech.ByteDanceRealtimeTranscriber
import com.telmelio.ai.domain.keyboard.speech.TranscriberManager
import com.telmelio.ai.utils.MMKVManager

class PinVoiceKeyboard {
    
    companion object {
        private const val TAG = "PinVoiceKeyboard"
    }
    
    // Main view
    private var keyboardView: View? = null
    // Store cancel recording callback
    private var onCancelRecording: (() -> Unit)? = null
    

    
    // Top layout buttons
    
    private var deleteTopButton: ImageButton? = null
    private var undoButton: ImageButton? = null
    private var redoButton: ImageButton? = null

    private var realtimeVoiceButton: ImageButton? = null
    
    // State management
    private var currentState = KeyboardState.IDLE
    private var currentMode = KeyboardMode.VOICE
    
    // Real-time transcription state
    private var isRealtimeTranscribing = false
    private var onRealtimeTranscriptionToggle: ((Boolean) -> Unit)? = null
    
    // Non-core UI view references
    
    private var topButtonsContainer: LinearLayout? = null
    private var defaultRecommendationContainer: LinearLayout? = null
    private var bottomActionArea: FrameLayout? = null
    
    // Status text commands
    private var statusTextCommand: TextView? = null
    


    
    fun updateTranscriptionConnectionStatus(isConnecting: Boolean) {
        Log.d(TAG, "Real-time transcription connection status: isConnecting = $isConnecting")
        
        // The update runs on the view's UI thread, so this may be called from any thread. Without
        // a view nothing happens.
        keyboardView?.post {
            try {
                // 更新AI Command文本
                if (isConnecting) {
                    updateDynamicPrompt("Connecting...")
                    // The `!!` in the argument cannot throw, because a null receiver skips
                    // evaluation of the argument.
                    statusTextCommand?.text = "Connecting..."
                    statusTextCommand?.setTextColor(
                        ContextCompat.getColor(statusTextCommand!!.context, android.R.color.darker_gray)
                    )
                    Log.d(TAG, "Updated AI Command text and status text for connecting status")
                } else {
                    updateDynamicPrompt("Listening...")
                    statusTextCommand?.text = "Listening..."
                    statusTextCommand?.setTextColor(
                        ContextCompat.getColor(statusTextCommand!!.context, android.R.color.white)
                    )
                    Log.d(TAG, "Updated AI Command text and status text for listening status")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error updating connection status", e)
            }
        }
    }
    
    private fun toggleRealtimeTranscription() {
        // 检查登录状态
        
        if (MMKVManager.getVallanixAccessToken().isNullOrEmpty()) {
            Log.d(TAG, "User not logged in, cannot use realtime transcription")
            // 显示Toast提示
            keyboardView?.context?.let { context ->
                Toast.makeText(context, "Please log in to PIN AI App to use the AI real-time transcription",Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        Log.d(TAG, "Toggling realtime transcription - current state: ${isRealtimeTranscribing}")
        
        if (isRealtimeTranscribing) {
            stopRealtimeTranscription()
        } else {
            startRealtimeTranscription()
        }
    }
    
    private fun startRealtimeTranscription() {
        Log.d(TAG, "Starting realtime transcription")
        // The flag is set before the UI post and the callback, so a repeated toggle sees the new
        // state at once.
        isRealtimeTranscribing = true
        
        
        keyboardView?.post {
            updateRealtimeVoiceButtonUI(true)
        }
        // The callback runs synchronously on the caller's thread, while the button change waits
        // for the view's queue.
        onRealtimeTranscriptionToggle?.invoke(true)
    }
    
    /**
     * Stop ALL transcription
     * This method stops both Voice mode and QWERTY real-time transcription
     */
    private fun stopAllTranscription() {
        Log.d(TAG, "=== Stop All Transcription ===")
        
        // Stop Voice mode recording if active
        if (currentState == KeyboardState.RECORDING) {
            Log.d(TAG, "Stopping Voice mode recording")
            // The state becomes IDLE before the cancel callback runs, so the callback already sees
            // IDLE.
            setState(KeyboardState.IDLE)
            onCancelRecording?.invoke()
        }
        
        if (isRealtimeTranscribing) {
            Log.d(TAG, "Stopping QWERTY mode realtime transcription")
            stopRealtimeTranscription()
        }
        
        Log.d(TAG, "=== End Stop All Transcription ===")
    }
    
    
    private fun stopRealtimeTranscription() {
        Log.d(TAG, "Stopping realtime transcription")
        isRealtimeTranscribing = false
        
        
        // Listeners hear about the stop before either transcriber singleton is stopped.
        onRealtimeTranscriptionToggle?.invoke(false)
        
        // Failures stopping either singleton are only logged, so the UI reset below is still
        // posted.
        try {
            val manager = TranscriberManager.getInstance()
            Log.d(TAG, "Force stopping transcription manager for clean WebSocket closure")
            manager.stopTranscription()
            val bytedanceTranscriber = ByteDanceRealtimeTranscriber.getInstance()
            Log.d(TAG, "Force stopping ByteDance transcriber singleton")
            bytedanceTranscriber.stopRealtime()
        } catch (e: Exception) {
            Log.w(TAG, "Error during force stop of transcription: ${e.message}")
        }
        
        keyboardView?.post {
            updateRealtimeVoiceButtonUI(false)
            updateDynamicPrompt("AI Command")
            Log.d(TAG, "Cleared connection status prompt on stop")
        }
    }
    
    private fun updateRealtimeVoiceButtonUI(isRecording: Boolean) {
        try {
            realtimeVoiceButton?.let { button ->
                if (isRecording) {
                    val context = button.context
                    val density = context.resources.displayMetrics.density
                    
                    val lottieDrawable = LottieDrawable()
                    
                    LottieCompositionFactory
                        .fromRawRes(context, R.raw.ime_recoding_animation)
                        .addListener { composition ->
                            // 在动画加载完成后再次检查 Button 状态
                            if (!button.isAttachedToWindow) {
                                Log.w(TAG, "Button detached before realtime Lottie animation loaded, skipping setup")
                                return@addListener
                            }
                            
                            lottieDrawable.setComposition(composition)
                            lottieDrawable.repeatCount = LottieDrawable.INFINITE
                            // An identity ColorMatrix leaves the animation's colors unchanged.
                            val colorFilter = ColorMatrixColorFilter(
                                ColorMatrix()
                            )
                            lottieDrawable.colorFilter = colorFilter
                            lottieDrawable.playAnimation()
                            
                            val animationSize = (60 * density).toInt()
                            val width = button.width
                            val height = button.height
                            val centerX = (width - animationSize) / 2
                            val centerY = (height - animationSize) / 2
                            // Example: at density 2.0 the animation is 120 px; on a 160×160 button
                            // centerX and centerY are 20, so bounds are 20,20–140,140. A button
                            // smaller than the animation gives negative offsets.
                            lottieDrawable.setBounds(centerX, centerY, centerX + animationSize, centerY + animationSize)
                            
                            button.background = lottieDrawable
                            button.outlineProvider = RealtimeButtonOutlineProvider()
                            button.clipToOutline = true
                            
                            Log.d(TAG, "Started realtime transcription Lottie animation with circular clipping")
                        }
                    // This runs at once, before the composition arrives, so the icon is already
                    // empty while the animation loads.
                    button.setImageDrawable(null)
                    
                } else {
                    (button.background as? LottieDrawable)?.let { lottieDrawable ->
                        lottieDrawable.cancelAnimation()
                        Log.d(TAG, "Stopped realtime transcription Lottie animation")
                    }
                    // Clipping is turned off along with the animated background, so the plain icon
                    // is drawn unclipped.
                    button.clipToOutline = false
                    button.background = null
                    button.setImageResource(R.drawable.ime_voice_input)
                    Log.d(TAG, "Reset realtime voice button to normal state")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating realtime voice button UI", e)
            // On any error the button falls back to the plain microphone icon with no background.
            realtimeVoiceButton?.let { button ->
                button.background = null
                button.setImageResource(R.drawable.ime_voice_input)
            }
        }
    }
    
    fun resetRealtimeTranscription() {
        Log.d(TAG, "Resetting realtime transcription state - current state: ${isRealtimeTranscribing}")
        
        if (isRealtimeTranscribing) {
            Log.d(TAG, "Stopping active realtime transcription")
            stopRealtimeTranscription()
        }
        
        try {
            // The button reset is posted even when nothing was transcribing, so the button is
            // restored in every case.
            keyboardView?.post {
                try {
                    updateRealtimeVoiceButtonUI(false)
                } catch (e: Exception) {
                    Log.w(TAG, "Error resetting realtime voice button UI on UI thread", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error posting UI update to main thread", e)
        }
        
        // The flag ends false whether or not a stop ran above.
        isRealtimeTranscribing = false
        Log.d(TAG, "Realtime transcription state reset completed")
    }
    
    fun resetRealtimeTranscriptionQuiet() {
        // When idle this does nothing and logs nothing, and no extra UI reset is posted.
        if (isRealtimeTranscribing) {
            Log.d(TAG, "Quiet reset: stopping active realtime transcription")
            stopRealtimeTranscription()
        }
        isRealtimeTranscribing = false
    }
    
    /**
     * Show success message temporarily
     */
    fun showSuccessMessage(message: String, duration: Long = 2000L) {
        // The duration is in milliseconds, and the message gets a marker symbol prefix before it
        // is shown.
        updateDynamicPromptWithAutoHide("\u2705 $message", autoHide = true, duration)
    }
    
    /**
     * Show temporary status (info, warning, etc.)
     */
    fun showTemporaryStatus(message: String, duration: Long = 1500L) {
        updateDynamicPromptWithAutoHide("\u2139\ufe0f $message", autoHide = true, duration)
    }
    
    /**
     * Show warning message temporarily
     */
    fun showWarningMessage(message: String, duration: Long = 2000L) {
        updateDynamicPromptWithAutoHide("\u26a0\ufe0f $message", autoHide = true, duration)
    }
    
    /**
     * Show status message without auto-hide (for important persistent messages)
     */
    fun showPermanentStatus(message: String) {
        // The message stays until something else replaces the prompt.
        updateDynamicPromptWithAutoHide(message, autoHide = false)
    }

    
    // Public getters for external access
    fun hasView(): Boolean = keyboardView != null
    
    /**
     * Update undo/redo button states
     */
    fun updateUndoRedoButtonStates(canUndo: Boolean, canRedo: Boolean) {
        // This catch covers only the posting. Errors inside the posted block are not caught here.
        try {
            // Run on main thread to ensure UI update
            getMainHandler().post {
                // Update undo button state
                undoButton?.apply {
                    isEnabled = canUndo
                    // A disabled button is dimmed to 30% opacity. An enabled one is fully opaque.
                    alpha = if (canUndo) 1.0f else 0.3f
                }
                
                // Update redo button state
                redoButton?.apply {
                    isEnabled = canRedo
                    alpha = if (canRedo) 1.0f else 0.3f
                }
                
                Log.d(TAG, "Updated undo/redo button states - canUndo: $canUndo, canRedo: $canRedo")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating undo/redo button states", e)
        }
    }
    
    /**
     * Update Enter button state (no-op in simplified version)
     */
    fun updateEnterButtonState(buttonText: String, isEnabled: Boolean) {
        // Both arguments are ignored.
        Log.d(TAG, "updateEnterButtonState called (no-op in simplified version)")
    }
    
    /**
     * Force restore Voice mode UI state - comprehensive restore
     */
    fun forceRestoreVoiceUIState() {
        try {
            // Only restore if we're actually in VOICE mode
            if (currentMode != KeyboardMode.VOICE) {
                Log.d(TAG, "Not in Voice mode, skipping UI state restore")
                return
            }
            
            Log.d(TAG, "Force restoring Voice mode UI state...")
            
            // Restore top buttons container
            topButtonsContainer?.let { container ->
                container.clearAnimation()
                container.visibility = View.VISIBLE
                container.alpha = 1.0f
                Log.d(TAG, "Top buttons container force-restored")
            }
            
            // Restore recommendation container
            defaultRecommendationContainer?.let { container ->
                container.clearAnimation()
                container.visibility = View.VISIBLE
                container.alpha = 1.0f
                Log.d(TAG, "Recommendation container force-restored")
            }
            
            // Restore bottom action area
            bottomActionArea?.let { area ->
                area.clearAnimation()
                area.visibility = View.VISIBLE
                area.alpha = 1.0f
                Log.d(TAG, "Bottom action area force-restored")
            }
            
            // Ensure delete button is visible
            deleteTopButton?.visibility = View.VISIBLE
            Log.d(TAG, "Delete button force-restored in Voice mode")
            
            Log.d(TAG, "Voice mode UI state restored successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error force restoring Voice UI state", e)
        }
    }
    
    /**
     * Microphone drag setup (no-op in simplified version)
     */
    private fun setupMicrophoneDragFunctionality() {
    }
    
    /**
     * Update visual feedback for cancel zone (simplified version)
     */
    private fun updateCancelVisualFeedback(inCancelZone: Boolean) {
        // In the simplified version, we don't have visual feedback
    }
}

/**
 * Outline provider for realtime transcription button
 */
private class RealtimeButtonOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: android.graphics.Outline) {
        // Both oval dimensions come from the width, so the clip is a circle of that diameter
        // anchored at the top-left. On a taller button the area below it is clipped away.
        val size = view.width
        outline.setOval(0, 0, size, size)
    }
}
