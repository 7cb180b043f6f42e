/*
 * Builds keyboard analytics events as Bundles and passes them to the shared AnalyticsManager,
 * using one lazily created process-wide instance.
 */
package com.telmelio.ai.domain.keyboard.analytics

import android.content.Context
import android.os.Bundle
import com.telmelio.ai.utils.AnalyticsManager

/**
 * Keyboard events (AI rewrites, mode switches), sent through the app's AnalyticsManager.
 */
class KeyboardAnalyticsManager private constructor() {

    companion object {
        @Volatile
        private var instance: KeyboardAnalyticsManager? = null

        /**
         * Double-checked locking: the volatile field is read without a lock, and only early
         * callers enter the synchronized block, where the second null check keeps a single
         * instance.
         */
        fun getInstance(): KeyboardAnalyticsManager =
            instance ?: synchronized(this) { instance ?: KeyboardAnalyticsManager().also { instance = it } }
    }

    fun logAIUse(
        context: Context,
        originalText: String,
        refinedText: String,
        processTime: Long,
        commandId: String?,
        instruction: String?,
        appPackage: String,
        appContext: String,
        clipboardText: String
    ) {
        // Texts are sent only as lengths, except instruction, which is sent verbatim or empty;
        // success is false exactly when the refined text starts with ERROR:, so "ERROR: timeout"
        // logs false.
        AnalyticsManager.getInstance().logEvent("ime_ai_use", Bundle().apply {
            putString("app_package", appPackage)
            putString("command_id", commandId ?: "none")
            putString("instruction", instruction ?: "")
            putInt("input_length", originalText.length)
            putInt("output_length", refinedText.length)
            putInt("context_length", appContext.length)
            putInt("clipboard_length", clipboardText.length)
            putLong("process_time_ms", processTime)
            putBoolean("success", !refinedText.startsWith("ERROR:"))
            putString("host_app", context.packageName)
        })
    }

    fun logModeSwitch(from: String, to: String) {
        AnalyticsManager.getInstance().logEvent("ime_mode_switch", Bundle().apply {
            putString("from_mode", from)
            putString("to_mode", to)
        })
    }
}
