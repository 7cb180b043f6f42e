package com.telmelio.ai.domain.keyboard.service.keyboard

import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.LayoutInflater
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
import com.airbnb.lottie.LottieAnimationView
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.service.KeyboardClipboardComponent
import com.telmelio.ai.domain.keyboard.service.RecommendationCommand
import com.telmelio.ai.domain.keyboard.service.RecommendationService
import com.telmelio.ai.domain.keyboard.state.KeyboardStateAdapter
import com.telmelio.ai.utils.ClipboardUtil
import com.telmelio.ai.utils.LoadingDotsAnimator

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
    private var currentMode = KeyboardMode.VOICE
    private val stateAdapter = KeyboardStateAdapter.instance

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
    private var currentRecommendations: List<RecommendationCommand> = emptyList()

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

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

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
    private var onStartRewrite: ((String, String) -> Unit)? = null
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
            onStartRewrite: (String, String) -> Unit,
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
     * All durations here are in milliseconds.
     */
    private companion object {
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
