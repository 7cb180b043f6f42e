package com.telmelio.ai.domain.keyboard.service.keyboard

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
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
    
    enum class KeyboardState {
        IDLE,
        RECORDING
    }
    
    enum class KeyboardMode {
        VOICE,
        COMMAND
    }
    
    private var currentState = KeyboardState.IDLE
    private var currentMode = KeyboardMode.VOICE
    
    // History and state management for transcription display
    private var fullText: String = ""
    private var isInTranscriptionState = false
    private var lastTranscriptionText: String? = null
    
    // Keyboard service communication
    private var onSwitchKeyboardMode: ((KeyboardMode) -> Unit)? = null
    private var onStartRewrite: ((String?, String?) -> Unit)? = null
    private var onRecommendationsUpdated: ((List<RecommendationCommand>) -> Unit)? = null
    private var onGetInputContext: (() -> InputContextInfo?)? = null
    
    // UI elements
    private var keyboardView: View? = null
    private var transcriptionScroll: ScrollView? = null
    private var transcriptionText: TextView? = null
    private var historicalTranscriptionText: TextView? = null
    private var btnConfirm: FrameLayout? = null
    
    // Recommendation UI elements
    private var defaultRecommendationContainer: LinearLayout? = null
    
    // Recommendation service
    private var recommendationService: RecommendationService? = null
    private var recommendationRow1Container: LinearLayout? = null
    private var recommendationRow2: HorizontalScrollView? = null
    private var recommendationRow2Container: LinearLayout? = null
    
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
        return try {
            // Returns only the part after the last sentence boundary, the same split that is
            // displayed.
            if (fullText.isEmpty()) return ""
            
            // Use the same splitting logic to get current text
            val (_, current) = splitTextByPunctuation(fullText)
            current
        } catch (e: Exception) {
            Log.e(TAG, "Error getting command transcription text", e)
            ""
        }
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
                Log.d(TAG, "Loading recommendations with context: $contextInfo")
                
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
            
            // Sort commands by priority
            val sortedCommands = commands.sortedBy { it.priority }
            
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
    
}
