package com.telmelio.ai.domain.keyboard.service.text

import android.inputmethodservice.InputMethodService
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.telmelio.ai.domain.keyboard.service.SafeInputConnection
import com.telmelio.ai.domain.keyboard.service.keyboard.InputContextInfo
import com.telmelio.ai.domain.keyboard.state.TextHistoryManager

/**
 * Service for text manipulation operations
 */
class TextOperationService(
    private val inputMethodService: InputMethodService,
    private val historyManager: TextHistoryManager = TextHistoryManager.getInstance()
) {
    
    companion object {
        private const val TAG = "TextOperationService"
    }
    
    /**
     * This is re-read on every access, so each method captures it once and works with a single
     * connection.
     */
    private val currentInputConnection: InputConnection?
        get() = inputMethodService.currentInputConnection
    
    /**
     * Deletes one character before the cursor (backspace behavior)
     */
    fun deleteText() {
        // Without a connection this is a no-op.
        val inputConnection = currentInputConnection ?: return
        // Send backspace key event like a real backspace
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        // A DOWN/UP pair is sent so the editor sees one complete key press.
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }
    
    /**
     * Clears all text from the input field
     */
    fun clearAllText() {
        val inputConnection = currentInputConnection ?: return
        clearAllTextComprehensive(inputConnection)
    }
    
    /**
     * Inputs a single character at the cursor position
     */
    fun inputCharacter(character: String) {
        val inputConnection = currentInputConnection ?: return
        // A newCursorPosition of 1 places the cursor just after the committed text.
        inputConnection.commitText(character, 1)
    }
    
    /**
     * Inserts text at the cursor position
     */
    fun insertText(text: String) {
        val inputConnection = currentInputConnection ?: return
        inputConnection.commitText(text, 1)
    }
    
    /**
     * Commits voice input text at cursor position
     */
    fun commitVoiceInput(text: String) {
        Log.d(TAG, "Committing voice input: $text")
        val inputConnection = currentInputConnection ?: return
        inputConnection.commitText(text, 1)
    }
    
    /**
     * Replaces original text with rewritten version, handling different input states
     */
    fun replaceWithRefinedText(
        rewrittenText: String,
        originalText: String,
        hasSelection: Boolean
    ) {
        Log.d(TAG, "Replacing text with rewritten version")
        
        val inputConnection = currentInputConnection ?: return
        
        // Record current state before replacement for history
        val beforeText = getAllTextFromInputField(inputConnection)
        
        when {
            hasSelection -> {
                // User has selected text in edit mode
                Log.d(TAG, "Replacing selected text with rewritten version")
                inputConnection.commitText(rewrittenText, 1)
            }
            originalText.isNotEmpty() -> {
                // No selection, but have original text to replace
                val entireContent = getAllTextFromInputField(inputConnection)
                
                // A full-field match replaces everything. Any other value is treated as text
                // ending at the cursor.
                when (originalText) {
                    entireContent -> {
                        // Replace entire field content
                        Log.d(TAG, "Replacing entire input field content")
                        try {
                            // selectAll followed by commitText replaces the selection with the new
                            // text.
                            inputConnection.performContextMenuAction(android.R.id.selectAll)
                            inputConnection.commitText(rewrittenText, 1)
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to select all, trying alternative method")
                            // Alternative: select the full range explicitly
                            inputConnection.setSelection(0, entireContent.length)
                            inputConnection.commitText(rewrittenText, 1)
                        }
                    }
                    else -> {
                        // Replace only the portion at cursor position
                        Log.d(TAG, "Replacing word boundary text: deleting ${originalText.length} chars")
                        // This deletes originalText.length characters directly before the cursor.
                        // For example, "helo" removes the 4 characters ending at the cursor, so it
                        // only removes originalText when that text ends at the cursor.
                        inputConnection.deleteSurroundingText(originalText.length, 0)
                        inputConnection.commitText(rewrittenText, 1)
                    }
                }
            }
            else -> {
                // No original text, insert new content at cursor
                Log.d(TAG, "No original text, inserting generated content at cursor")
                inputConnection.commitText(rewrittenText, 1)
            }
        }
        
        // Record the operation in history
        val afterText = getAllTextFromInputField(inputConnection)
        // The cursor is read after the commit, so history stores the cursor position after the
        // replacement.
        val cursorPos = SafeInputConnection(inputConnection, inputMethodService.currentInputEditorInfo)
            .getCursorPositionSafe(10000)
        historyManager.recordRefinedTextChange(beforeText, afterText, cursorPos)
    }
    
    /**
     * Sends Enter key (newline)
     */
    fun sendEnterKey() {
        val inputConnection = currentInputConnection ?: return
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }
    
    /**
     * Inserts a space character
     */
    fun insertSpace() {
        val inputConnection = currentInputConnection ?: return
        inputConnection.commitText(" ", 1)
    }
    
    /**
     * Perform undo operation
     */
    fun performUndo() {
        Log.d(TAG, "Performing undo operation")
        val inputConnection = currentInputConnection
        if (inputConnection == null) {
            Log.w(TAG, "No input connection available for undo")
            return
        }
        
        // If there is nothing to undo, the method returns before clearing, so the field is left
        // untouched.
        val entry = historyManager.undo()
        if (entry == null) {
            Log.d(TAG, "No history available for undo")
            return
        }
        
        // Failures are only logged. historyManager.undo() has already been called at this point
        // and is not informed.
        try {
            // Select the current text; the commitText below replaces it
            inputConnection.performContextMenuAction(android.R.id.selectAll)
            
            // Restore previous text
            inputConnection.commitText(entry.textAfter, 1)
            
            // Restore cursor position (bounded by text length)
            val targetCursorPos = minOf(entry.cursorPosition, entry.textAfter.length)
            inputConnection.setSelection(targetCursorPos, targetCursorPos)
            
            // take(20) limits the logged text to its first 20 characters.
            Log.d(TAG, "Undo completed: restored '${entry.textAfter.take(20)}...' (cursor: $targetCursorPos)")
        } catch (e: Exception) {
            Log.e(TAG, "Error performing undo", e)
        }
    }
    
    /**
     * Perform redo operation
     */
    fun performRedo() {
        Log.d(TAG, "Performing redo operation")
        val inputConnection = currentInputConnection
        if (inputConnection == null) {
            Log.w(TAG, "No input connection available for redo")
            return
        }
        
        // If there is nothing to redo, the method returns before clearing, so the field is left
        // untouched.
        val entry = historyManager.redo()
        if (entry == null) {
            Log.d(TAG, "No redo history available")
            return
        }
        
        try {
            // Select the current text; the commitText below replaces it
            inputConnection.performContextMenuAction(android.R.id.selectAll)
            
            // Restore next text
            inputConnection.commitText(entry.textAfter, 1)
            
            // Restore cursor position (bounded by text length)
            val targetCursorPos = minOf(entry.cursorPosition, entry.textAfter.length)
            inputConnection.setSelection(targetCursorPos, targetCursorPos)
            
            Log.d(TAG, "Redo completed: restored '${entry.textAfter.take(20)}...' (cursor: $targetCursorPos)")
        } catch (e: Exception) {
            Log.e(TAG, "Error performing redo", e)
        }
    }
    
    /**
     * Clears text immediately when entering Command Mode
     */
    fun clearAllForCommandMode() {
        val inputConnection = currentInputConnection ?: return
        clearAllTextComprehensive(inputConnection)
    }
    
    /**
     * Inserts refined text, replacing all existing content
     */
    fun commitRefinedText(refinedText: String) {
        val inputConnection = currentInputConnection ?: return
        
        // Record current state before replacement for history
        val beforeText = getAllTextFromInputField(inputConnection)
        
        // Clear all existing text and insert the refined version
        clearAllTextComprehensive(inputConnection)
        // An empty refinedText leaves the field cleared, and the change is still recorded in
        // history.
        if (refinedText.isNotEmpty()) {
            inputConnection.commitText(refinedText, 1)
            Log.d(TAG, "Inserted refined text: $refinedText")
        }
        
        // Record the operation in history
        val afterText = getAllTextFromInputField(inputConnection)
        val cursorPos = SafeInputConnection(inputConnection, inputMethodService.currentInputEditorInfo)
            .getCursorPositionSafe(10000)
        historyManager.recordRefinedTextChange(beforeText, afterText, cursorPos)
    }
    
    /**
     * Gets all text from the current input field
     * Used to capture original text before enhancement
     */
    fun getAllTextFromInputField(inputConnection: InputConnection = currentInputConnection!!): String {
        return try {
            val safeConnection = SafeInputConnection(inputConnection, inputMethodService.currentInputEditorInfo)
            
            // WebView inputs can block on text queries, so skip them
            if (safeConnection.isWebViewInput) {
                Log.d(TAG, "getAllTextFromInputField: WebView detected, returning empty to avoid ANR")
                return ""
            }
            
            // Method 1: Get text around the cursor
            val beforeCursor = safeConnection.getTextBeforeCursorSafe(2000)
            val afterCursor = safeConnection.getTextAfterCursorSafe(2000)
            Log.d(TAG, "Method 1 - Text before cursor: ${beforeCursor.length} chars")
            Log.d(TAG, "Method 1 - Text after cursor: ${afterCursor.length} chars")
            
            // Each side is capped at 2000 characters, so at most 4000 come back. Per the
            // InputConnection contract, text inside an active selection sits between the two reads
            // and is not included.
            val allText = beforeCursor + afterCursor
            
            if (allText.isNotEmpty()) {
                Log.d(TAG, "Successfully got all text using Method 1 (cursor-based)")
                return allText
            }
            
            // Method 2: Try extractText (only if not WebView - already checked above)
            val request = ExtractedTextRequest().apply {
                token = 0
                flags = 0
                hintMaxChars = 2000
                hintMaxLines = 100
            }
            
            val extractedText: ExtractedText? = inputConnection.getExtractedText(request, 0)
            // A null or empty extraction falls through to Method 3.
            if (extractedText?.text?.isNotEmpty() == true) {
                Log.d(TAG, "Successfully got all text using Method 2 (extractText)")
                return extractedText.text.toString()
            }
            
            // Method 3: Try select all and get selection
            try {
                // Reaching this point changes the field's selection as a side effect. It runs only
                // when Methods 1 and 2 both returned nothing.
                inputConnection.performContextMenuAction(android.R.id.selectAll)
                val selectedText = safeConnection.getSelectedTextSafe()
                if (selectedText.isNotEmpty()) {
                    Log.d(TAG, "Successfully got all text using Method 3 (select all)")
                    // Move the cursor to the end of the selected text
                    inputConnection.setSelection(selectedText.length, selectedText.length)
                    return selectedText
                }
            } catch (e: Exception) {
                Log.w(TAG, "Method 3 (select all) failed", e)
            }
            
            Log.d(TAG, "All methods failed to get text, returning Method 1 result")
            // allText is empty here, because a non-empty value would have returned above.
            allText
        } catch (e: Exception) {
            Log.e(TAG, "Error getting all text from input field", e)
            ""
        }
    }
    
    /**
     * Comprehensive method to clear all text from the input field
     */
    fun clearAllTextComprehensive(inputConnection: InputConnection) {
        Log.d(TAG, "Starting comprehensive text clearing")
        try {
            // First, try to get all text from the input field
            val allText = getAllTextFromInputField(inputConnection)
            
            if (allText.isNotEmpty()) {
                Log.d(TAG, "Strategy 1: Got all text (${allText.length} chars), attempting to clear")
                try {
                    // Try using select all native API first
                    inputConnection.performContextMenuAction(android.R.id.selectAll)
                    // Delete selected text using key events
                    inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                    Log.d(TAG, "Strategy 1a (select all) succeeded")
                    // Success here only means no call threw. The editor may still have ignored the
                    // selection or the key events.
                    return
                } catch (e: Exception) {
                    Log.w(TAG, "Strategy 1a (select all) failed", e)
                    // Fallback: set selection to the entire text range
                    try {
                        // allText can be capped by the reads in getAllTextFromInputField, so this
                        // range may cover only the start of a longer field.
                        inputConnection.setSelection(0, allText.length)
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                        Log.d(TAG, "Strategy 1b (set selection) succeeded")
                        return
                    } catch (e2: Exception) {
                        Log.w(TAG, "Strategy 1b (set selection) failed", e2)
                    }
                }
            }
            
            // Strategy 2: Use deleteSurroundingText with large numbers
            Log.d(TAG, "Strategy 2: Using large range deleteSurroundingText")
            val safeConnection = SafeInputConnection(inputConnection, inputMethodService.currentInputEditorInfo)
            
            // Check if WebView - special handling to prevent ANR
            if (safeConnection.isWebViewInput) {
                Log.d(TAG, "Strategy 2: WebView detected, using key events instead")
                // For WebView, avoid getTextBeforeCursorSafe and use key events
                inputConnection.performContextMenuAction(android.R.id.selectAll)
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                return
            }
            
            val textBefore = safeConnection.getTextBeforeCursorSafe(10000)
            val textAfter = safeConnection.getTextAfterCursorSafe(10000)
            val lengthBefore = textBefore.length
            val lengthAfter = textAfter.length
            
            if (lengthBefore > 0 || lengthAfter > 0) {
                // This removes text on both sides of the cursor. For "hello world" with the cursor
                // after "hello", it is deleteSurroundingText(5, 6). Each side is limited to what
                // the 10000-character reads returned.
                inputConnection.deleteSurroundingText(lengthBefore, lengthAfter)
                Log.d(TAG, "Strategy 2 succeeded: cleared $lengthBefore chars before cursor, $lengthAfter chars after cursor")
                return
            }
            
            // Strategy 3: Try using ExtractedText to get full text and then delete
            Log.d(TAG, "Strategy 3: Using ExtractedText to get full text")
            val request = ExtractedTextRequest().apply {
                token = 0
                flags = 0
                hintMaxChars = 100000  // Try to get a very large amount
                hintMaxLines = 10000
            }
            
            // hintMaxChars is only a hint. The length used below is whatever the editor actually
            // returned.
            val extractedText: ExtractedText? = inputConnection.getExtractedText(request, 0)
            if (extractedText?.text?.isNotEmpty() == true) {
                val fullTextLength = extractedText.text.length
                // Select all text and delete
                inputConnection.setSelection(0, fullTextLength)
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                Log.d(TAG, "Strategy 3 succeeded: cleared $fullTextLength chars using extractText")
                return
            }
            
            // Strategy 4: Last resort - simulate multiple backspace key events
            Log.d(TAG, "Strategy 4: Using multiple delete key events as last resort")
            try {
                // selectAll comes first so the first delete removes the selection. The remaining
                // events act as backspaces.
                inputConnection.performContextMenuAction(android.R.id.selectAll)
                // Send delete key events multiple times to ensure clearing
                repeat(11) {
                    inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                }
                Log.d(TAG, "Strategy 4 executed (select all and multiple deletes)")
            } catch (e: Exception) {
                Log.w(TAG, "Strategy 4 failed", e)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during comprehensive text clearing", e)
        }
    }
    
    /**
     * Gets current input context information from the input connection
     */
    fun getInputContextInfo(): InputContextInfo {
        // With no connection, this returns an InputContextInfo built from its defaults.
        val inputConnection = currentInputConnection 
            ?: return InputContextInfo()
        
        val safeConnection = SafeInputConnection(inputConnection, inputMethodService.currentInputEditorInfo)
        
        // Try to get selected text first (for edit mode)
        val selectedText = safeConnection.getSelectedTextSafe()
        
        // If no text is selected, try to get all text from the input field
        val allText = if (selectedText.isNotEmpty()) {
            selectedText
        } else {
            // With nothing selected, this falls back to the whole field, which may move the
            // selection (see Method 3).
            getAllTextFromInputField(inputConnection)
        }
        
        return InputContextInfo(
            originalContent = allText,
            fullContent = allText
        )
    }
}
