package com.telmelio.ai.domain.keyboard.service.keyboard

import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import coil.ImageLoader
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.service.KeyboardClipboardComponent
import com.telmelio.ai.domain.keyboard.service.RecommendationCommand
import com.telmelio.ai.domain.keyboard.state.KeyboardStateAdapter
import com.telmelio.ai.domain.keyboard.state.KeyboardStateManager
import com.telmelio.ai.utils.ClipboardUtil
import com.telmelio.ai.utils.LoadingDotsAnimator

class PinVoiceKeyboard {

    companion object {
        private const val TAG = "PinVoiceKeyboard"

    }

    // Current keyboard mode
    var currentMode = KeyboardMode.VOICE
        private set

    private val stateAdapter = KeyboardStateAdapter.getInstance()

    private val loadingDotsAnimator = LoadingDotsAnimator()

    // Current recommendations for mode switching
    var currentRecommendations: List<RecommendationCommand>? = null
        private set

    // UI components
    private var keyboardView: View? = null

    private var cartoonLogo: android.widget.ImageView? = null
    // Image loader
    private var imageLoader: ImageLoader? = null

    // Clipboard
    private var keyboardClipboardComponent: KeyboardClipboardComponent? = null
    private var clipboardListener: ClipboardUtil.ClipboardChangeListener? = null

    // Haptics
    private var vibrator: Vibrator? = null

    // UI component references - Voice mode
    private var micButton: ImageButton? = null
    private var statusText: TextView? = null
    private var cancelHintText: TextView? = null
    private var progressBar: ProgressBar? = null

    // UI component references - Command mode
    private var aiCommandText: TextView? = null                     // Command mode: AI Command Text
    private var btnVallanixSettings: ImageButton? = null               // Command mode: VallaNix Settings
    private var topHeaderContainer: LinearLayout? = null                // Command mode: Top Header Container
    private var topButtonsContainer: LinearLayout? = null           // Command mode: Top Buttons Container

    // UI component references - Default recommendations
    private var defaultRecommendationContainer: LinearLayout? = null   // Default recommendations container
    private var recommendationRow1: HorizontalScrollView? = null   // Row 1: HorizontalScrollView
    private var recommendationRow1Container: LinearLayout? = null // Row 1: Inner LinearLayout
    private var recommendationRow2: HorizontalScrollView? = null   // Row 2: HorizontalScrollView
    private var recommendationRow2Container: LinearLayout? = null // Row 2: Inner LinearLayout

    // UI component references - Bottom action area
    private var bottomActionArea: FrameLayout? = null                // Command mode: Bottom Action Area
    private var enterTopButton: Button? = null                     // Command mode: Enter Top Button
    private var undoButton: ImageButton? = null                  // Command mode: Undo Button
    private var redoButton: ImageButton? = null                     // Command mode: Redo Button
    private var deleteTopButton: ImageButton? = null                // Command mode: Delete Top Button
    private var messageCard: LinearLayout? = null                   // Command mode: Message Card
    private var cartoonLogoCommand: ImageView? = null                    // Command mode: Cartoon Logo
    private var messageText: TextView? = null                       // Command mode: Message Text
    private var centerContentArea: FrameLayout? = null              // Command mode: Center Content Area
    private var statusTextCommand: TextView? = null                  // Command mode: Status Text
    private var listeningAnimation: com.airbnb.lottie.LottieAnimationView? = null       // Command mode: Listening Animation
    private var transcriptionScroll: ScrollView? = null             // Command mode: Transcription Scroll
    private var transcriptionContainer: LinearLayout? = null        // Command mode: Transcription Container
    private var transcriptionText: TextView? = null                 // Command mode: Transcription Text
    private var historicalTranscriptionText: TextView? = null       // Command mode: Historical Transcription Text
    private var transcriptionAnimation: com.airbnb.lottie.LottieAnimationView? = null   // Command mode: Transcription Animation
    private var buttonsCenterAnimation: com.airbnb.lottie.LottieAnimationView? = null   // Command mode: Buttons Center Animation
    private var actionButtons: LinearLayout? = null                 // Command mode: Action Buttons
    private var btnCancel: FrameLayout? = null                     // Command mode: Cancel Button
    private var btnConfirm: FrameLayout? = null                    // Command mode: Confirm Button
    private var realtimeVoiceButton: ImageButton? = null           // Command mode: Realtime Voice Button (in FrameLayout)

    // UI component references - QWERTY Layout
    private var qwertyContainer: View? = null                          // QWERTY mode: QWERTY Container
    private var voiceContainer: View? = null                           // QWERTY mode: Voice Container
    private var deleteButton: ImageButton? = null
    private var spaceButton: Button? = null
    private var enterButton: Button? = null
    private var switchImeButton: ImageButton? = null
    private var settingsButton: ImageButton? = null
    private var hiddenControls: View? = null

    // Transcription state
    private var isInTranscriptionState = false
    private var fullText = ""
    private var lastTranscriptionText = ""

    var onDeleteText: ((() -> Unit)?) = null
    var onClearAllText: ((() -> Unit)?) = null

    // Long press delete functionality
    private var deleteRunnable: Runnable? = null

    private var isDeleteKeyPressed = false
    private var deleteStartTime = 0L
    private var deleteCount = 0
    private var currentDeleteInterval = 100L // Start with 100ms interval
    private var isLongPressDeleting = false
    private var totalDeleteTime = 0L

    /**
     * Setup single delete key functionality with long press delete support
     */
    private fun setupDeleteKey(deleteButton: ImageButton) {
        // Returning true for DOWN claims the gesture, so the later UP or CANCEL of the same touch
        // reaches this listener; other actions return false.
        deleteButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A DOWN that arrives while the flag is still set is ignored. No second
                    // immediate delete or second repeat loop starts until an UP or CANCEL clears
                    // it.
                    if (!isDeleteKeyPressed) {
                        isDeleteKeyPressed = true
                        // Any running transcription is stopped before text is deleted.
                        stopAllTranscription()
                        performHapticFeedback() // 단일 키 진동 피드백

                        // Perform initial single delete
                        try {
                            // The first delete fires at once on touch. The repeat loop only starts
                            // after the hold delay, so a quick tap deletes exactly one unit.
                            onDeleteText?.invoke()
                        } catch (e: Exception) {
                            Log.w(TAG, "Error during single delete", e)
                        }

                        // Start long press detection
                        startLongPressDelete()
                    }
                    true
                }
                // Only this branch clears isDeleteKeyPressed. The 6-second clear and the error
                // path stop the loop but leave the flag set, so nothing repeats until the finger
                // lifts.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isDeleteKeyPressed) {
                        isDeleteKeyPressed = false
                        stopLongPressDelete()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Start long press delete functionality
     */
    private fun startLongPressDelete() {
        // Cancels any earlier runnable so two repeat loops can never post onto deleteHandler at
        // once.
        stopLongPressDelete() // Clean up any existing runnable

        // The timer starts at touch-down, not at the first repeat, so the 500 ms hold counts
        // toward both the speed steps and the 6-second clear.
        deleteStartTime = System.currentTimeMillis()
        // Starts at 1 to count the delete already done in ACTION_DOWN.
        deleteCount = 1 // Already performed one deletion
        currentDeleteInterval = 100L // Initial speed
        isLongPressDeleting = false

        deleteRunnable = object : Runnable {
            override fun run() {
                // Guards against a run that was already due when the key was released.
                if (!isDeleteKeyPressed) return

                if (!isLongPressDeleting) {
                    isLongPressDeleting = true
                    Log.d(TAG, "Long press delete started")
                }

                val currentTime = System.currentTimeMillis()
                totalDeleteTime = currentTime - deleteStartTime

                // Check for buffer clear (6 seconds total)
                if (totalDeleteTime >= 6000L) {
                    Log.d(TAG, "Long press delete: clearing all text after ${totalDeleteTime}ms")
                    // Replaces the remaining repeats with one clear-all call, then ends the loop.
                    // No further per-unit deletes follow.
                    clearAllText()
                    stopLongPressDelete()
                    return
                }

                try {
                    onDeleteText?.invoke()
                    deleteCount++
                } catch (e: Exception) {
                    Log.w(TAG, "Error during continuous delete", e)
                    // A failing delete callback ends the loop instead of retrying every few
                    // milliseconds.
                    stopLongPressDelete()
                    return
                }

                // Adjust speed based on elapsed time
                currentDeleteInterval = when {
                    totalDeleteTime >= 2200L -> 15L // Max speed: 0.015s after 2.2s total
                    totalDeleteTime >= 1200L -> 40L // Accelerating: 0.04s after 1.2s
                    else -> 100L // Initial: 0.1s intervals
                }

                // Continue if still pressed
                if (isDeleteKeyPressed) {
                    deleteHandler.postDelayed(this, currentDeleteInterval)
                }
            }
        }

        // Start after initial delay (0.5s hold)
        deleteHandler.postDelayed(deleteRunnable!!, 500L)
    }

    /**
     * Stop long press delete functionality
     */
    private fun stopLongPressDelete() {
        // Removes the pending post and drops the runnable, so a later start builds a new one.
        // Calling this when nothing is running is harmless.
        deleteRunnable?.let {
            deleteHandler.removeCallbacks(it)
            deleteRunnable = null
        }

        if (isLongPressDeleting) {
            Log.d(TAG, "Long press delete stopped: deleted $deleteCount characters in ${totalDeleteTime}ms")
        }

        // Reset state
        isLongPressDeleting = false
        deleteCount = 0
        totalDeleteTime = 0L
    }

    /**
     * Clear all text (6-second long press)
     */
    private fun clearAllText() {
        Log.d(TAG, "Clearing all text after long press threshold")

        // Add haptic feedback for buffer clear
        try {
            // A 300 ms pulse marks the clear-all so it feels different from the per-key feedback.
            // VibrationEffect needs API 26 or higher.
            vibrator?.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // A vibration failure is only logged, so the text is still cleared below.
            Log.w(TAG, "Could not provide haptic feedback", e)
        }

        // Clear all text using service
        onClearAllText?.invoke()
    }

    /**
     * Clean up resources and stop any ongoing operations
     */
    fun cleanup() {
        // All steps share one try. An exception in one step skips the steps after it and is only
        // logged.
        try {
            // Stop all handlers and callbacks
            mainHandler.removeCallbacksAndMessages(null)

            // Stop long press delete
            stopLongPressDelete()
            // Cleared so a release lost during teardown cannot block the next ACTION_DOWN.
            isDeleteKeyPressed = false

            // Cleanup keyboard clipboard component
            keyboardClipboardComponent?.cleanup()
            keyboardClipboardComponent = null

            // Cleanup clipboard utilities
            clipboardListener?.let {
                // The listener is unregistered before ClipboardUtil.cleanup runs.
                ClipboardUtil.removeClipboardListener(it)
            }
            clipboardListener = null
            ClipboardUtil.cleanup()

            // Cleanup image loader
            imageLoader?.shutdown()
            imageLoader = null

            // Stop loading dots animation
            loadingDotsAnimator.stopAnimation()

            Log.d(TAG, "Resources cleaned up successfully")

        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
        }
    }

    /**
     * Hide all main components to show loading state
     */
    private fun hideAllMainComponents() {
        // Views are looked up by id from keyboardView rather than through the cached fields, which
        // clearUIComponentReferences may have nulled. A null keyboardView makes this a no-op.
        keyboardView?.apply {
            findViewById<LinearLayout?>(R.id.top_header_container)?.visibility = View.GONE
            findViewById<FrameLayout?>(R.id.bottom_action_area)?.visibility = View.GONE
            findViewById<LinearLayout?>(R.id.default_recommendation_container)?.visibility = View.GONE
            findViewById<LinearLayout?>(R.id.message_card)?.visibility = View.GONE
            findViewById<FrameLayout?>(R.id.center_content_area)?.visibility = View.GONE
            findViewById<LinearLayout?>(R.id.action_buttons)?.visibility = View.GONE
        }
    }

    /**
     * Show all main components after loading is complete
     */
    private fun showAllMainComponents() {
        keyboardView?.apply {
            findViewById<LinearLayout?>(R.id.top_header_container)?.visibility = View.VISIBLE
            findViewById<FrameLayout?>(R.id.bottom_action_area)?.visibility = View.VISIBLE
            findViewById<LinearLayout?>(R.id.default_recommendation_container)?.visibility = View.VISIBLE

            // Show command mode components if in command mode
            if (currentMode == KeyboardMode.COMMAND) {
                findViewById<LinearLayout?>(R.id.message_card)?.visibility = View.VISIBLE
                findViewById<FrameLayout?>(R.id.center_content_area)?.visibility = View.VISIBLE
                findViewById<LinearLayout?>(R.id.action_buttons)?.visibility = View.VISIBLE
            }


        }
    }

    /**
     * Called when a rewrite has finished; returns command mode to voice mode
     */
    fun completeRewrite() {
        Log.d(TAG, "Rewrite completed")
        hideProcessingScreen()
        if (currentMode == KeyboardMode.COMMAND) {
            Log.d(TAG, "Command mode refine completed, switching back to voice mode")
            // switchToVoiceMode runs first; the restore below waits 500 ms so it applies on top of
            // the new voice layout.
            switchToVoiceMode()
            // Restore the voice UI once the mode switch has settled
            keyboardView?.postDelayed({
                Log.d(TAG, "Force restoring Voice UI state after Command completion")
                forceRestoreVoiceUIState()
            }, 500L)
        } else {
            setState(KeyboardState.IDLE)
        }
    }

    /**
     * Called when a rewrite has failed
     */
    fun showRewriteError(message: String) {
        Log.e(TAG, "Rewrite error: $message")
        hideProcessingScreen()
        if (currentMode == KeyboardMode.COMMAND) {
            Log.d(TAG, "Command mode refine failed, switching back to voice mode")
            switchToVoiceMode()
        } else {
            setState(KeyboardState.IDLE)
            // The error prompt is shown only outside command mode and hides itself after 2000 ms.
            updateDynamicPromptWithAutoHide("\u274c Refine failed", true, 2000L)
        }
    }

    /**
     * Restore cached recommendations (voice mode only)
     */
    fun restoreRecommendations(recommendations: List<RecommendationCommand>) {
        // An empty list, or any mode other than voice, is ignored and leaves
        // currentRecommendations unchanged.
        if (recommendations.isNotEmpty() && currentMode == KeyboardMode.VOICE) {
            Log.d(TAG, "Restoring ${recommendations.size} cached recommendations")
            currentRecommendations = recommendations
            renderRecommendationButtons(recommendations)
        }
    }

    /**
     * Switch keyboard mode and sync it with the state manager
     */
    fun switchMode(newMode: KeyboardMode) {
        Log.d(TAG, "Switching keyboard mode from $currentMode to $newMode")
        val previousMode = currentMode
        // The local mode changes before the state manager is synced and stays newMode even if both
        // sync attempts below fail.
        currentMode = newMode
        // The delete repeat loop is stopped before the view references it may use are dropped.
        stopLongPressDelete()
        clearUIComponentReferences()
        if (!stateAdapter.changeMode(newMode)) {
            Log.w(TAG, "Failed to sync mode with state manager: $newMode, trying force mode change")
            try {
                val stateManager = KeyboardStateManager.getInstance()
                // As a when expression over KeyboardMode this must be exhaustive, so a new mode
                // needs a branch here.
                val stateManagerMode = when (newMode) {
                    KeyboardMode.VOICE -> KeyboardStateManager.KeyboardMode.VOICE
                    KeyboardMode.COMMAND -> KeyboardStateManager.KeyboardMode.COMMAND
                    KeyboardMode.QWERTY -> KeyboardStateManager.KeyboardMode.QWERTY
                    KeyboardMode.NUMBERS -> KeyboardStateManager.KeyboardMode.NUMBERS
                    KeyboardMode.SYMBOLS -> KeyboardStateManager.KeyboardMode.SYMBOLS
                }
                // The second argument asks the state manager to force the change after the adapter
                // refused it.
                if (stateManager.changeMode(stateManagerMode, true)) {
                    Log.d(TAG, "Force mode change successful")
                } else {
                    Log.w(TAG, "Even force mode change failed")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception during force mode change", e)
            }
        }
        Log.d(TAG, "Mode switch complete: $previousMode -> $newMode (StateManager: ${stateAdapter.getDebugInfo()})")
    }

    /**
     * Drop all view references so the next mode binds fresh views
     */
    private fun clearUIComponentReferences() {
        Log.d(TAG, "Clearing UI component references for mode switch")
        // Pending mainHandler work is cancelled before the fields it may touch are nulled.
        mainHandler.removeCallbacksAndMessages(null)
        micButton = null
        statusText = null
        cancelHintText = null
        progressBar = null
        cartoonLogo = null
        aiCommandText = null
        btnVallanixSettings = null
        topHeaderContainer = null
        topButtonsContainer = null
        defaultRecommendationContainer = null
        recommendationRow1 = null
        recommendationRow1Container = null
        recommendationRow2 = null
        recommendationRow2Container = null
        bottomActionArea = null
        undoButton = null
        redoButton = null
        deleteTopButton = null
        enterTopButton = null
        messageCard = null
        cartoonLogoCommand = null
        messageText = null
        centerContentArea = null
        listeningAnimation = null
        transcriptionScroll = null
        transcriptionContainer = null
        transcriptionText = null
        historicalTranscriptionText = null
        transcriptionAnimation = null
        buttonsCenterAnimation = null
        statusTextCommand = null
        actionButtons = null
        btnCancel = null
        btnConfirm = null
        realtimeVoiceButton = null
        qwertyContainer = null
        voiceContainer = null
        deleteButton = null
        spaceButton = null
        enterButton = null
        switchImeButton = null
        settingsButton = null
        hiddenControls = null
        Log.d(TAG, "All UI component references cleared (including Voice-specific components)")
    }

    /**
     * Show connecting state (dots animation) when AI service is connecting
     */
    private fun showConnectingState() {
        try {
            Log.d(TAG, "Switching to connecting state")
            // This clears the buffered transcription (lastTranscriptionText, fullText and both
            // text views) so a new session starts empty.
            isInTranscriptionState = false

            // Clear all transcription text
            lastTranscriptionText = ""
            transcriptionText?.text = ""
            historicalTranscriptionText?.text = ""
            historicalTranscriptionText?.visibility = View.GONE
            fullText = ""

            // Show listening animation
            listeningAnimation?.visibility = View.VISIBLE

            // Hide transcription scroll
            transcriptionScroll?.visibility = View.GONE

            // Hide transcription animation
            transcriptionAnimation?.visibility = View.GONE

            // Hide buttons center animation
            buttonsCenterAnimation?.visibility = View.GONE

            // Show message card with connecting text
            messageCard?.visibility = View.VISIBLE
            statusTextCommand?.text = "Connecting..."
            // The !! is reached only when statusTextCommand is non-null, because ?. skips
            // evaluating the arguments when the receiver is null.
            statusTextCommand?.setTextColor(androidx.core.content.ContextCompat.getColor(statusTextCommand!!.context, android.R.color.darker_gray))
            messageText?.text = "Say a command, AI will do it for you."
        } catch (e: Exception) {
            // Any exception stops the remaining view updates in this method; the views keep
            // whatever state they reached.
            Log.e(TAG, "Error showing connecting state", e)
        }
    }

    /**
     * Show transcription state when audio is being sent
     */
    private fun showTranscriptionState() {
        try {
            Log.d(TAG, "Switching to transcription state")

            // Hide listening animation
            listeningAnimation?.visibility = View.GONE

            // Show transcription scroll and container
            transcriptionScroll?.visibility = View.VISIBLE

            // Hide transcription animation, show buttons center animation
            transcriptionAnimation?.visibility = View.GONE
            // Only one of the two animations is visible in this state. The transcription animation
            // is hidden and the center animation shown.
            buttonsCenterAnimation?.visibility = View.VISIBLE

            // Clear status text
            statusTextCommand?.text = ""

            // hide message card
            messageCard?.visibility = View.GONE
        } catch (e: Exception) {
            Log.e(TAG, "Error showing transcription state", e)
        }
    }



}
