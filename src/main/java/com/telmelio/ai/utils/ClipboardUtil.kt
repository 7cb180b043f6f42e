/*
 * Wraps the system clipboard in a process-wide singleton with two separate paths. For monitoring,
 * initialize caches a ClipboardManager and registers one system change listener that reads the
 * first clip item and forwards non-empty text to every registered ClipboardChangeListener; cleanup
 * unregisters that listener and drops all callers' listeners. For copying, copyToClipboard moves
 * itself onto the main looper when needed, writes plain text through a manager looked up from the
 * given context, reads it back to compare, and reports the result with toasts. getClipboardContent
 * and clearClipboard rely on the cached manager, so their behaviour depends on whether initialize
 * has run.
 */
package com.telmelio.ai.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Utility for clipboard operations
 * Provides copy functionality with verification, error handling, and change monitoring
 */
object ClipboardUtil {
    private const val TAG = "ClipboardUtil"

    // Standard toast messages for consistency
    const val MSG_REFERRAL_CODE_COPIED = "Referral code copied to clipboard"
    const val MSG_REFERRAL_LINK_COPIED = "Referral link copied to clipboard"
    const val MSG_ERROR_MESSAGE_COPIED = "Error message copied to clipboard"
    const val MSG_PIN_ID_COPIED = "PIN ID copied to clipboard"
    const val MSG_SCORE_DETAIL_COPIED = "Score detail copied to clipboard"
    const val MSG_PROFILE_SUMMARY_COPIED = "Profile summary copied to clipboard"

    // Clipboard monitoring support
    private var clipboardManager: ClipboardManager? = null
    /**
     * A copy-on-write list iterates over a snapshot, so listeners may add or remove themselves
     * from inside onClipboardChanged without disturbing the notification loop.
     */
    private val clipboardListeners = CopyOnWriteArrayList<ClipboardChangeListener>()
    /**
     * Kept so the exact instance registered with the system can later be removed by initialize or
     * cleanup.
     */
    private var clipChangeListener: ClipboardManager.OnPrimaryClipChangedListener? = null

    interface ClipboardChangeListener {
        fun onClipboardChanged(content: String)
    }

    /**
     * Initialize clipboard monitoring capabilities
     */
    fun initialize(context: Context) {
        // Each call removes the previously registered system listener before registering a new one,
        // so only one is active and cleanup can remove it.
        try {
            clipChangeListener?.let { clipboardManager?.removePrimaryClipChangedListener(it) }
            clipChangeListener = null
            // A failed cast leaves clipboardManager null, in which case no system listener is
            // registered and monitoring stays off.
            clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            setupClipboardListener()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize clipboard manager", e)
        }
    }

    /**
     * Set up clipboard change monitoring
     */
    private fun setupClipboardListener() {
        clipboardManager?.let { manager ->
            val changeListener = ClipboardManager.OnPrimaryClipChangedListener {
                try {
                    // Called without a context, so it reads through the cached manager that
                    // initialize stored.
                    val content = getClipboardContent()
                    // An empty result, such as after clearClipboard or when the first item has no
                    // text, notifies no listener.
                    if (content.isNotEmpty()) {
                        clipboardListeners.forEach { listener ->
                            try {
                                listener.onClipboardChanged(content)
                            } catch (e: Exception) {
                                Log.w(TAG, "Error notifying clipboard listener", e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling clipboard change", e)
                }
            }
            clipChangeListener = changeListener
            manager.addPrimaryClipChangedListener(changeListener)
            Log.d(TAG, "Clipboard listener set up successfully")
        }
    }

    /**
     * Get current clipboard content
     */
    fun getClipboardContent(context: Context? = null): String {
        return try {
            // The cached manager wins; the context is consulted only when initialize has not set
            // one, and with neither the result is an empty string.
            val manager = clipboardManager ?: context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            manager?.primaryClip?.let { clip ->
                if (clip.itemCount > 0) {
                    (clip.getItemAt(0).text?.toString() ?: "").also {
                        Log.d(TAG, "Retrieved clipboard content (${it.length} chars)")
                    }
                } else ""
            } ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get clipboard content", e)
            ""
        }
    }

    /**
     * Add clipboard change listener
     */
    fun addClipboardListener(listener: ClipboardChangeListener) {
        // No duplicate check: a listener added twice is notified twice per change, and each
        // removeClipboardListener call drops one occurrence.
        clipboardListeners.add(listener)
        Log.d(TAG, "Added clipboard listener, total: ${clipboardListeners.size}")
    }

    /**
     * Remove clipboard change listener
     */
    fun removeClipboardListener(listener: ClipboardChangeListener) {
        clipboardListeners.remove(listener)
        Log.d(TAG, "Removed clipboard listener, remaining: ${clipboardListeners.size}")
    }

    /**
     * Clear clipboard
     */
    fun clearClipboard() {
        try {
            val emptyClip = ClipData.newPlainText("", "")
            // Uses only the cached manager, so before initialize this writes nothing yet still
            // logs that the clipboard was cleared.
            clipboardManager?.setPrimaryClip(emptyClip)
            Log.d(TAG, "Clipboard cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing clipboard", e)
        }
    }

    /**
     * Clean up monitoring resources
     */
    fun cleanup() {
        try {
            // The cached clipboardManager is kept, so getClipboardContent and clearClipboard keep
            // working after cleanup; a later initialize registers a fresh system listener.
            clipChangeListener?.let { listener ->
                clipboardManager?.removePrimaryClipChangedListener(listener)
            }
            clipboardListeners.clear()
            clipChangeListener = null
            Log.d(TAG, "Clipboard resources cleaned up")
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up clipboard resources", e)
        }
    }

    /**
     * Copies text to the clipboard and verifies the result
     *
     * @param context Android context
     * @param text Text to copy to clipboard
     * @param showToast Whether to show a toast notification
     * @param toastMessage Custom toast message (if null, default message will be used)
     */
    fun copyToClipboard(
        context: Context,
        text: String,
        showToast: Boolean = true,
        toastMessage: String? = null
    ) {
        // Ensure we only run on the main thread for toast messages
        Handler(Looper.getMainLooper()).let { handler ->
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // From a background thread the whole call is re-posted to the main looper and this
                // call returns at once, so the copy and any toast happen later, after the caller
                // has moved on.
                handler.post {
                    copyToClipboard(context, text, showToast, toastMessage)
                }
                return
            }
        }

        try {
            // Only the first 50 characters go to this log line, but the verification failure below
            // logs both full strings.
            Log.d(TAG, "Attempting to copy text: ${text.take(50)}...")

            // Validate input
            if (text.isBlank()) {
                // isBlank also rejects whitespace-only text, so "   " is not copied and the
                // clipboard keeps its previous content.
                Log.w(TAG, "Text is blank, nothing to copy")
                if (showToast) {
                    Toast.makeText(context, "Nothing to copy", Toast.LENGTH_SHORT).show()
                }
                return
            }

            // Obtain clipboard service
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // The manager is looked up from the given context on every call, independent of the
            // one cached for monitoring.
            if (clipboard == null) {
                Log.e(TAG, "ClipboardManager is null")
                if (showToast) {
                    Toast.makeText(context, "Clipboard service not available", Toast.LENGTH_SHORT).show()
                }
                return
            }

            val clip = ClipData.newPlainText("text", text)
            clipboard.setPrimaryClip(clip)

            // Verify copy was successful
            val verifyClip = clipboard.primaryClip
            // Success requires at least one item whose text equals the input exactly, e.g. copying
            // "ABC" passes only if "ABC" is read straight back.
            if (verifyClip != null && verifyClip.itemCount > 0) {
                val copiedText = verifyClip.getItemAt(0).text?.toString()
                if (copiedText == text) {
                    Log.d(TAG, "Text copied successfully")
                    if (showToast) {
                        val message = toastMessage ?: "Copied to clipboard"
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.e(TAG, "Copy verification failed. Expected: $text, Got: $copiedText")
                    if (showToast) {
                        Toast.makeText(context, "Copy failed - verification error", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Log.e(TAG, "Copy verification failed - no clipboard content")
                if (showToast) {
                    Toast.makeText(context, "Copy failed - no content", Toast.LENGTH_SHORT).show()
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy text", e)
            if (showToast) {
                // Any exception, including one from the read-back, ends here; the toast shows the
                // exception's message, which reads "null" when it has none.
                Toast.makeText(context, "Failed to copy: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
