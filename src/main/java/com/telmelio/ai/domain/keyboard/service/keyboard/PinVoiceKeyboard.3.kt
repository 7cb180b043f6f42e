package com.telmelio.ai.domain.keyboard.service.keyboard

import android.os.CountDownTimer
import android.util.Log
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

import com.airbnb.lottie.LottieAnimationView
import com.telmelio.ai.R
import com.telmelio.ai.utils.ClipboardUtil

/**
 * Pin Voice Keyboard System
 * Handles keyboard interface with voice and QWERTY modes
 */
class PinVoiceKeyboard {

    /* ---------------------------------------------------------------------
     * Callbacks -----------------------------------------------------------
     * --------------------------------------------------------------------*/
    var onStartRecording: (() -> Unit)? = null
    var onStartTranscription: (() -> Unit)? = null
    var onCancelRecording: (() -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null // Open settings

    /* ---------------------------------------------------------------------
     * Core UI nodes -------------------------------------------------------
     * --------------------------------------------------------------------*/
    private var keyboardView: View? = null
    private var micButton: ImageButton? = null
    private var statusText: TextView? = null
    private var progressBar: ProgressBar? = null
    
    // Clipboard monitoring
    private var clipboardListener: ClipboardUtil.ClipboardChangeListener? = null
    private var cancelHintText: TextView? = null

    // Mode-specific containers
    private var transcriptionContainer: LinearLayout? = null
    private var transcriptionAnimation: LottieAnimationView? = null
    private var buttonsCenterAnimation: LottieAnimationView? = null
    private var transcriptionScroll: ScrollView? = null
    private var transcriptionText: TextView? = null
    private var historicalTranscriptionText: TextView? = null

    private var hiddenControls: View? = null
    private var topHeaderContainer: LinearLayout? = null
    private var topButtonsContainer: LinearLayout? = null
    private var defaultRecommendationContainer: LinearLayout? = null // Default recommendation suggestions
    
    // Recommendation rows
    private var recommendationRow1: HorizontalScrollView? = null
    private var recommendationRow1Container: LinearLayout? = null
    private var recommendationRow2: HorizontalScrollView? = null
    private var recommendationRow2Container: LinearLayout? = null
    
    // Bottom action area for PIN AI settings and prompt
    private var bottomActionArea: FrameLayout? = null
    private var cartoonLogo: ImageView? = null
    private var cartoonLogoCommand: ImageView? = null
    private var aiCommandText: TextView? = null
    private var btnVallanixSettings: ImageButton? = null
    
    // Command mode UI elements
    private var messageCard: LinearLayout? = null
    private var messageText: TextView? = null
    private var listeningAnimation: LottieAnimationView? = null
    private var statusTextCommand: TextView? = null
    private var actionButtons: LinearLayout? = null
    private var btnCancel: FrameLayout? = null
    private var btnConfirm: FrameLayout? = null
    
    // Command mode layout containers
    private var centerContentArea: FrameLayout? = null

    // Buttons -------------------------------------------------------------
    private var deleteButton: ImageButton? = null
    private var deleteTopButton: ImageButton? = null
    private var undoButton: ImageButton? = null
    private var spaceButton: Button? = null
    private var enterButton: Button? = null
    private var switchImeButton: ImageButton? = null
    private var redoButton: ImageButton? = null
    
    private var enterTopButton: Button? = null
    private var settingsButton: ImageButton? = null

    /* ---------------------------------------------------------------------
     * State ---------------------------------------------------------------
     * --------------------------------------------------------------------*/
    private var currentState = KeyboardState.IDLE
    private var currentMode = KeyboardMode.VOICE // Always start with VOICE mode as default
    
    // Auto-hide timer for dynamic prompt text
    private var textHideTimer: CountDownTimer? = null // Timer for auto-hiding text after inactivity

    // Used when a non-positive auto-hide duration is set
    private val DEFAULT_TEXT_AUTO_HIDE_DURATION: Long
    /**
     * setTextAutoHideDuration never stores a non-positive value here.
     */
    private var textAutoHideDuration: Long

    /**
     * Initialize voice mode components
     */
    private fun initializeVoiceComponents(view: View) {
        try {
            micButton = view.findViewById(R.id.btn_microphone)
            statusText = view.findViewById(R.id.txt_status)
            cancelHintText = view.findViewById(R.id.txt_cancel_hint)
            progressBar = view.findViewById(R.id.progress_bar)

            // Initialize BACKSPACE/SPACE/ENTER keys
            deleteButton = view.findViewById(R.id.btn_delete)
            spaceButton = view.findViewById(R.id.btn_space)
            enterButton = view.findViewById(R.id.btn_enter)
            switchImeButton = view.findViewById(R.id.btn_switch_ime)
            settingsButton = view.findViewById(R.id.btn_settings)

            hiddenControls = view.findViewById(R.id.hidden_controls)
            
            // Container references
            topHeaderContainer = view.findViewById(R.id.top_header_container)
            topButtonsContainer = view.findViewById(R.id.top_buttons_container)
            defaultRecommendationContainer = view.findViewById(R.id.default_recommendation_container)
            
            // Initialize recommendation rows
            recommendationRow1 = view.findViewById(R.id.recommendation_row_1)
            recommendationRow1Container = view.findViewById(R.id.recommendation_row_1_container)
            recommendationRow2 = view.findViewById(R.id.recommendation_row_2)
            recommendationRow2Container = view.findViewById(R.id.recommendation_row_2_container)
            
            // Initialize bottom action area for PIN AI settings
            bottomActionArea = view.findViewById(R.id.bottom_action_area)
            cartoonLogo = view.findViewById(R.id.cartoon_logo)
            aiCommandText = view.findViewById(R.id.ai_command_text)
            btnVallanixSettings = view.findViewById(R.id.btn_vallanix_settings)
            
            undoButton = view.findViewById(R.id.btn_undo)
            redoButton = view.findViewById(R.id.btn_redo)
            deleteTopButton = view.findViewById(R.id.btn_delete_top)
            enterTopButton = view.findViewById(R.id.btn_enter_top)
            
            // Initialize undo/redo button states
            updateUndoRedoButtonStates(false, false) // Both disabled initially
            
            // Make the top delete button visible
            deleteTopButton?.visibility = View.VISIBLE

            // Verify critical UI components aren't null
            if (micButton == null || statusText == null || progressBar == null) {
                Log.e("PinVoiceKeyboard", "Critical UI components are null - layout may be corrupted")
                // Returning here leaves the keyboard-mode and PIN AI settings buttons without
                // click listeners. It also skips drag and clipboard setup.
                return
            }

            // Keyboard mode button events ------------------------------------
            view.findViewById<ImageButton>(R.id.btn_keyboard_mode)?.setOnClickListener {
                Log.d("PinVoiceKeyboard", "Keyboard mode button clicked")
                stopAllTranscription() // Stop when manually switching modes
                switchToQwertyMode() // Switch to QWERTY mode
            }

            // PIN AI settings button events ---------------------------------------
            btnVallanixSettings?.setOnClickListener {
                Log.d("PinVoiceKeyboard", "PIN AI settings button clicked")
                stopAllTranscription() // Stop when manually opening settings
                onOpenSettings?.invoke() // Open settings callback
            }
            
            // Initialize drag functionality
            setupDragFunctionality(view)
            
            // Initialize clipboard monitoring in keyboard component
            initializeKeyboardClipboard(view)
        } catch (e: Exception) {
            Log.e("PinVoiceKeyboard", "Error initializing voice components", e)
            // The failure is reported in the prompt first, and the UI is restored afterwards.
            updateDynamicPrompt("\u274c UI initialization failed")
            forceRestoreVoiceUIState()
        }
    }

    /**
     * Initialize command mode components and auto-start recording
     */
    private fun initializeCommandComponents(view: View) {
        try {
            Log.d("PinVoiceKeyboard", "=== Initializing Command Mode Components ===")
            Log.d("PinVoiceKeyboard", "Current state: $currentState")
            Log.d("PinVoiceKeyboard", "Current mode: $currentMode")
            
            // Initialize Command mode UI elements
            messageCard = view.findViewById(R.id.message_card)
            // This uses the same id as cartoonLogo. It is looked up in the command-mode view
            // passed in here, which can hold a different ImageView.
            cartoonLogoCommand = view.findViewById(R.id.cartoon_logo)
            messageText = view.findViewById(R.id.message_text)
            centerContentArea = view.findViewById(R.id.center_content_area)
            listeningAnimation = view.findViewById(R.id.listening_animation)
            // Initialize transcription elements for Command mode
            transcriptionScroll = view.findViewById(R.id.transcription_scroll)
            transcriptionContainer = view.findViewById(R.id.transcription_container)
            transcriptionText = view.findViewById(R.id.transcription_text)
            historicalTranscriptionText = view.findViewById(R.id.historical_transcription_text)
            
            // Setup transcription animation
            transcriptionAnimation = view.findViewById(R.id.transcription_animation)
            
            // Initialize buttons animation
            buttonsCenterAnimation = view.findViewById(R.id.buttons_center_animation)
            statusTextCommand = view.findViewById(R.id.status_text)
            actionButtons = view.findViewById(R.id.action_buttons)
            btnCancel = view.findViewById(R.id.btn_cancel)
            btnConfirm = view.findViewById(R.id.btn_confirm)
            
            // Verify critical Command mode UI components aren't null
            if (centerContentArea == null || listeningAnimation == null ||
                actionButtons == null) {
                Log.e("PinVoiceKeyboard", "Critical Command Mode UI components are null")
                // Returning here attaches no cancel or confirm listeners and never starts
                // recording.
                return
            }
            
            // Setup Command mode button events
            btnCancel?.setOnClickListener {
                Log.d("PinVoiceKeyboard", "Command cancel button clicked")
                performHapticFeedback()
                onCancelRecording?.invoke()
                // Cancel always leaves command mode, after onCancelRecording has run.
                switchToVoiceMode() // Exit Command mode after canceling
            }
            
            btnConfirm?.setOnClickListener {
                Log.d("PinVoiceKeyboard", "=== Command Confirm Button Clicked ===")
                Log.d("PinVoiceKeyboard", "Current state: $currentState")
                Log.d("PinVoiceKeyboard", "Current mode: $currentMode")
                performHapticFeedback()
                
                // Confirm acts only while RECORDING. It moves the state to REFINING before
                // anything else, so a second tap during processing falls into the else branch and
                // is only logged, as long as setState updates currentState.
                if (currentState == KeyboardState.RECORDING) {
                    Log.d("PinVoiceKeyboard", "State check passed, showing processing screen immediately")
                    
                    // Immediately set Refining state and show processing screen
                    setState(KeyboardState.REFINING)
                    showProcessingScreen()
                    
                    Log.d("PinVoiceKeyboard", "Stopping real-time transcription and getting final text")
                    
                    // Get the current transcription text
                    val transcribedText = getCurrentCommandTranscriptionText()
                    Log.d("PinVoiceKeyboard", "Current transcription text: '$transcribedText'")
                    
                    // Notify the transcription callback
                    onStartTranscription?.invoke()
                    
                    // An empty transcription is never sent as a command. The keyboard resets and
                    // drops back to voice mode instead, leaving the processing screen behind.
                    if (transcribedText.isNotEmpty()) {
                        Log.d("PinVoiceKeyboard", "Processing command instruction: $transcribedText")
                        // The processing screen is already shown, now call the completion callback
                        onCommandTranscriptionComplete(transcribedText)
                    } else {
                        Log.w("PinVoiceKeyboard", "No transcription text available for command processing")
                        // Reset if no text available
                        reset()
                        switchToVoiceMode()
                    }
                } else {
                    Log.w("PinVoiceKeyboard", "Confirm button clicked but not in RECORDING state: $currentState")
                    Log.w("PinVoiceKeyboard", "Expected: ${KeyboardState.RECORDING}, Got: $currentState")
                }
                Log.d("PinVoiceKeyboard", "=== End Command Confirm Button Click ===")
            }
            
            // Command mode: Start with connecting state, then transition to recording
            showConnectingState()
            
            Log.d("PinVoiceKeyboard", "=== Command Mode Auto-Starting Recording ===")
            Log.d("PinVoiceKeyboard", "State before setting: $currentState")
            // The state becomes RECORDING before onStartRecording is invoked. From this point a
            // confirm tap is accepted, and the callback already sees RECORDING.
            setState(KeyboardState.RECORDING)
            Log.d("PinVoiceKeyboard", "State after setting: $currentState")
            Log.d("PinVoiceKeyboard", "Calling onStartRecording")
            onStartRecording?.invoke()
            Log.d("PinVoiceKeyboard", "onStartRecording called successfully")
            Log.d("PinVoiceKeyboard", "=== End Command Mode Auto-Start ===")
            
        } catch (e: Exception) {
            // Any failure is only logged, and recording may not have started.
            Log.e("PinVoiceKeyboard", "Error initializing command components", e)
        }
    }
    
    /**
     * Setup clipboard monitoring
     */
    private fun setupClipboardMonitoring() {
        try {
            // If keyboardView or its context is null, nothing is initialized and no listener is
            // registered, with no log entry.
            keyboardView?.context?.let { context ->
                // Initialize ClipboardUtil
                ClipboardUtil.initialize(context)
                
                // Listen for clipboard changes
                clipboardListener = object : ClipboardUtil.ClipboardChangeListener {
                    override fun onClipboardChanged(content: String) {
                        // Only the length is logged, not the clipboard text itself.
                        Log.d("PinVoiceKeyboard", "Clipboard changed (${content.length} chars)")
                    }
                    
                    override fun onClipboardError(error: String) {
                        Log.e("PinVoiceKeyboard", "Clipboard error: $error")
                    }
                }
                
                // clipboardListener was assigned just above, so the non-null assertion holds at
                // this point.
                ClipboardUtil.addClipboardListener(clipboardListener!!)
                Log.d("PinVoiceKeyboard", "Clipboard monitoring set up successfully")
            }
        } catch (e: Exception) {
            Log.e("PinVoiceKeyboard", "Error setting up clipboard monitoring", e)
        }
    }

    /**
     * Hide default recommendation container
     */
    private fun hideDefaultRecommendations() {
        try {
            // The container is faded out over 300 ms and set to GONE only when the animation ends.
            // Its alpha is left at 0.
            defaultRecommendationContainer?.let { container ->
        if (container.visibility == View.VISIBLE) {
                    container.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            container.visibility = View.GONE
                        }
                        .start()
                }
            }
            // This is logged even when the container was already hidden or null.
            Log.d("PinVoiceKeyboard", "Default recommendations hidden")
        } catch (e: Exception) {
            Log.e("PinVoiceKeyboard", "Error hiding default recommendations", e)
        }
    }

    /**
     * Show default recommendation container
     */
    private fun showDefaultRecommendations() {
        try {
            defaultRecommendationContainer?.let { container ->
        if (container.visibility != View.VISIBLE) {
                    container.visibility = View.VISIBLE
                    // Alpha is reset to 0 so the fade always starts from transparent, since hiding
                    // leaves it at 0 anyway.
                    container.alpha = 0f
                    container.animate()
                        .alpha(1f)
                        .setDuration(300)
            .start()
    }
}
            Log.d("PinVoiceKeyboard", "Default recommendations shown")
        } catch (e: Exception) {
            Log.e("PinVoiceKeyboard", "Error showing default recommendations", e)
        }
    }

    /**
     * Update dynamic prompt text
     */
    private fun updateDynamicPrompt(text: String) {
        try {
            // This sets the text with no timer and leaves any pending auto-hide timer running.
            // That timer can still clear this text when it fires.
            aiCommandText?.text = text
            Log.d("PinVoiceKeyboard", "Dynamic prompt updated: $text")
        } catch (e: Exception) {
            Log.e("PinVoiceKeyboard", "Error updating dynamic prompt", e)
        }
    }

    /**
     * Update dynamic prompt text with timer-based auto-hide
     */
    private fun updateDynamicPromptWithAutoHide(
        text: String,
        autoHide: Boolean = true,
        duration: Long = textAutoHideDuration
    ) {
        try {
            // Posting keeps the view changes and the CountDownTimer on mainHandler's thread. A
            // CountDownTimer delivers its callbacks on the looper of the thread that creates it.
            mainHandler.post {
                try {
                    // Cancel any existing text hide timer
                    textHideTimer?.cancel()
                    textHideTimer = null
                    
                    // Set the text immediately
                    aiCommandText?.text = text
                    aiCommandText?.visibility = View.VISIBLE
                    
                    Log.d("PinVoiceKeyboard", "Dynamic prompt updated with auto-hide: $text (autoHide: $autoHide, duration: ${duration}ms)")
                    
                    // Start auto-hide timer if enabled
                    if (autoHide && duration > 0) {
                        // Interval and duration are equal, so onTick does no work and the timer
                        // only matters for its single onFinish. For example, with 3000 ms the
                        // prompt is cleared about 3 seconds after this call.
                        textHideTimer = object : CountDownTimer(duration, duration) {
                            override fun onTick(millisUntilFinished: Long) {
                            }

                            override fun onFinish() {
                                // Only the text is cleared. Visibility stays VISIBLE, so the
                                // prompt area keeps its space.
                                aiCommandText?.text = ""
                                textHideTimer = null
                            }
                        }.start()
                    }
                    
                } catch (e: Exception) {
                    Log.e("PinVoiceKeyboard", "Error updating dynamic prompt with auto-hide", e)
                }
            }
        } catch (e: Exception) {
            Log.e("PinVoiceKeyboard", "Error posting UI update to main thread", e)
        }
    }

    /**
     * Set text auto-hide duration
     */
    fun setTextAutoHideDuration(duration: Long) {
        // Zero and negative values fall back to the default. For example, 0 or -5 gives
        // DEFAULT_TEXT_AUTO_HIDE_DURATION, while 2000 stays 2000. A timer that is already running
        // keeps the duration it started with.
        textAutoHideDuration = if (duration > 0) duration else DEFAULT_TEXT_AUTO_HIDE_DURATION
        Log.d("PinVoiceKeyboard", "Text auto-hide duration set to: ${textAutoHideDuration}ms")
    }
    
    /**
     * Cancel text hide timer
     */
    private fun cancelTextHideTimer() {
        // This only stops the countdown. The prompt keeps whatever text it currently shows.
        textHideTimer?.cancel()
        textHideTimer = null
        Log.d("PinVoiceKeyboard", "Text hide timer cancelled")
    }

}
