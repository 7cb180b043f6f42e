/*
 * Wraps an input connection and its editor info so that text reads are skipped when the field
 * looks like a web or browser field, and fall back to empty or zero values when there is no
 * connection or a read throws. The lazy isWebViewInput check runs once per instance. The check is
 * a chain of heuristics over the input type, the connection's class name, a wrapped target found
 * by reflection, the package name and editor metadata. Every public read goes through
 * shouldSkipIpc first and then calls the connection inside a try block. Skip logging is throttled
 * by a timestamp shared by all instances.
 */
package com.telmelio.ai.domain.keyboard.service

import android.text.InputType
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

/**
 * Safe wrapper for InputConnection that avoids ANRs
 * when interacting with WebView input fields.
 * Detects WebView context and skips IPC calls when necessary.
 */
class SafeInputConnection(
    private val inputConnection: InputConnection?,
    private val editorInfo: EditorInfo?
) {
    companion object {
        private const val TAG = "SafeInputConnection"
        private const val IPC_TIMEOUT_MS = 500L
        
        /**
         * Lives in the companion, so one timestamp throttles skip logs across every instance, not
         * per connection.
         */
        private var lastWebViewSkipLog: Long = 0
        private const val LOG_THROTTLE_MS = 5000L
    }
    
    /**
     * Determines if the input field is associated with a WebView.
     */
    val isWebViewInput: Boolean by lazy {
        // Lazy, so the heuristics run once on first access and the answer is then fixed for this
        // instance. Checks run in order and the first match returns true. A null editorInfo gives
        // inputType 0, which passes no variation test.
        val inputType = editorInfo?.inputType ?: 0
        // Masking keeps only the variation bits, so TYPE_CLASS_TEXT or
        // TYPE_TEXT_VARIATION_WEB_EDIT_TEXT yields the web edit variation regardless of class or
        // flag bits.
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        
        val isWebViewVariation = variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT ||
                                 variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
                                 variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        
        if (isWebViewVariation) {
            Log.d(TAG, "WebView detected via inputType variation: $variation (inputType: $inputType)")
            return@lazy true
        }
        
        // A null connection gives an empty name, which matches none of the substrings below.
        val inputConnectionClassName = inputConnection?.javaClass?.name?.lowercase() ?: ""
        if (inputConnectionClassName.contains("chromium") || 
            inputConnectionClassName.contains("org.chromium") ||
            inputConnectionClassName.contains("webkit") ||
            inputConnectionClassName.contains("webview") ||
            inputConnectionClassName.contains("imeadapter")) {
            Log.d(TAG, "WebView detected via Chromium InputConnection: $inputConnectionClassName")
            return@lazy true
        }
        
        // A generic wrapper's own class name says nothing, so the wrapped target is inspected by
        // reflection instead.
        if (inputConnectionClassName.contains("inputconnectionwrapper")) {
            if (checkWrappedConnectionIsWebView(inputConnection)) {
                Log.d(TAG, "WebView detected via Chromium InputConnection: $inputConnectionClassName")
                return@lazy true
            }
        }
        
        val packageName = editorInfo?.packageName?.lowercase() ?: ""
        // Matches either a package prefix or an exact, lowercased package name from the fixed set.
        val standaloneBrowserPkg = packageName.startsWith("org.mozilla.") ||
                                   packageName in setOf(
                                       "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary",
                                       "com.opera.browser", "com.opera.mini.native", "com.brave.browser",
                                       "com.microsoft.emmx", "com.duckduckgo.mobile.android", "com.sec.android.app.sbrowser",
                                       "com.ucmobile.intl", "com.kiwibrowser.browser"
                                   )
        if (standaloneBrowserPkg) {
            Log.d(TAG, "WebView detected via standalone browser: $packageName")
            return@lazy true
        }

        val fieldName = editorInfo?.fieldName?.lowercase() ?: ""
        val hintText = editorInfo?.hintText?.toString()?.lowercase() ?: ""
        val privateOptions = editorInfo?.privateImeOptions?.lowercase() ?: ""
        val isInputMethodKeyboard = privateOptions.contains("com.google.android.inputmethod")
        val hasWebViewFieldName = fieldName.contains("webview")
        // For example, "email" is not messy, while "field1" (digit) or any name over 20 characters
        // is.
        val hasMessyFieldName = fieldName.length > 20 || fieldName.matches(Regex(".*\\d+.*")) // regex for numbers
        
        if (isInputMethodKeyboard || hasWebViewFieldName || (fieldName.isNotEmpty() && hasMessyFieldName)) {
            Log.d(TAG, "WebView detected via EditorInfo hints: fieldName='$fieldName', privateImeOptions='$privateOptions'")
            return@lazy true
        }
        
        // Final heuristic: our own app with no EditorInfo metadata at all
        val isOwnApp = packageName == "com.telmelio.ai"
        // All three fields must be null. A variation of 0 with a non-zero inputType means only a
        // class was set, such as a bare TYPE_CLASS_TEXT.
        val hasNoMetadata = editorInfo?.fieldName == null && editorInfo?.hintText == null && editorInfo?.privateImeOptions == null
        if (isOwnApp && hasNoMetadata && variation == 0 && inputType != 0) {
            Log.d(TAG, "WebView detected via heuristic: own app with no EditorInfo metadata (inputType=$inputType)")
            return@lazy true
        }
        
        // No heuristic matched, so reads go through to the connection.
        false
    }
    
    /**
     * Checks if an InputConnectionWrapper is wrapping a WebView's InputConnection.
     */
    private fun checkWrappedConnectionIsWebView(ic: InputConnection?): Boolean {
        // Reads the wrapper's mTarget field and applies the same class-name substring test to the
        // object it points at. Any reflection failure yields false.
        if (ic == null) return false
        try {
            val wrapperClass = ic.javaClass
            // Try both declared in class and inherited (in case it's a superclass field)
            var field = try {
                // getDeclaredField sees only fields declared on this exact class, so inherited
                // fields need the fallback below.
                wrapperClass.getDeclaredField("mTarget")
            } catch (e: NoSuchFieldException) {
                // Only the direct superclass is searched. If it also lacks the field, the
                // exception reaches the outer catch and the method returns false.
                wrapperClass.superclass?.getDeclaredField("mTarget")
            }
            
            if (field != null) {
                // Needed to read a non-public field. If access is refused, the exception is caught
                // below.
                field.isAccessible = true
                val target = field.get(ic)
                val targetClassName = target?.javaClass?.name?.lowercase() ?: ""
                val isWebView = targetClassName.contains("chromium") ||
                                targetClassName.contains("webkit") ||
                                targetClassName.contains("webview") ||
                                targetClassName.contains("imeadapter")
                if (isWebView) {
                    Log.d(TAG, "Wrapped InputConnection is WebView: $targetClassName")
                }
                return isWebView
            }
        } catch (e: Exception) {
            // Reflection failed
        }
        return false
    }
    
    /**
     * Implements a safe check before any IPC call.
     */
    private fun shouldSkipIpc(operationName: String): Boolean {
        // Returning true makes the caller return its default ("" or 0) without touching the
        // connection.
        if (inputConnection == null) {
            Log.d(TAG, "$operationName: InputConnection is null, skipping")
            return true
        }
        
        if (isWebViewInput) {
            val now = System.currentTimeMillis()
            // For example, skips at 0, 3000 and 6000 ms log only at 0 and 6000, since 3000 − 0 is
            // not over 5000.
            if (now - lastWebViewSkipLog > LOG_THROTTLE_MS) {
                Log.d(TAG, "$operationName: Skipping for WebView input to prevent ANR")
                lastWebViewSkipLog = now
            }
            // Web-like fields are always skipped, so every read on them returns its default even
            // when the connection exists.
            return true
        }
        
        return false
    }
    
    fun getTextBeforeCursorSafe(length: Int, flags: Int = 0): String {
        // Callers cannot tell an empty field from a skipped or failed read, because both give "".
        if (shouldSkipIpc("getTextBeforeCursor")) return ""
        
        return try {
            val result: CharSequence? = inputConnection?.getTextBeforeCursor(length, flags)
            result?.toString() ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "getTextBeforeCursor failed: ${e.message}")
            ""
        }
    }
    
    fun getTextAfterCursorSafe(length: Int, flags: Int = 0): String {
        if (shouldSkipIpc("getTextAfterCursor")) return ""
        
        return try {
            val result: CharSequence? = inputConnection?.getTextAfterCursor(length, flags)
            result?.toString() ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "getTextAfterCursor failed: ${e.message}")
            ""
        }
    }
    
    fun getSelectedTextSafe(flags: Int = 0): String {
        if (shouldSkipIpc("getSelectedText")) return ""
        
        return try {
            val result: CharSequence? = inputConnection?.getSelectedText(flags)
            result?.toString() ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "getSelectedText failed: ${e.message}")
            ""
        }
    }
    
    fun getFullContentSafe(maxLength: Int = 10000): String {
        if (shouldSkipIpc("getFullContent")) return ""
        
        return try {
            // Two separate calls, each capped at maxLength, so the result can reach twice
            // maxLength. For example, "hello" with the cursor after "he" gives "he" + "llo". The
            // text can change between the two calls.
            val before = inputConnection?.getTextBeforeCursor(maxLength, 0)?.toString() ?: ""
            val after = inputConnection?.getTextAfterCursor(maxLength, 0)?.toString() ?: ""
            before + after
        } catch (e: Exception) {
            Log.w(TAG, "getFullContent failed: ${e.message}")
            ""
        }
    }

    fun getCursorPositionSafe(maxLength: Int = 10000): Int {
        if (shouldSkipIpc("getCursorPosition")) return 0
        
        return try {
            // The position is the length of the text before the cursor, so it is capped at
            // maxLength. A cursor at 15000 with the default gives 10000.
            inputConnection?.getTextBeforeCursor(maxLength, 0)?.length ?: 0
        } catch (e: Exception) {
            Log.w(TAG, "getCursorPosition failed: ${e.message}")
            0
        }
    }
    
    /**
     * Calls made through this reference bypass the skip checks and exception handling above.
     */
    fun getRawConnection(): InputConnection? = inputConnection
    
    fun isAvailable(): Boolean = inputConnection != null
}

fun createSafeInputConnection(
    inputConnection: InputConnection?,
    editorInfo: EditorInfo?
): SafeInputConnection {
    return SafeInputConnection(inputConnection, editorInfo)
}
