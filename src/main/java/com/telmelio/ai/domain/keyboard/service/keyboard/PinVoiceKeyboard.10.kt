package com.telmelio.ai.domain.keyboard.service.keyboard

import android.content.Context
import android.util.Log
import android.view.View
import coil.ImageLoader
import coil.request.ImageRequest
import com.telmelio.ai.domain.keyboard.service.RecommendationCommand
import com.telmelio.ai.domain.keyboard.service.RecommendationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PinVoiceKeyboard {

    companion object {
        private const val TAG = "PinVoiceKeyboard"
    }

    private var recommendationService: RecommendationService? = null

    // Image loader for recommendation icons
    private var imageLoader: ImageLoader? = null

    // Track if real-time transcription is still active (to prevent "Listening..." after switch text)
    private var isRealtimeTranscribing = false

    private var keyboardView: View? = null

    private var lastVoiceModeShownTime = 0L

    // Supplies the current input context for recommendations
    private var onGetInputContext: (() -> InputContextInfo)? = null

    private var onStartRewrite: ((commandId: String, prompt: String) -> Unit)? = null

    // Delayed onVoiceModeShown execution, used for debouncing
    private var pendingVoiceModeShownRunnable: Runnable? = null

    /**
     * This defaults to VOICE, so the mode checks pass until the mode is changed.
     */
    private var currentMode = KeyboardMode.VOICE

    private var currentRecommendations: List<RecommendationCommand> = emptyList()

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
                    Log.d(TAG, "Force loading recommendations with context: $inputContext")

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
}
