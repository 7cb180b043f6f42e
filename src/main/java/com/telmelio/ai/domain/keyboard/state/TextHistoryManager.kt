package com.telmelio.ai.domain.keyboard.state

import android.util.Log
import java.util.LinkedList

/**
 * Text History Manager for Undo/Redo functionality
 * 
 * Manages text editing history for refined input.
 * Non-refined operations are ignored.
 * 
 * Features:
 * - Undo/redo for recorded refined text changes
 * - History size management with automatic cleanup of the oldest entries
 */
class TextHistoryManager private constructor() {

    /**
     * Single process-wide instance, so every caller shares one undo and redo history.
     */
    companion object {
        private const val TAG = "TextHistoryManager"
        /**
         * Caps the undo stack only. Undo + redo never exceeds 20, since redo is filled only by
         * undo and is cleared on each new record.
         */
        private const val MAX_HISTORY_SIZE = 20 // Keep reasonable history size
        
        
        /**
         * Volatile lets the unlocked first read see an instance built by another thread; the
         * second null check under the lock stops two instances being created.
         */
        @Volatile
        private var INSTANCE: TextHistoryManager? = null
        
        fun getInstance(): TextHistoryManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TextHistoryManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * History Entry containing text state before and after an operation
     */
    data class HistoryEntry(
        val textBefore: String,
        val textAfter: String,
        val cursorPosition: Int,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    @Deprecated("Use recordRefinedTextChange instead")
    enum class OperationType {
        TEXT_INPUT, TEXT_DELETE, TEXT_REPLACE, TEXT_CLEAR, TEXT_PASTE
    }
    
    // History stacks
    private val undoStack = LinkedList<HistoryEntry>()
    private val redoStack = LinkedList<HistoryEntry>()
    
    // Current state
    var currentText = ""
        private set
    var currentCursorPosition = 0
        private set
    
    /**
     * Record a refined text change operation (only for refined input)
     */
    fun recordRefinedTextChange(textBefore: String, textAfter: String, cursorPosition: Int) {
        // Only record if text actually changed
        if (textBefore == textAfter) {
            // Returns before the redo stack is cleared, so a no-op record keeps redo available.
            Log.d(TAG, "Text unchanged, not recording")
            return
        }
        
        // Create new entry
        val entry = HistoryEntry(textBefore, textAfter, cursorPosition)
        
        // Add to undo stack
        undoStack.addLast(entry)
        
        // Clear redo stack on new operation
        redoStack.clear()
        
        // Limit history size
        while (undoStack.size > MAX_HISTORY_SIZE) {
            // Evicts the oldest entries first; the 21st record drops the first change for good.
            undoStack.removeFirst()
        }
        
        // Update current state
        currentText = textAfter
        // Clearing redo above means a new change after an undo discards the undone branch.
        currentCursorPosition = cursorPosition
        
        // Shows at most 20 characters of each text; the "..." is added even to shorter texts.
        Log.d(TAG, "Recorded refined text change: '${textBefore.take(20)}...' -> '${textAfter.take(20)}...'")
        Log.d(TAG, "Undo stack size: ${undoStack.size}, Redo stack size: ${redoStack.size}")
    }
    
    
    /**
     * Undo the last operation
     */
    fun undo(): HistoryEntry? {
        if (undoStack.isEmpty()) {
            Log.d(TAG, "No undo history available")
            return null
        }
        
        val lastOperation = undoStack.removeLast()
        
        // Move a copy of the operation to the redo stack
        val redoEntry = HistoryEntry(
            lastOperation.textBefore,
            lastOperation.textAfter,
            lastOperation.cursorPosition
        )
        // The copy gets a fresh timestamp from the default parameter and keeps the recorded
        // before/after direction.
        redoStack.addLast(redoEntry)
        
        // Update current state to previous state
        currentText = lastOperation.textBefore
        // Clamps the cursor to the restored text, e.g. cursor 7 on "abc" gives 3; empty text gives
        // 0.
        currentCursorPosition = if (lastOperation.textBefore.isNotEmpty()) {
            // Ensure cursor position is valid
            minOf(lastOperation.cursorPosition, lastOperation.textBefore.length)
        } else {
            0
        }
        
        Log.d(TAG, "Undo: reverting to '${lastOperation.textBefore.take(20)}...'")
        Log.d(TAG, "Undo stack size: ${undoStack.size}, Redo stack size: ${redoStack.size}")
        
        // Return the operation that should be applied (in reverse)
        return HistoryEntry(
            textBefore = lastOperation.textAfter,
            textAfter = lastOperation.textBefore,
            cursorPosition = currentCursorPosition
        )
    }
    
    /**
     * Redo the last undone operation
     */
    fun redo(): HistoryEntry? {
        if (redoStack.isEmpty()) {
            Log.d(TAG, "No redo history available")
            return null
        }
        
        val lastUndoneOperation = redoStack.removeLast()
        
        // Add back to undo stack
        undoStack.addLast(lastUndoneOperation)
        
        // Update current state
        currentText = lastUndoneOperation.textAfter
        // Unlike undo, the stored cursor is used as is, not clamped to textAfter.
        currentCursorPosition = lastUndoneOperation.cursorPosition
        
        Log.d(TAG, "Redo: restoring to '${lastUndoneOperation.textAfter.take(20)}...'")
        Log.d(TAG, "Undo stack size: ${undoStack.size}, Redo stack size: ${redoStack.size}")
        
        // Return the operation that should be applied
        return HistoryEntry(
            textBefore = lastUndoneOperation.textBefore,
            textAfter = lastUndoneOperation.textAfter,
            cursorPosition = lastUndoneOperation.cursorPosition
        )
    }
    
    /**
     * Check if undo is available
     */
    fun canUndo(): Boolean {
        return undoStack.isNotEmpty()
    }
    
    /**
     * Check if redo is available
     */
    fun canRedo(): Boolean {
        return redoStack.isNotEmpty()
    }
    
    
    /**
     * Clear all history
     */
    fun clearHistory() {
        undoStack.clear()
        redoStack.clear()
        currentText = ""
        currentCursorPosition = 0
        
        Log.d(TAG, "History cleared")
    }
    
    /**
     * 更新当前状态（用于外部状态同步）
     */
    fun updateCurrentState(text: String, cursorPosition: Int) {
        // Syncs state only and records nothing, so undo and redo stacks are untouched.
        currentText = text
        currentCursorPosition = cursorPosition
        Log.d(TAG, "Current state updated: '${text.take(20)}...' (cursor: $cursorPosition)")
    }
    
    /**
     * Get previous state for undo (legacy interface support)
     */
    @Deprecated("Use undo() instead", ReplaceWith("undo()"))
    fun getPreviousState(): HistoryEntry? {
        // Pops the undo stack exactly as undo() does.
        return undo()
    }
    
    /**
     * Record operation (legacy interface support)
     */
    @Deprecated("Use recordRefinedTextChange instead")
    fun recordOperation(
        operationType: OperationType,
        textBefore: String,
        textAfter: String,
        cursorPosition: Int,
        selectionStart: Int = -1,
        selectionEnd: Int = -1
    ) {
        // Non-refined operations are not recorded
        Log.d(TAG, "Ignoring non-refined operation: ${operationType.name}")
    }
}
