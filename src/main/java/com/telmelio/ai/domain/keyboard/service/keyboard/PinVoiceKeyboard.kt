package com.telmelio.ai.domain.keyboard.service.keyboard

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import coil.ImageLoader
import coil.request.ImageRequest
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.service.KeyboardClipboardComponent
import com.telmelio.ai.domain.keyboard.service.RecommendationCommand
import com.telmelio.ai.domain.keyboard.service.RecommendationService
import com.telmelio.ai.domain.keyboard.speech.ByteDanceRealtimeTranscriber
import com.telmelio.ai.domain.keyboard.speech.TranscriberManager
import com.telmelio.ai.domain.keyboard.state.KeyboardStateAdapter
import com.telmelio.ai.domain.keyboard.state.KeyboardStateManager
import com.telmelio.ai.utils.ClipboardUtil
import com.telmelio.ai.utils.LoadingDotsAnimator
import com.telmelio.ai.utils.MMKVManager
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts one of five keyboard layouts, chosen by currentMode when setup() runs. The callbacks
 * passed to setup() are stored here and are null until it is called.
 */
class PinVoiceKeyboard {

    // Keyboard state
    private var currentState = KeyboardState.IDLE
    /**
     * Read by setup() to pick the layout. Changing it has no visible effect until setup() inflates
     * a new view.
     */
    var currentMode = KeyboardMode.VOICE
        private set
    private val stateAdapter = KeyboardStateAdapter.getInstance()

    private val loadingDotsAnimator = LoadingDotsAnimator()

    // Undo/Redo buttons
    private var undoButton: ImageButton? = null
    private var redoButton: ImageButton? = null

    // Clipboard component
    private var keyboardClipboardComponent: KeyboardClipboardComponent? = null
    private var clipboardListener: ClipboardUtil.ClipboardChangeListener? = null

    // Recommendation service
    private var recommendationService: RecommendationService? = null
    private var defaultRecommendationContainer: LinearLayout? = null
    private var recommendationRow1: HorizontalScrollView? = null
    private var recommendationRow2: HorizontalScrollView? = null
    private var recommendationRow1Container: LinearLayout? = null
    private var recommendationRow2Container: LinearLayout? = null
    var currentRecommendations: List<RecommendationCommand> = emptyList()
        private set

    // Main view
    private var keyboardView: View? = null

    // UI Components - Will be set based on current keyboard mode
    private var statusText: TextView? = null
    private var cancelHintText: TextView? = null
    private var enterButton: Button? = null
    private var micButton: ImageButton? = null
    private var realtimeVoiceButton: ImageButton? = null
    private var deleteButton: ImageButton? = null
    private var spaceButton: Button? = null
    private var deleteTopButton: ImageButton? = null
    private var enterTopButton: Button? = null
    private var switchImeButton: ImageButton? = null
    private var settingsButton: ImageButton? = null
    private var btnVallanixSettings: ImageButton? = null

    // Command mode specific components
    private var aiCommandText: TextView? = null
    private var messageCard: LinearLayout? = null
    private var messageText: TextView? = null

    private var transcriptionText: TextView? = null
    private var statusTextCommand: TextView? = null
    private var qwertyReturnButton: Button? = null
    private var numbersReturnButton: Button? = null
    private var symbolsReturnButton: Button? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun getMainHandler() = mainHandler

    // Layout references for better manipulation
    private var topHeaderContainer: LinearLayout? = null
    private var topButtonsContainer: LinearLayout? = null
    private var centerContentArea: FrameLayout? = null
    private var bottomActionArea: FrameLayout? = null
    private var actionButtons: LinearLayout? = null
    private var btnCancel: FrameLayout? = null
    private var btnConfirm: FrameLayout? = null

    // Transcription UI references
    private var transcriptionContainer: LinearLayout? = null
    private var transcriptionScroll: ScrollView? = null

    private var progressBar: ProgressBar? = null
    private var voiceContainer: View? = null
    private var qwertyContainer: View? = null
    private var hiddenControls: View? = null
    private var listeningAnimation: LottieAnimationView? = null
    private var buttonsCenterAnimation: LottieAnimationView? = null
    private var historicalTranscriptionText: TextView? = null
    private var cartoonLogo: ImageView? = null
    private var transcriptionAnimation: LottieAnimationView? = null
    private var imageLoader: ImageLoader? = null // Coil image loader

    // Command mode cartoon logo reference
    private var cartoonLogoCommand: ImageView? = null

    // Voice keyboard long-press speed-up state
    private var deleteStartTime: Long = 0L
    private var deleteCount: Int = 0
    /**
     * Starts equal to INITIAL_DELETE_INTERVAL. Keep the two values in step.
     */
    private var currentDeleteInterval: Long = 100L
    private var deleteRunnable: Runnable? = null

    private var onStartRecording: (() -> Unit)? = null
    private var onCancelRecording: (() -> Unit)? = null
    private var onStartTranscription: (() -> Unit)? = null
    private var onCancelTranscription: (() -> Unit)? = null
    private var onDeleteText: (() -> Unit)? = null
    private var onClearAllText: (() -> Unit)? = null // clear entire input field
    private var onEnter: (() -> Unit)? = null
    private var onSpaceBar: (() -> Unit)? = null
    private var onSwitchIme: (() -> Unit)? = null
    private var onOpenSettings: (() -> Unit)? = null
    private var onStartRewrite: ((String?, String) -> Unit)? = null
    private var onCharacterInput: ((String) -> Unit)? = null
    private var onSwitchKeyboardMode: ((KeyboardMode) -> Unit)? = null
    private var onInsertText: ((String) -> Unit)? = null
    private var onGetInputContext: (() -> InputContextInfo)? = null
    private var onRecommendationsUpdated: ((List<RecommendationCommand>) -> Unit)? = null
    private var onModeChanged: ((KeyboardMode) -> Unit)? = null
    private var onRealtimeTranscriptionToggle: ((Boolean) -> Unit)? = null
    private var onUndo: (() -> Unit)? = null
    private var onRedo: (() -> Unit)? = null
    private var onCheckInputFieldEmpty: (() -> Boolean)? = null

    private var dragStartX: Float = 0f
    private var dragStartY: Float = 0f
    private var micButtonOriginalX: Float = 0f
    private var micButtonOriginalY: Float = 0f
    private var isDragging: Boolean = false
    private var isInCancelZone: Boolean = false
    private var isInSwitchKeyboardZone: Boolean = false
    private var isProcessingRecordingAction: Boolean = false
    private var lastRecordingActionTime: Long = 0L

    // Guard to skip a duplicate reset right after setup()
    private var lastSetupCompleteTime: Long = 0L
    /**
     * Measured in milliseconds from lastSetupCompleteTime.
     */
    private val SETUP_RESET_SKIP_WINDOW_MS = 500L
    /**
     * Both delays are in milliseconds.
     */
    private val DOUBLE_CLICK_TIME_DELTA = 300L
    private val RECORDING_DEBOUNCE_DELAY = 300L // 300ms debounce delay

    // When voice mode was last shown
    private var lastVoiceModeShownTime: Long = 0L

    private var lastEnterKeyUpdateTime: Long = 0L

    private var pendingEnterKeyRunnable: Runnable? = null
    private var lastEnterKeyLabel: String? = null

    private var lastShiftClickTime: Long = 0L // For Double Tap on Shift Key

    /**
     * Distances are in dp, not raw pixels.
     */
    private val CANCEL_THRESHOLD_RIGHT_DP = 250f
    private val SWITCH_KEYBOARD_THRESHOLD_DOWN_DP = 20f

    // Transcription UI management
    private var textHideTimer: CountDownTimer? = null
    private val DEFAULT_TEXT_AUTO_HIDE_DURATION = 2000L // Default 2 seconds
    /**
     * Starts at the 2 s default and can be changed at runtime.
     */
    private var textAutoHideDuration = DEFAULT_TEXT_AUTO_HIDE_DURATION
    private var fullText = ""
    private var lastTranscriptionText = "" // Track last transcription text

    // State for managing long-press backspace
    private var isDeleteKeyPressed = false
    private var pendingVoiceModeShownRunnable: Runnable? = null
    /**
     * Tied to the main looper, so posted delete steps run on the UI thread whichever thread
     * creates it. Created lazily on first use.
     */
    private val deleteHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var isLongPressDeleting = false
    private var totalDeleteTime: Long = 0L // Track total time spent deleting

    private var vibrator: Vibrator? = null

    private var isRealtimeTranscribing: Boolean = false
    private var isInTranscriptionState: Boolean = false

    // Track shift state for QWERTY keyboard
    private var isShiftEnabled = false
    private var isShiftLocked = false

    /**
     * Set up the PinVoice keyboard with all listeners
     */
    fun setup(
            layoutInflater: LayoutInflater,
            shouldOfferImeSwitch: Boolean,
            context: Context,
            onStartRecording: () -> Unit,
            onCancelRecording: () -> Unit,
            onStartTranscription: () -> Unit,
            onCancelTranscription: () -> Unit,
            onDeleteText: () -> Unit,
            onClearAllText: () -> Unit,
            onEnter: () -> Unit,
            onSpaceBar: () -> Unit,
            onSwitchIme: () -> Unit,
            onOpenSettings: () -> Unit,
            onStartRewrite: (String?, String) -> Unit,
            onCharacterInput: (String) -> Unit = {},
            onSwitchKeyboardMode: (KeyboardMode) -> Unit = {},
            onInsertText: (String) -> Unit = {},
            onGetInputContext: (() -> InputContextInfo)? = null,
            onRecommendationsUpdated: ((List<RecommendationCommand>) -> Unit)? = null,
            onModeChanged: ((KeyboardMode) -> Unit)? = null,
            onRealtimeTranscriptionToggle: ((Boolean) -> Unit)? = null,
            onUndo: (() -> Unit)? = null,
            onRedo: (() -> Unit)? = null,
            onCheckInputFieldEmpty: (() -> Boolean)? = null
    ): View {
        Log.d("PinVoiceKeyboard", "Setting up keyboard")

        // Store all the listeners
        this.onStartRecording = onStartRecording
        this.onCancelRecording = onCancelRecording
        this.onStartTranscription = onStartTranscription
        this.onCancelTranscription = onCancelTranscription
        this.onDeleteText = onDeleteText
        this.onClearAllText = onClearAllText
        this.onEnter = onEnter
        this.onSpaceBar = onSpaceBar
        this.onSwitchIme = onSwitchIme
        this.onOpenSettings = onOpenSettings
        this.onStartRewrite = onStartRewrite
        this.onCharacterInput = onCharacterInput
        this.onSwitchKeyboardMode = onSwitchKeyboardMode
        this.onInsertText = onInsertText
        this.onGetInputContext = onGetInputContext
        this.onRecommendationsUpdated = onRecommendationsUpdated
        this.onModeChanged = onModeChanged
        this.onRealtimeTranscriptionToggle = onRealtimeTranscriptionToggle
        this.onUndo = onUndo
        this.onRedo = onRedo
        this.onCheckInputFieldEmpty = onCheckInputFieldEmpty

        // Initialize recommendation service
        recommendationService = RecommendationService(context)

        // Inflate the appropriate keyboard layout based on current mode
        Log.d("PinVoiceKeyboard", "Current keyboard mode: $currentMode")
        // Inflated with a null root, so the root element's layout_* attributes are not applied
        // until the view gets a parent. The when covers every KeyboardMode, so keyboardView is
        // assigned on every path.
        keyboardView =
                when (currentMode) {
                    KeyboardMode.VOICE -> {
                        Log.d("PinVoiceKeyboard", "Loading voice keyboard layout")
                        layoutInflater.inflate(R.layout.pin_voice_keyboard, null)
                    }
                    KeyboardMode.COMMAND -> {
                        Log.d("PinVoiceKeyboard", "Loading command keyboard layout")
                        layoutInflater.inflate(R.layout.pin_command_keyboard, null)
                    }
                    KeyboardMode.QWERTY -> {
                        Log.d("PinVoiceKeyboard", "Loading QWERTY keyboard layout")
                        layoutInflater.inflate(R.layout.pin_qwerty_keyboard, null)
                    }
                    KeyboardMode.NUMBERS -> {
                        Log.d("PinVoiceKeyboard", "Loading numbers keyboard layout")
                        layoutInflater.inflate(R.layout.pin_numbers_keyboard, null)
                    }
                    KeyboardMode.SYMBOLS -> {
                        Log.d("PinVoiceKeyboard", "Loading symbols keyboard layout")
                        layoutInflater.inflate(R.layout.pin_symbols_keyboard, null)
                    }
                }

        // Taken from the new view's context, so it must come after inflation. API 31 and later
        // goes through VibratorManager, and older levels use the deprecated service. The result is
        // null if either lookup returns nothing.
        vibrator =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (keyboardView?.context?.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                                    as VibratorManager?)
                            ?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    keyboardView?.context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }

        // Runs after keyboardView is assigned, because initialization reads keyboardView and does
        // nothing if it is null.
        initializeUIComponents()
        setupClickListeners(shouldOfferImeSwitch)

        // Setup clipboard monitoring for non-voice modes
        if (currentMode != KeyboardMode.VOICE) {
            // Clipboard monitoring is attached only for COMMAND, QWERTY, NUMBERS and SYMBOLS.
            setupClipboardMonitoring()
        }

        // Reset to start state when keyboard is initialized
        // BUT: Don't reset if we're in Command Mode to preserve recording state
        if (currentMode == KeyboardMode.COMMAND) {
            // COMMAND mode keeps its state across re-setup. Every other mode is reset here.
            Log.d("PinVoiceKeyboard", "Skipping reset for Command Mode to preserve recording state")
        } else {
            // Reset keyboard state when keyboard is opened fresh
            reset()
        }

        // Ensure processing screen is hidden when keyboard is initialized
        hideProcessingScreen()
        Log.d("PinVoiceKeyboard", "Ensured processing screen is hidden on keyboard initialization")

        // Set initial prompt text for voice mode
        if (currentMode == KeyboardMode.VOICE) {
            // The prompt hides itself after 2000 ms.
            updateDynamicPromptWithAutoHide("AI Command", true, 2000L)
            Log.d("PinVoiceKeyboard", "Voice mode keyboard initialized, showing AI Command with auto-hide")

            // Record when voice mode was shown
            lastVoiceModeShownTime = System.currentTimeMillis()

            // Load recommendations
            loadAndRenderRecommendations()
            Log.d("PinVoiceKeyboard", "Voice mode recommendations loading triggered during setup")
        }

        // Record when setup completed for debounce
        lastSetupCompleteTime = System.currentTimeMillis()
        Log.d("PinVoiceKeyboard", "Setup complete, recorded timestamp for debounce: $lastSetupCompleteTime")

        return keyboardView!!
    }

    private fun initializeUIComponents() {
        Log.d("PinVoiceKeyboard", "=== Initializing UI Components ===")
        Log.d("PinVoiceKeyboard", "Current mode: $currentMode")

        // If the view is null, only an error is logged and every component reference keeps its
        // previous value.
        keyboardView?.let { view ->
            Log.d("PinVoiceKeyboard", "Keyboard view found, initializing components for mode: $currentMode")

            // Initialize components based on current keyboard mode
            when (currentMode) {
                KeyboardMode.VOICE -> {
                    Log.d("PinVoiceKeyboard", "Initializing VOICE components")
                    initializeVoiceComponents(view)
                }
                KeyboardMode.COMMAND -> {
                    Log.d("PinVoiceKeyboard", "Initializing COMMAND components")
                    initializeCommandComponents(view)
                }
                KeyboardMode.QWERTY -> {
                    Log.d("PinVoiceKeyboard", "Initializing QWERTY components")
                    initializeQwertyComponents(view)
                }
                KeyboardMode.NUMBERS -> {
                    Log.d("PinVoiceKeyboard", "Initializing NUMBERS components")
                    initializeNumbersComponents(view)
                }
                KeyboardMode.SYMBOLS -> {
                    Log.d("PinVoiceKeyboard", "Initializing SYMBOLS components")
                    initializeSymbolsComponents(view)
                }
            }
        } ?: Log.e("PinVoiceKeyboard", "Keyboard view is null, cannot initialize UI components!")

        Log.d("PinVoiceKeyboard", "=== End UI Components Initialization ===")
    }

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

    private fun initializeQwertyComponents(view: View) {
        listOf('q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
               'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
               'z', 'x', 'c', 'v', 'b', 'n', 'm').forEach { char ->
            val resourceId = view.resources.getIdentifier(
                "key_$char", "id", view.context.packageName
            )
            // getIdentifier returns 0 when the layout has no such id, so missing keys are skipped
            // without error.
            if (resourceId != 0) {
                view.findViewById<Button>(resourceId)?.setOnClickListener {
                    // Every input key stops transcription before its own action, then gives haptic
                    // feedback.
                    stopAllTranscription()
                    performHapticFeedback()
                    // Case is decided when the tap lands, from the shift state at that moment.
                    val inputChar = if (isShiftEnabled) char.uppercaseChar().toString() else char.toString()
                    // With no callback set, the character is dropped. The shift state below is
                    // still cleared.
                    onCharacterInput?.invoke(inputChar)
                    // One-shot shift clears after a single letter. A locked shift stays on until
                    // the shift key is tapped again.
                    if (isShiftEnabled && !isShiftLocked) {
                        isShiftEnabled = false
                        updateShiftState()
                    }
                }
            }
        }

        view.findViewById<ImageButton>(R.id.btn_voice_mode)?.setOnClickListener { 
            // Check if user is logged into PIN AI App
            if (MMKVManager.getVallanixAccessToken().isNullOrEmpty()) {
                Log.d(TAG, "User not logged in, cannot use Voice Mode feature")
                // Show toast message to user
                keyboardView?.context?.let { context ->
                    Toast.makeText(context, "Please log in to PIN AI App to use the AI real-time transcription", Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }

            // Stop any active transcription before switching modes
            stopAllTranscription()
            switchToVoiceMode()
        }

        view.findViewById<ImageButton>(R.id.btn_ai_command)?.setOnClickListener {
            Log.d(TAG, "AI Command button clicked in QWERTY mode")
            // Check if user is logged into PIN AI App
            if (MMKVManager.getVallanixAccessToken().isNullOrEmpty()) {
                Log.d(TAG, "User not logged in, cannot use AI Command feature")
                // Show toast message to user
                keyboardView?.context?.let { context ->
                    Toast.makeText(context, "Please log in to PIN AI App to use the AI real-time transcription", Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }

            // Stop any active transcription before switching modes
            stopAllTranscription()
            performHapticFeedback()
            
            switchToCommandMode()
        }

        // Realtime Voice button in QWERTY mode - toggle functionality
        realtimeVoiceButton = view.findViewById<ImageButton>(R.id.btn_realtime_vioce)
        // This is the only key that does not call stopAllTranscription first. That leaves the
        // running state for toggleRealtimeTranscription to act on.
        realtimeVoiceButton?.setOnClickListener {
            Log.d(TAG, "Realtime Voice button clicked in QWERTY mode")
            performHapticFeedback()
            toggleRealtimeTranscription()
        }

        view.findViewById<ImageButton>(R.id.key_shift)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()
            
            val currentTime = System.currentTimeMillis()
            
            // Order matters: a locked shift is released by any tap, even a fast one. So three
            // quick taps go on, then lock, then off. A fourth quick tap re-locks, because the
            // releasing tap also updates lastShiftClickTime.
            when {
                // If already locked caps lock, any single click will release it
                isShiftLocked -> {
                    isShiftLocked = false
                    isShiftEnabled = false
                    Log.d(TAG, "Shift lock disabled by single click")
                }
                // If clicking twice fast enough (double-click), enable caps lock
                currentTime - lastShiftClickTime < DOUBLE_CLICK_TIME_DELTA -> {
                    isShiftLocked = true
                    isShiftEnabled = true
                    Log.d(TAG, "Shift locked - caps lock enabled")
                }
                // Single click when not locked - normal shift behavior
                else -> {
                    isShiftEnabled = !isShiftEnabled
                    Log.d(TAG, "Shift toggled temporarily: $isShiftEnabled")
                }
            }
            
            // Updated after every branch, including release and plain toggle, so the next tap is
            // always measured from this one.
            lastShiftClickTime = currentTime
            updateShiftState()
        }

        view.findViewById<ImageButton>(R.id.key_delete)?.let {
            setupDeleteKey(it)
        }

        view.findViewById<Button>(R.id.key_123)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()

            // Switch to numbers keyboard
            Log.d(TAG, "123 button clicked - switching to numbers keyboard")
            // The mode change is left to the callback. This class does not swap layouts itself.
            onSwitchKeyboardMode?.invoke(KeyboardMode.NUMBERS)
        }

        view.findViewById<Button>(R.id.key_space)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()
            onSpaceBar?.invoke()
        }

        view.findViewById<Button>(R.id.key_return)?.let { returnBtn ->
            // Store reference
            qwertyReturnButton = returnBtn
            
            returnBtn.setOnClickListener {
                stopAllTranscription()
                performHapticFeedback()
                onEnter?.invoke()
            }
        }

        // Hide change keyboard button
        view.findViewById<ImageButton>(R.id.btn_switch_ime)?.visibility = View.INVISIBLE

        // Initialize clipboard functionality for QWERTY keyboard
        initializeKeyboardClipboard(view)
    }

    /**
     * Digits and symbols here ignore shift entirely, and they leave the shift state unchanged.
     */
    private fun initializeNumbersComponents(view: View) {
        // Setup number keys (1-0)
        listOf('1', '2', '3', '4', '5', '6', '7', '8', '9', '0').forEach { number ->
            val resourceId = view.resources.getIdentifier(
                "key_$number", "id", view.context.packageName
            )
            if (resourceId != 0) {
                view.findViewById<Button>(resourceId)?.setOnClickListener {
                    stopAllTranscription()
                    performHapticFeedback()
                    onCharacterInput?.invoke(number.toString())
                }
            }
        }

        // Setup symbol keys in numbers page using IDs
        mapOf(
            "dash" to "-",
            "slash" to "/", 
            "colon" to ":",
            "semicolon" to ";",
            "open_paren" to "(",
            "close_paren" to ")",
            "dollar" to "$",
            "ampersand" to "&",
            "at" to "@",
            "period" to ".",
            "comma" to ",",
            "question" to "?",
            "exclamation" to "!",
            "apostrophe" to "'",
            "quote" to "\"",
            "underscore" to "_"
        ).forEach { (keyId, symbol) ->
            val resourceId = view.resources.getIdentifier("key_$keyId", "id", view.context.packageName)
            if (resourceId != 0) {
                view.findViewById<Button>(resourceId)?.setOnClickListener {
                    stopAllTranscription()
                    performHapticFeedback()
                    onCharacterInput?.invoke(symbol)
                }
            }
        }

        // Setup voice mode button
        view.findViewById<ImageButton>(R.id.btn_voice_mode)?.setOnClickListener {
            stopAllTranscription()
            switchToVoiceMode()
        }

        // Setup AI Command button for voice command functionality
        view.findViewById<ImageButton>(R.id.btn_ai_command)?.setOnClickListener {
            Log.d(TAG, "AI Command button clicked in numbers mode")
            // Check if user is logged into PIN AI App
            if (MMKVManager.getVallanixAccessToken().isNullOrEmpty()) {
                Log.d(TAG, "User not logged in, cannot use AI Command feature")
                // Show toast message to user
                keyboardView?.context?.let { context ->
                    Toast.makeText(context, "Please log in to PIN AI App to use the AI real-time transcription", Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }

            // Stop any active transcription before switching modes
            stopAllTranscription()
            performHapticFeedback()
            
            switchToCommandMode()
        }
        
        // Realtime Voice button in Numbers mode - toggle functionality
        realtimeVoiceButton = view.findViewById<ImageButton>(R.id.btn_realtime_vioce)
        realtimeVoiceButton?.setOnClickListener {
            Log.d(TAG, "Realtime Voice button clicked in numbers mode")
            performHapticFeedback()
            toggleRealtimeTranscription()
        }

        // Setup delete button
        view.findViewById<ImageButton>(R.id.key_delete)?.let {
            setupDeleteKey(it)
        }

        // Setup ABC button to return to QWERTY
        view.findViewById<Button>(R.id.key_abc)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()

            // Switch back to QWERTY keyboard
            Log.d(TAG, "ABC button clicked - switching to QWERTY keyboard")
            onSwitchKeyboardMode?.invoke(KeyboardMode.QWERTY)
        }

        // Setup space bar
        view.findViewById<Button>(R.id.key_space)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()
            onSpaceBar?.invoke()
        }

        // Setup return button
        view.findViewById<Button>(R.id.key_return)?.let { returnBtn ->
            // Store reference
            numbersReturnButton = returnBtn
            
            returnBtn.setOnClickListener {
                stopAllTranscription()
                performHapticFeedback()
                onEnter?.invoke()
            }
        }

        // More symbols button
        view.findViewById<Button>(R.id.key_more_symbols)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()

                                    // Switch to extended symbols keyboard 
            Log.d(TAG, "More symbols button clicked - switching to extended symbols")
            onSwitchKeyboardMode?.invoke(KeyboardMode.SYMBOLS)
        }

        // Hide change keyboard button
        view.findViewById<ImageButton>(R.id.btn_switch_ime)?.visibility = View.INVISIBLE

        // Initialize clipboard functionality for NUMBERS keyboard
        initializeKeyboardClipboard(view)
    }

    /**
     * Initialize symbols keyboard components - extended symbols
     */
    private fun initializeSymbolsComponents(view: View) {
        // Setup symbol keys in symbols page using IDs
        mapOf(
            "left_bracket" to "[",
            "right_bracket" to "]",
            "left_brace" to "{",
            "right_brace" to "}",
            "divide" to "÷",
            "percent" to "%",
            "power" to "^",
            "multiply" to "*",
            "plus" to "+",
            "equals" to "=",
            "backslash" to "\\",
            "pipe" to "|",
            "semicolon_ext" to ";",
            "cent" to "¢",
            "bitcoin" to "₿",
            "euro" to "€",
            "pound" to "£",
            "dollar_ext" to "$",
            "yen" to "¥",
            "less_than" to "<",
            "greater_than" to ">",
            "female" to "♀",
            "male" to "♂",
            "arrow_right" to "→",
            "tilde" to "~",
            "omega" to "Ω"
        ).forEach { (keyId, symbol) ->
            val resourceId = view.resources.getIdentifier("key_$keyId", "id", view.context.packageName)
            if (resourceId != 0) {
                view.findViewById<Button>(resourceId)?.setOnClickListener {
                    stopAllTranscription()
                    performHapticFeedback()
                    onCharacterInput?.invoke(symbol)
                }
            }
        }

        // Setup voice mode button
        view.findViewById<ImageButton>(R.id.btn_voice_mode)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()
            switchToVoiceMode()
        }

        // Setup AI Command button for voice command functionality
        view.findViewById<ImageButton>(R.id.btn_ai_command)?.setOnClickListener {
            Log.d(TAG, "AI Command button clicked in symbols mode")
            // Check if user is logged into PIN AI App
            if (MMKVManager.getVallanixAccessToken().isNullOrEmpty()) {
                Log.d(TAG, "User not logged in, cannot use AI Command feature")
                // Show toast message to user
                keyboardView?.context?.let { context ->
                    Toast.makeText(context, "Please log in to PIN AI App to use the AI real-time transcription", Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }

            // Stop any active transcription before switching modes
            stopAllTranscription()
            performHapticFeedback()
            
            switchToCommandMode()
        }
        
        // Realtime Voice button in Symbols mode - toggle functionality
        realtimeVoiceButton = view.findViewById<ImageButton>(R.id.btn_realtime_vioce)
        realtimeVoiceButton?.setOnClickListener {
            performHapticFeedback()
            Log.d(TAG, "Realtime Voice button clicked in symbols mode")
            toggleRealtimeTranscription()
        }

        // Setup delete button
        view.findViewById<ImageButton>(R.id.key_delete)?.let {
            setupDeleteKey(it)
        }

        // Setup ABC button to return to QWERTY
        view.findViewById<Button>(R.id.key_abc)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()

            // Switch back to QWERTY keyboard
            Log.d(TAG, "ABC button clicked - switching to QWERTY keyboard")
            onSwitchKeyboardMode?.invoke(KeyboardMode.QWERTY)
        }

        // Setup 123 back button to return to numbers
        view.findViewById<Button>(R.id.key_123_back)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()

            // Switch back to numbers keyboard
            Log.d(TAG, "123 button clicked - switching back to numbers keyboard")
            onSwitchKeyboardMode?.invoke(KeyboardMode.NUMBERS)
        }

        // Setup space bar
        view.findViewById<Button>(R.id.key_space)?.setOnClickListener {
            stopAllTranscription()
            performHapticFeedback()
            onSpaceBar?.invoke()
        }

        // Setup return button
        view.findViewById<Button>(R.id.key_return)?.let { returnBtn ->
            // Store reference
            symbolsReturnButton = returnBtn
            
            returnBtn.setOnClickListener {
                stopAllTranscription()
                performHapticFeedback()
                onEnter?.invoke()
            }
        }

        // Hide change keyboard button
        view.findViewById<ImageButton>(R.id.btn_switch_ime)?.visibility = View.INVISIBLE

        // Initialize clipboard functionality for SYMBOLS keyboard
        initializeKeyboardClipboard(view)
    }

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
                    onClipboardTextClick = { textContent ->
                        Log.d(TAG, "Clipboard text clicked in ${this@PinVoiceKeyboard.currentMode} mode: ${textContent.take(30)}...")
                        // onInsertText is read when the click happens, not when the listener is
                        // built, so a callback assigned later still receives the text.
                        this@PinVoiceKeyboard.onInsertText?.invoke(textContent)
                    }

                    // Set up callback to handle when clipboard is closed
                    onClipboardClosed = {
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

    private fun addTranscriptionText(text: String) {
        try {
            // Blank updates are ignored and leave fullText unchanged.
            if (text.isBlank()) return
            
            Log.d(TAG, "Adding transcription text: '$text'")
            
            // Always store the latest full text
            fullText = text
            
            // Split text and display appropriately
            val (historicalText, currentText) = splitTextByPunctuation(text)
            
            // Update historical text view (top) - show if we have historical content
            if (historicalText.isNotEmpty()) {
                historicalTranscriptionText?.text = historicalText
                historicalTranscriptionText?.visibility = View.VISIBLE
                // Ensure historical text appears dimmed
                historicalTranscriptionText?.apply {
                    // Colour, alpha and offset are reset on every update so earlier changes to the
                    // views do not persist.
                    setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
                    alpha = 0.4f
                    translationY = 0f // Static position
                }
            } else {
                // GONE collapses the history line so the current text moves up.
                historicalTranscriptionText?.visibility = View.GONE
            }
            
            // Update current text view (bottom) - always show current text (even if empty)
            transcriptionText?.text = currentText
            // Ensure current text appears bright and static
            transcriptionText?.apply {
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
                alpha = 1.0f
                translationY = 0f // Always static
            }
            
            // Auto-scroll to bottom with post to ensure layout is complete
            transcriptionScroll?.post {
                transcriptionScroll?.fullScroll(View.FOCUS_DOWN)
            }
            
            Log.d(TAG, "Transcription text updated - History: '$historicalText', Current: '$currentText'")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error adding transcription text", e)
        }
    }
    
    private fun switchToCommandMode() {
        Log.d(TAG, "=== Switching to Command mode ===")
        Log.d(TAG, "Previous mode: $currentMode")
        Log.d(TAG, "Invoking onSwitchKeyboardMode callback for COMMAND mode")
        onSwitchKeyboardMode?.invoke(KeyboardMode.COMMAND)
        Log.d(TAG, "=== End Command mode switch ===")
    }
    
    private fun detectAndRemoveOverOverPattern(text: String): Pair<Boolean, String> {
        if (text.isEmpty()) return Pair(false, text)
        
        // Pattern to match "Over, Over" with various spacing and punctuation variations
        // Matches: "Over.Over" "Over. Over" "Over  .  Over" "over, over" etc.
        // With optional punctuation after "Over"
        val pattern = "(?i)\\s*\\bover\\s*[.,!?;:。，！？；：]*\\s*over\\s*[.,!?;:。，！？；：]*\\s*\$"
        val regex = Regex(pattern)
        
        val match = regex.find(text)
        return if (match != null) {
            Log.d(TAG, "Detected 'Over, Over' pattern in text: '$text'")
            Log.d(TAG, "Pattern match: '${match.value}'")
            // Cuts everything from the match start and trims, e.g. "Send it now. Over, over."
            // becomes "Send it now.".
            val cleanedText = text.substring(0, match.range.first).trim()
            Log.d(TAG, "Text after removing 'Over, Over': '$cleanedText'")
            Pair(true, cleanedText)
        } else {
            Pair(false, text)
        }
    }
    
    private fun detectOverOverPattern(text: String): Boolean {
        return detectAndRemoveOverOverPattern(text).first
    }
    
    private fun autoConfirmCommand(cleanedText: String) {
        Log.d(TAG, "=== Auto-confirming Command Mode (Over, Over detected) ===")
        Log.d(TAG, "Cleaned instruction text: '$cleanedText'")
        
        // Verify we're in the correct state for auto-confirmation
        if (currentMode == KeyboardMode.COMMAND && currentState == KeyboardState.RECORDING) {
            Log.d(TAG, "Auto-confirmation: State check passed")
            
            // Update fullText to the cleaned version for proper instruction processing
            fullText = cleanedText
            
            // Trigger the same logic as clicking the confirm button in command mode
            keyboardView?.post {
                // Try to trigger the confirm button click directly
                btnConfirm?.performClick()
            }
        } else {
            Log.w(TAG, "Auto-confirmation skipped: Mode=$currentMode, State=$currentState")
        }
    }
    
    fun updateCommandTranscription(text: String) {
        // Transcriptions outside COMMAND mode are ignored.
        if (currentMode != KeyboardMode.COMMAND) return
        
        val timestamp = System.currentTimeMillis()
        Log.d(TAG, "[$timestamp] Updating command transcription with text: '$text'")
        
        // Only update if different from last transcription to avoid duplicates
        if (text != lastTranscriptionText) {
            Log.d(TAG, "[$timestamp] Text changed, updating UI. Previous: '$lastTranscriptionText', New: '$text'")
            
            // If this is the first transcription, show transcription interface
            if (!isInTranscriptionState) {
                showTranscriptionState()
                isInTranscriptionState = true
            }
            
            // Add new text to history display
            addTranscriptionText(text)
            lastTranscriptionText = text
            
            // Check for "Over, Over" pattern for auto-confirmation and remove it from input
            val (hasOverOver, cleanedText) = detectAndRemoveOverOverPattern(text)
            
            if (hasOverOver) {
                Log.d(TAG, "Over, Over pattern detected - triggering auto-confirmation with cleaned text")
                // Runs 300 ms later; autoConfirmCommand rechecks mode and state because either may
                // have changed meanwhile. With no keyboardView nothing is confirmed.
                keyboardView?.postDelayed({
                    autoConfirmCommand(cleanedText)
                }, 300)
            }
        } else {
            Log.d(TAG, "[$timestamp] Text unchanged, skipping UI update. Current: '$text', Last: '$lastTranscriptionText'")
        }
    }
    
    fun onCommandTranscriptionComplete(transcribedText: String) {
        if (currentMode != KeyboardMode.COMMAND) return
        // Empty results do not start a rewrite; the first argument is always null here.
        if (transcribedText.isNotEmpty()) {
            Log.d(TAG, "Command transcription completed, starting refine with instruction: $transcribedText")
            onStartRewrite?.invoke(null, transcribedText)
        }
    }
    
    private fun splitTextByPunctuation(text: String): Pair<String, String> {
        // Define punctuation marks used as split points
        val punctuationMarks = listOf("。", "？", "！", ".", "?", "!", "，", ",", "；", ";")
        
        // Find the last occurrence of any punctuation mark
        var lastPunctuationIndex = -1
        // Scans from the end, so only the last punctuation mark decides the split.
        for (i in text.length - 1 downTo 0) {
            if (punctuationMarks.contains(text[i].toString())) {
                lastPunctuationIndex = i
                break
            }
        }
        
        return if (lastPunctuationIndex == -1) {
            // No punctuation found, show as current text
            Log.d(TAG, "No punctuation found in: '$text' -> showing as current")
            Pair("", text.trim()) // Empty history, all text in current
        } else {
            // Split at the last punctuation mark
            val historical = text.substring(0, lastPunctuationIndex + 1).trim()
            val current = text.substring(lastPunctuationIndex + 1).trim()
            
            // If current is empty and there is historical content,
            // then re-split the historical content
            if (current.isEmpty() && historical.isNotEmpty()) {
                Log.d(TAG, "Current text empty, re-splitting history: '$historical'")
                
                // Re-split the historical text to find sentence boundaries
                var secondLastPunctuationIndex = -1
                // Starts at length - 2 to skip the mark that ends the trimmed history, which is
                // always its last character.
                for (i in historical.length - 2 downTo 0) {
                    if (punctuationMarks.contains(historical[i].toString())) {
                        secondLastPunctuationIndex = i
                        break
                    }
                }
                
                if (secondLastPunctuationIndex == -1) {
                    // Only one sentence in history, move it to current
                    Log.d(TAG, "Only one sentence found, moving to current: '$historical'")
                    // E.g. "Hello world." gives ("", "Hello world.") rather than an empty current
                    // line.
                    Pair("", historical)
                } else {
                    // Multiple sentences, re-split the historical part
                    val newHistorical = historical.substring(0, secondLastPunctuationIndex + 1).trim()
                    val newCurrent = historical.substring(secondLastPunctuationIndex + 1).trim()
                    Log.d(TAG, "Re-split at index $secondLastPunctuationIndex: history='$newHistorical', current='$newCurrent'")
                    // E.g. "Hi. How are you?" gives ("Hi.", "How are you?").
                    Pair(newHistorical, newCurrent)
                }
            } else {
                Log.d(TAG, "Split text at index $lastPunctuationIndex: history='$historical', current='$current'")
                // E.g. "Hi. How are" gives ("Hi.", "How are").
                Pair(historical, current)
            }
        }
    }
    
    private fun getCurrentCommandTranscriptionText(): String {
        // The whole spoken instruction, every sentence of it (the display splits it in two).
        return fullText.trim()
    }
    
    fun enterCommandMode() {
        // currentMode is not assigned here; the switch is left to the callback.
        if (currentMode != KeyboardMode.COMMAND) {
            switchToCommandMode()
        }
    }
    
    /**
     * Load recommendations asynchronously and update UI
     */
    private fun loadAndRenderRecommendations() {
        // The service call and the context callback run off the main thread; views are touched
        // only inside the Main blocks.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A missing callback or a null context falls back to a default InputContextInfo.
                val contextInfo = onGetInputContext?.invoke() ?: InputContextInfo()
                Log.d(TAG, "Loading recommendations")
                
                // Call recommendation service with proper parameters
                val recommendations = recommendationService?.getRecommendations(
                    contextInfo.originalContent,
                    contextInfo.appName,
                    contextInfo.packageName,
                    contextInfo.fullContent,
                    contextInfo.clipboardText
                )
                withContext(Dispatchers.Main) {
                    // A failed result or a null service renders nothing and leaves the current
                    // buttons in place; only a thrown exception clears them.
                    recommendations?.onSuccess { commands ->
                        renderRecommendationButtons(commands)
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error loading recommendations", e)
                withContext(Dispatchers.Main) {
                    // An empty list hides the recommendation container.
                    renderRecommendationButtons(emptyList())
                }
            }
        }
    }
    
    /**
     * Render recommendation buttons in the UI
     * Supports 2 rows: row1 (first half) and row2 (second half)
     */
    private fun renderRecommendationButtons(commands: List<RecommendationCommand>) {
        try {
            // Skip UI updates during recording
            if (currentState == KeyboardState.RECORDING) {
                Log.d(TAG, "Recording, skipping recommendation button rendering")
                return
            }
            
            // Clear existing buttons
            recommendationRow1Container?.removeAllViews()
            recommendationRow2Container?.removeAllViews()
            
            if (commands.isEmpty()) {
                // Hide the recommendation container when there are no recommendations
                defaultRecommendationContainer?.visibility = View.INVISIBLE
                return
            }
            
            // Show recommendation buttons
            defaultRecommendationContainer?.visibility = View.VISIBLE
            
            // Sort commands by sortOrder
            val sortedCommands = commands.sortedBy { it.sortOrder }
            
            val totalCount = sortedCommands.size
            // Row 1 gets ceil(n / 2), e.g. 5 commands give 3 + 2 and 1 command gives 1 + 0. n is
            // never 0 here because empty lists return earlier.
            val firstRowCount = minOf(kotlin.math.ceil(totalCount / 2.0).toInt(), totalCount)
            val secondRowCount = totalCount - firstRowCount
            
            // Render first row (first half)
            val firstRowCommands = sortedCommands.take(firstRowCount)
            renderButtonRow(firstRowCommands, recommendationRow1Container, true)
            
            // Render second row (second half) if needed
            if (secondRowCount > 0) {
                val secondRowCommands = sortedCommands.drop(firstRowCount)
                renderButtonRow(secondRowCommands, recommendationRow2Container, false)
                recommendationRow2?.visibility = View.VISIBLE
            } else {
                // Hide second row if not needed
                recommendationRow2?.visibility = View.GONE
            }
            
            Log.d(TAG, "Rendered $totalCount recommendation buttons ($firstRowCount + $secondRowCount)")
            
            // Notify the listener about the recommendations update
            onRecommendationsUpdated?.invoke(sortedCommands)
        } catch (e: Exception) {
            Log.e(TAG, "Error rendering recommendation buttons", e)
        }
    }
    
    /**
     * Render a row of recommendation buttons
     */
    private fun renderButtonRow(
        commands: List<RecommendationCommand>,
        container: LinearLayout?,
        isFirstRow: Boolean
    ) {
        // A null container drops the whole row silently.
        container?.let { cont ->
            commands.forEach { command ->
                val button = createRecommendationButton(command)
                cont.addView(button)
            }
        }
    }

    fun updateTranscriptionPreview(text: String) {
        Log.d(TAG, "Real-time transcription active: text length = ${text.length}")

        // Show "Listening..." in AI Command text so user knows voice recognition is working
        keyboardView?.post {
            // Only update if transcription is still active (not switched to another content)
            if (isRealtimeTranscribing) {
                try {
                    // Update the AI Command text instead of transcription row
                    updateDynamicPrompt("Listening...")
                    Log.d(TAG, "Updated AI Command text for listening status")
                } catch (e: Exception) {
                    Log.w(TAG, "Error updating transcription status", e)
                }
            } else {
                Log.d(TAG, "Skipping 'Listening...' update - transcription already stopped")
            }
        }
    }

    /**
     * Load or refresh recommendations when switching to voice mode
     */
    fun onSwitchedToVoiceMode() {
        Log.d(TAG, "Switched to voice mode, reloading recommendations")
        // The reload happens only while the mode is already VOICE.
        if (currentMode == KeyboardMode.VOICE) {
            loadAndRenderRecommendations()
        }
    }

    /**
     * Called when voice mode keyboard view is shown (view recreated)
     * Force loads recommendations even if recently loaded, because view was just recreated
     */
    fun onVoiceModeShown() {
        val currentTime = System.currentTimeMillis()

        // Skip ALL processing if setup was just completed - everything is already initialized
        if (shouldSkipResetAfterSetup()) {
            Log.d(TAG, "Skipping onVoiceModeShown completely - setup was just completed, all initialization already done")
            // A deferred refresh is also cancelled here, so it cannot undo the state that setup
            // has just initialised.
            pendingVoiceModeShownRunnable?.let { mainHandler.removeCallbacks(it) }
            pendingVoiceModeShownRunnable = null
            return
        }

        val timeSinceLastShown = currentTime - lastVoiceModeShownTime

        // Debounce: Delay processing instead of completely ignoring calls when view is recreated quickly
        if (timeSinceLastShown < 200) {
            Log.d(TAG, "Debouncing onVoiceModeShown - called within 200ms, scheduling delayed update")
            // Cancel any pending delayed execution
            pendingVoiceModeShownRunnable?.let { mainHandler.removeCallbacks(it) }
            // Schedule delayed execution
            pendingVoiceModeShownRunnable = Runnable {
                // Double-check before executing delayed update (user might have completed setup during delay)
                if (!shouldSkipResetAfterSetup()) {
                    executeVoiceModeShown()
                } else {
                    Log.d(TAG, "Skipping delayed onVoiceModeShown - still within setup window")
                }
            }
            // This is non-null because it was assigned just above.
            mainHandler.postDelayed(pendingVoiceModeShownRunnable!!, 200) // 200ms debounce
            return
        }

        // Execute immediately if enough time has passed
        executeVoiceModeShown()
    }

    /**
     * Execute the actual voice mode shown logic (called after debounce delay)
     */
    private fun executeVoiceModeShown() {
        // The timestamp is taken when the logic runs, not when it is requested. Any call within
        // 200ms of the last run is deferred, and only the latest deferred call survives.
        lastVoiceModeShownTime = System.currentTimeMillis()
        Log.d(TAG, "Voice mode keyboard shown, force refreshing recommendations")

        // Set AI Command text with auto-hide when voice mode is shown
        updateDynamicPromptWithAutoHide("AI Command", true, 2000)

        // Force load recommendations when view is recreated (swipe to voice keyboard)
        // Don't rely on currentRecommendations because view was just recreated
        if (currentMode == KeyboardMode.VOICE) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Get current input context
                    val inputContext = onGetInputContext?.invoke() ?: InputContextInfo()
                    Log.d(TAG, "Force loading recommendations")

                    // Always force refresh when view is recreated
                    val result = recommendationService?.getRecommendations(
                        inputContext.originalContent,
                        inputContext.appName,
                        inputContext.packageName,
                        inputContext.fullContent,
                        inputContext.clipboardText,
                        true
                    )

                    // The recommendation state and views are updated on the main dispatcher. The
                    // fetch itself runs on IO.
                    withContext(Dispatchers.Main) {
                        // If recommendationService is null, result is null and neither branch
                        // runs, so the buttons are left unchanged rather than replaced by the
                        // fallback.
                        result?.onSuccess { commands ->
                            currentRecommendations = commands
                            renderRecommendationButtons(commands)
                            Log.d(TAG, "Recommendations force refreshed on voice mode shown: ${commands.size} commands")
                        }?.onFailure { error ->
                            Log.e(TAG, "Failed to force refresh recommendations on voice mode shown", error)

                            // Re-render with builtin recommendations so the UI is refreshed
                            val builtinCommands = getDefaultRecommendations()
                            currentRecommendations = builtinCommands
                            renderRecommendationButtons(builtinCommands)
                            Log.d(TAG, "Forced UI refresh with fallback recommendations after API error: ${builtinCommands.size} commands")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error force loading recommendations", e)

                    // Even on exception, refresh UI with fallback to ensure visual update
                    withContext(Dispatchers.Main) {
                        val builtinCommands = getDefaultRecommendations()
                        currentRecommendations = builtinCommands
                        renderRecommendationButtons(builtinCommands)
                        Log.d(TAG, "Forced UI refresh with fallback recommendations after exception: ${builtinCommands.size} commands")
                    }
                }
            }
        }
    }

    /**
     * Refresh recommendations for the given input context while in voice mode
     */
    fun refreshRecommendations(
        originalContent: String? = null,
        appName: String? = null,
        packageName: String? = null,
        fullContent: String? = null,
        clipboardText: String? = null
    ) {
        // Refreshes requested outside voice mode are dropped, not queued.
        if (currentMode != KeyboardMode.VOICE) {
            Log.d(TAG, "Not in voice mode, skipping recommendations refresh")
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Without a service this returns silently and the current buttons stay.
                val service = recommendationService ?: return@launch
                // Don't pass forceRefresh - use the service's default caching behaviour
                val result = service.getRecommendations(
                    originalContent,
                    appName,
                    packageName,
                    fullContent,
                    clipboardText
                )
                // Unlike a forced load, a failure here keeps the existing buttons instead of
                // falling back to the builtin ones.
                result.onSuccess { commands ->
                    currentRecommendations = commands
                    renderRecommendationButtons(commands)
                    Log.d(TAG, "Recommendations refreshed with ${commands.size} commands")
                }.onFailure { error ->
                    Log.e(TAG, "Failed to refresh recommendations", error)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing recommendations", e)
            }
        }
    }

    /**
     * Create a recommendation button with an icon and a label
     */
    private fun createRecommendationButton(command: RecommendationCommand): android.widget.LinearLayout {
        // The view must already be set. Otherwise building a button throws instead of returning an
        // empty one.
        val context = keyboardView?.context ?: throw IllegalStateException("Context not available")

        // Create button container
        val buttonContainer = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL

            // Wrap content width, fixed 40dp height
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(context, 40f)
            ).apply {
                // This is the gap between neighbouring buttons in the row.
                marginEnd = dpToPx(context, 8f)
            }
            // Rainbow border background
            background = androidx.core.content.ContextCompat.getDrawable(context, com.telmelio.ai.R.drawable.adaptive_rainbow_border_button_bg)
            setPadding(
                dpToPx(context, 12f),
                dpToPx(context, 8f),
                dpToPx(context, 12f),
                dpToPx(context, 8f)
            )
            elevation = dpToPx(context, 1f).toFloat()
            // The 60dp minimum keeps buttons with short labels tappable.
            minimumWidth = dpToPx(context, 60f)
        }

        // Create icon view on the left, 25x25dp
        val iconView = android.widget.ImageView(context).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                dpToPx(context, 25f),
                dpToPx(context, 25f)
            ).apply {
                // The -4dp margin pulls the icon into the container's 12dp start padding, leaving
                // about 8dp before the icon. With negative input, toInt truncates toward zero, so
                // -4dp at density 2.0 gives -7px rather than -8px.
                marginStart = dpToPx(context, -4f)
                marginEnd = dpToPx(context, 1f)
            }
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        }

        // Load icon using Coil
        if (command.icon.startsWith("http://") || command.icon.startsWith("https://")) {
            val loader = getImageLoader(context)
            // This matches the 25dp layout size, so the decoded bitmap is no larger than the view.
            val iconSizePx = dpToPx(context, 25f) // Explicit size in pixels

            loader.enqueue(
                ImageRequest.Builder(context)
                    .data(command.icon)
                    .target(iconView)
                    .size(iconSizePx, iconSizePx) // Explicit size in pixels
                    .scale(coil.size.Scale.FIT)
                    .placeholder(com.telmelio.ai.R.drawable.ime_recommand_btn_icon)
                    .error(com.telmelio.ai.R.drawable.ime_recommand_btn_icon)
                    .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
                    .diskCachePolicy(coil.request.CachePolicy.ENABLED)
                    .crossfade(true) // Enable crossfade
                    .crossfade(200) // Smooth crossfade animation
                    .build()
            )
        }

        // Create label on the right side
        val textView = android.widget.TextView(context).apply {
            // Use the command name directly since name already includes emoji
            text = command.name
            setTextColor(androidx.core.content.ContextCompat.getColor(context, android.R.color.white)) // Use white color
            textSize = 12f
            isAllCaps = false
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Add components to button container
        buttonContainer.addView(iconView)
        buttonContainer.addView(textView)

        // Set click listener
        buttonContainer.setOnClickListener {
            // Log for debugging
            Log.d(TAG, "Recommendation button clicked: ${command.name}")
            // Perform haptic feedback
            performHapticFeedback()
            // Trigger the callback
            onStartRewrite?.invoke(command.commandId, command.prompt)
        }

        return buttonContainer
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values. For
        // example, 25dp at density 2.625 is 65.625, plus 0.5 gives 66.125, which becomes 66px.
        return (dp * density + 0.5f).toInt()
    }

    private fun getImageLoader(context: Context): ImageLoader {
        // The loader is built once from the first context passed and reused for every later
        // button.
        if (imageLoader == null) {
            imageLoader = ImageLoader.Builder(context)
                .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
                .diskCachePolicy(coil.request.CachePolicy.ENABLED)
                .build()
        }
        return imageLoader!!
    }

    /**
     * A new list is built on each call. The fourth arguments are icon names rather than URLs, so
     * these buttons show no image.
     */
    private fun getDefaultRecommendations(): List<RecommendationCommand> {
        // BUILTIN commands - always available, no API needed
        return listOf(
            RecommendationCommand(
                "refine",
                "✨ 重写",
                "优化内容使其更具吸引力",
                "sparkles",
                "请优化以下内容，使其更加引人入胜，适合目标平台。保持原意但提高清晰度、语调和影响力。",
                "builtin",
                0,
                true,
                null,
                null
            ),
            RecommendationCommand(
                "expand",
                "📄 扩展",
                "添加更多细节和上下文",
                "expand",
                "请扩展以下内容，添加更多细节、上下文和解释，同时保持原始信息。",
                "builtin",
                1,
                true,
                null,
                null
            ),
            RecommendationCommand(
                "casualize",
                "😊 随意化",
                "让内容更加随意友好",
                "smile",
                "请将以下内容重写为更加随意、友好和对话式的语调。",
                "builtin",
                2,
                true,
                null,
                null
            )
        )
    }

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


    /**
     * All durations here are in milliseconds.
     */
    private companion object {
        const val TAG = "PinVoiceKeyboard"
        const val ENTER_KEY_DEBOUNCE_MS = 100L
        const val RECOMMENDATIONS_DEBOUNCE_MS = 200L
        /**
         * 6000 ms, which is 6 s.
         */
        const val CLEAR_ALL_THRESHOLD = 6000L
        const val LONG_PRESS_DELAY = 500L

        // ===== voice keyboard long-press backspace with speed progression =====
        const val INITIAL_DELETE_INTERVAL = 100L
        const val FAST_DELETE_INTERVAL = 40L
        const val FASTEST_DELETE_INTERVAL = 15L
        const val SPEED_UP_THRESHOLD_1 = 1200L
        const val SPEED_UP_THRESHOLD_2 = 2200L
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
