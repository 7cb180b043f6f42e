package com.telmelio.ai.domain.keyboard.service.keyboard

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.telmelio.ai.R
import com.telmelio.ai.utils.MMKVManager

/**
 * Wires the click handlers for the QWERTY, numbers and symbols layouts. Input goes out only
 * through the nullable callbacks, and a tap with no callback set does nothing beyond its local
 * state changes.
 */
class PinVoiceKeyboard {

    companion object {
        private const val TAG = "PinVoiceKeyboard"
    }

    /**
     * Used here only as the context source for the login toasts.
     */
    private var keyboardView: View? = null

    private var isShiftEnabled = false
    private var isShiftLocked = false
    /**
     * Starts at 0, so the first shift tap is measured against the epoch and can never count as a
     * double tap.
     */
    private var lastShiftClickTime = 0L 

    /**
     * Longest gap in milliseconds between two shift taps that still locks caps. It is only
     * compared, never changed here.
     */
    private val DOUBLE_CLICK_TIME_DELTA: Long

    // Track Realtime Voice button state
    private var realtimeVoiceButton: ImageButton? = null

    // Return buttons for all keyboard modes
    private var qwertyReturnButton: Button? = null
    private var numbersReturnButton: Button? = null
    private var symbolsReturnButton: Button? = null

    /**
     * Receives one character or symbol per tap. Upper case comes only from the shift state on
     * letter keys.
     */
    private var onCharacterInput: ((String) -> Unit)? = null

    private var onSpaceBar: (() -> Unit)? = null

    private var onEnter: (() -> Unit)? = null

    private var onSwitchKeyboardMode: ((KeyboardMode) -> Unit)? = null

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
            if (MMKVManager.vallanixAccessToken.isNullOrEmpty()) {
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
            if (MMKVManager.vallanixAccessToken.isNullOrEmpty()) {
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
            if (MMKVManager.vallanixAccessToken.isNullOrEmpty()) {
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
            if (MMKVManager.vallanixAccessToken.isNullOrEmpty()) {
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

}
