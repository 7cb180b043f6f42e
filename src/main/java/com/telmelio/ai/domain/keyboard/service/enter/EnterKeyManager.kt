package com.telmelio.ai.domain.keyboard.service.enter

import android.inputmethodservice.InputMethodService
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

/**
 * Simplified Enter Key Manager
 */
class EnterKeyManager(
    private val inputMethodService: InputMethodService
) {
    
    companion object {
        private const val TAG = "EnterKeyManager"
    }
    
    // Store current editor info for action mode
    private var currentEditorInfo: EditorInfo? = null
    
    /**
     * Called when input starts - store editor info for action mode
     */
    fun onStartInput(editorInfo: EditorInfo?, restarting: Boolean) {
        Log.d(TAG, "onStartInput called, restarting=$restarting")
        // Stored even when null; handleEnterKey then skips the editor-based rules and only hides
        // the keyboard.
        currentEditorInfo = editorInfo
        
        editorInfo?.let { info ->
            Log.d(TAG, "Input info - Action: ${info.imeOptions and EditorInfo.IME_MASK_ACTION}, " +
                    "NoEnterAction: ${(info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0}, " +
                    "MultiLine: ${(info.inputType and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0}")
        }
    }
    
    /**
     * Called when input finishes - clear editor info
     */
    fun onFinishInput() {
        Log.d(TAG, "onFinishInput called")
        // Enter pressed after this point takes the null-EditorInfo path and hides the keyboard.
        currentEditorInfo = null
    }
    
    /**
     * Handle Enter key press based on editor context
     * 
     * Logic for purple (action) mode:
     * - If IME_FLAG_NO_ENTER_ACTION is set and the field is multiline text -> Newline
     * - If ACTION_NEXT/GO/SEARCH/SEND explicitly set -> Perform Action
     * - If ACTION_DONE but multiline -> Newline (prefer manual line break)
     * - Fallback for multiline -> Newline, otherwise hide keyboard
     * 
     * @return false if there is no InputConnection, true otherwise
     */
    fun handleEnterKey(): Boolean {
        Log.d(TAG, "handleEnterKey called")
        
        val inputConnection = inputMethodService.currentInputConnection
        
        if (inputConnection == null) {
            Log.e(TAG, "InputConnection is null")
            return false
        }
        
        // Without EditorInfo there is no action or input type to check, so the keyboard is hidden
        // and the key still counts as handled.
        val editorInfo = currentEditorInfo
        if (editorInfo == null) {
            Log.w(TAG, "EditorInfo is null, falling back to default")
            inputMethodService.requestHideSelf(0)
            return true
        }
        
        // The mask keeps only the action value, so flag bits such as IME_FLAG_NO_ENTER_ACTION
        // don't change the comparisons below.
        val action = editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
        val noEnterAction = (editorInfo.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        // Flag bits are read per input class, so the multiline bit only counts for text-class
        // fields.
        val isTextType = (editorInfo.inputType and android.text.InputType.TYPE_MASK_CLASS) == android.text.InputType.TYPE_CLASS_TEXT
        val isMultiLine = (editorInfo.inputType and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        
        // 1. No Enter action flag -> Newline for multiline text
        if (noEnterAction) {
            Log.d(TAG, "IME_FLAG_NO_ENTER_ACTION set, ignoring action and checking for newline")
            // The flag alone does not block an action: single-line or non-text fields fall through
            // to the checks below.
            if (isTextType && isMultiLine) {
                // newCursorPosition 1 places the cursor after the inserted newline.
                inputConnection.commitText("\n", 1)
                return true
            }
        }
        
        // 2. Primary actions (NEXT, GO, SEARCH, SEND) -> Perform Action
        if (action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_GO || 
            action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_SEND) {
            // These actions win over the multiline newline rules below, even in a multiline field.
            Log.d(TAG, "Performing mandatory editor action: $action")
            inputConnection.performEditorAction(action)
            return true
        }
        
        // 3. Multi-line text fields with ACTION_DONE -> Newline (prefer manual line break)
        if (action == EditorInfo.IME_ACTION_DONE && isTextType && isMultiLine) {
            // This check must come before the plain DONE check, or multiline DONE fields would run
            // the action instead of getting a newline.
            Log.d(TAG, "Multiline text with ACTION_DONE detected. Preferring Newline.")
            inputConnection.commitText("\n", 1)
            return true
        }
        
        // 4. ACTION_DONE in non-multiline -> Perform Action (finish/close)
        if (action == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG, "Performing Done action")
            inputConnection.performEditorAction(action)
            return true
        }
        
        // 5. Fallback for multiline text (regardless of action or flag)
        if (isTextType && isMultiLine) {
            // Reached for any remaining action, such as NONE or PREVIOUS, in a multiline text
            // field.
            Log.d(TAG, "Multiline text detected (Default fallback), inserting newline")
            inputConnection.commitText("\n", 1)
            return true
        }
        
        // 6. Default fallback -> Hide keyboard
        Log.d(TAG, "Default action: hiding keyboard")
        // Flags 0 hides the keyboard even when it was shown explicitly.
        inputMethodService.requestHideSelf(0)
        return true
    }
    
    /**
     * Set listener for Enter key state changes (no-op in simplified version)
     */
    fun setOnEnterKeyStateChangedListener(listener: ((String) -> Unit)? = null) {
        // No-op - no dynamic state changes in simplified version
        Log.d(TAG, "setOnEnterKeyStateChangedListener called - no-op in simplified version")
    }
    
    /**
     * Force update (no-op in simplified version)
     */
    fun forceUpdate() {
        Log.d(TAG, "forceUpdate called - no-op in simplified version")
    }
    
    /**
     * Update InputConnection (no-op in simplified version)
     */
    fun updateInputConnection(inputConnection: Any?) {
        Log.d(TAG, "updateInputConnection called - no-op in simplified version")
    }
    
    /**
     * Cleanup (no-op in simplified version)
     */
    fun destroy() {
        Log.d(TAG, "destroy called - no-op in simplified version")
    }
}
