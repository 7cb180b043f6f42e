/*
 * Sends text being edited to a remote refine endpoint and returns the rewritten text through
 * callbacks. rewriteAsync launches a coroutine on the IO dispatcher that calls performRewrite,
 * which turns a RewriteRequest into a string map, posts it through OkHttpUtil, parses the JSON
 * reply and reports the outcome to the analytics manager. Only one rewrite job is tracked at a
 * time: starting a new rewrite or calling cancel cancels the previous job, and a cancelled job
 * calls neither callback. Results and error messages are delivered on the main dispatcher, while
 * getCurrentAppInfo separately resolves a package name into a label and package pair.
 */
package com.telmelio.ai.domain.keyboard.speech

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.telmelio.ai.domain.keyboard.analytics.KeyboardAnalyticsManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.safeGetString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles AI text rewriting functionality
 */
class TextRewriter {
    
    private val TAG = "TextRewriter"
    /**
     * The analytics singleton is fetched once per instance, and performRewrite calls logAIUse on
     * it in both the success path and the failure catch.
     */
    private val analyticsManager = KeyboardAnalyticsManager.getInstance()
    
    // Async task management
    private var currentRewriteJob: Job? = null
    
    /**
     * Data class for rewrite request parameters
     */
    data class RewriteRequest(
        val originalText: String,
        val contextBefore: String,
        val contextAfter: String,
        val appName: String,
        val appPackage: String,
        val clipboardText: String,
        val currentDateTime: String,
        val inputType: String,
        val imeOptions: String,
        val fieldName: String,
        val hintText: String,
        val commandId: String? = null,
        val instruction: String? = null
    )
    
    /**
     * Perform AI text rewriting asynchronously
     */
    fun rewriteAsync(
        context: Context,
        request: RewriteRequest,
        callback: (String) -> Unit,
        exceptionCallback: (String) -> Unit
    ) {
        /**
         * Only the text length is logged here, never the text itself.
         */
        Log.d(TAG, "Starting async rewrite for text of length: ${request.originalText.length}")
        
        // Cancel any existing rewrite task
        currentRewriteJob?.cancel()
        
        // Start new async rewrite task
        currentRewriteJob = CoroutineScope(Dispatchers.IO).launch {
            // A fresh scope is created on every call and is not bound to any lifecycle, so the
            // stored Job is the only handle for stopping it.
            try {
                // performRewrite throws on both a server-side rejection and a transport failure,
                // and in either case the exception message ends up in exceptionCallback.
                val result = performRewrite(context, request)
                Log.d(TAG, "Async rewrite completed successfully")
                
                // Call callback on main thread
                withContext(Dispatchers.Main) {
                    // If the job is cancelled before this switch, withContext throws a
                    // CancellationException, and the catch below swallows it.
                    callback(result)
                }
            } catch (e: Exception) {
                // Kotlin's CancellationException is an Exception, so the generic catch would
                // otherwise receive it. Checking for it first keeps a cancelled or superseded job
                // from reporting an error.
                if (e is kotlinx.coroutines.CancellationException) {
                    Log.d(TAG, "Async rewrite cancelled - this is expected when user switches context")
                    return@launch
                }
                
                Log.e(TAG, "Async rewrite failed", e)
                // A null exception message is replaced with a fixed fallback so the callback
                // always receives a non-null string.
                val errorMessage = e.message ?: "Unknown error occurred"
                Log.e(TAG, "Calling exception callback with message: $errorMessage")
                
                // Call exception callback on main thread
                withContext(Dispatchers.Main) {
                    // Messages arrive wrapped twice. For example, a transport error X becomes
                    // "Network request failed: API request failed: X", and a rejection with
                    // message M becomes "Network request failed: Rewrite failed: M".
                    exceptionCallback(errorMessage)
                }
            }
        }
    }
    
    /**
     * Perform the actual AI rewrite request
     */
    private suspend fun performRewrite(context: Context, request: RewriteRequest): String {
        return withContext(Dispatchers.IO) {
            // The timer starts before the request body is built, so processTime covers building,
            // network and parsing.
            val processStartTime = System.currentTimeMillis()
            
            // Log detailed request information
            Log.d(TAG, "=== AI Text Rewrite Request ===")
            Log.d(TAG, "Original text length: ${request.originalText.length}")
            Log.d(TAG, "App context: ${request.appName} (${request.appPackage})")
            Log.d(TAG, "Context before length: ${request.contextBefore.length}")
            Log.d(TAG, "Context after length: ${request.contextAfter.length}")
            Log.d(TAG, "Clipboard text length: ${request.clipboardText.length}")
            Log.d(TAG, "Command ID: ${request.commandId}")
            Log.d(TAG, "Instruction length: ${request.instruction?.length ?: 0}")
            
            // Prepare full content from context
            val fullContent = "${request.contextBefore}${request.originalText}${request.contextAfter}"
            
            // Prepare request body
            val requestBody = mutableMapOf<String, String?>(
                "original_content" to request.originalText,
                "app_name" to request.appName,
                "package" to request.appPackage,
                "full_content" to fullContent,
                "clipboard_text" to request.clipboardText
            )
            
            // Add command and instruction if available
            request.commandId?.let { requestBody["command_id"] = it }
            // commandId and instruction are added only when non-null, so absent values are left
            // out of the body rather than sent as null.
            request.instruction?.let { requestBody["instruction"] = it }
            
            Log.d(TAG, "Request body keys: ${requestBody.keys}")
            
            try {
                // post returns a Kotlin Result whose success value is the parsed JSON object read
                // below through get, keySet and safeGetString.
                val result = OkHttpUtil.getInstance(context)
                    .post("/personal_ai/refine", requestBody as Map<String, Any?>)
                
                // The value of fold becomes the return value of withContext. Exceptions thrown
                // inside either lambda escape fold and are handled by the catches below.
                result.fold(
                    onSuccess = { json ->
                        // Parse JSON response
                        Log.d(TAG, "=== AI Text Rewrite Response ===")
                        Log.d(TAG, "Response keys: ${json.keySet()}")
                        
                        val success = json.get("success")?.asBoolean ?: false
                        
                        if (!success) {
                            // This branch runs when the success field is missing or false. The
                            // exception it throws falls into the generic catch below, so the
                            // failure is also logged to analytics and wrapped again.
                            val message = json.safeGetString("message")
                            Log.e(TAG, "Rewrite failed: $message")
                            throw Exception("Rewrite failed: $message")
                        }
                        
                        // Parse successful response fields
                        val refinedContent = json.safeGetString("refined_content")
                        val originalContent = json.safeGetString("original_content")
                        val platformOptimized = json.safeGetString("platform_optimized")
                        val message = json.safeGetString("message")
                        
                        Log.d(TAG, "=== Rewrite Result ===")
                        Log.d(TAG, "Original length: ${originalContent.length}")
                        Log.d(TAG, "Refined length: ${refinedContent.length}")
                        Log.d(TAG, "Platform: $platformOptimized")
                        Log.d(TAG, "Message: $message")
                        Log.d(TAG, "=== End Result ===")
                        
                        val processTime = System.currentTimeMillis() - processStartTime
                        
                        Log.d(TAG, "✅ LOGGING SUCCESSFUL AI USAGE ✅")
                        Log.d(TAG, "📝 Input Length: ${request.originalText.length}")
                        Log.d(TAG, "📤 Output Length: ${refinedContent.length}")
                        Log.d(TAG, "⏱️ Process Time: ${processTime}ms")
                        Log.d(TAG, "📦 Package: ${request.appPackage}")
                        Log.d(TAG, "🆔 Command ID: ${request.commandId ?: "none"}")
                        Log.d(TAG, "📍 Called from: TextRewriter.performRewrite (success)")
                        
                        analyticsManager.logAIUse(
                            context = context,
                            originalText = request.originalText,
                            refinedText = refinedContent,
                            processTime = processTime,
                            commandId = request.commandId,
                            instruction = request.instruction,
                            appPackage = request.appPackage,
                            appContext = request.originalText,
                            clipboardText = request.clipboardText
                        )
                        
                        // Return the refined content
                        refinedContent
                    },
                    onFailure = { error ->
                        Log.e(TAG, "=== AI Rewrite Error ===")
                        Log.e(TAG, "Original text length: ${request.originalText.length}")
                        Log.e(TAG, "Error type: ${error.javaClass.simpleName}")
                        Log.e(TAG, "Error message: ${error.message}")
                        Log.e(TAG, "=== End Error ===")
                        
                        throw Exception("API request failed: ${error.message}")
                    }
                )
                
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown unchanged so rewriteAsync can recognise it and stay
                // silent. This catch must come before the generic one, because
                // CancellationException is also an Exception.
                Log.d(TAG, "Rewrite request cancelled (expected behavior)")
                throw e
            } catch (e: Exception) {
                // This catch handles exceptions from both fold lambdas (server rejection and
                // transport failure) as well as anything thrown while building or sending the
                // request.
                Log.e(TAG, "Request execution failed", e)
                
                // The elapsed time here is measured up to the point of failure, not to a completed
                // response.
                val processTime = System.currentTimeMillis() - processStartTime
                
                Log.d(TAG, "❌ LOGGING FAILED AI USAGE ❌")
                Log.d(TAG, "📝 Input Length: ${request.originalText.length}")
                Log.d(TAG, "⚠️ Error: ${e.message}")
                Log.d(TAG, "⏱️ Process Time: ${processTime}ms")
                Log.d(TAG, "📦 Package: ${request.appPackage}")
                Log.d(TAG, "🆔 Command ID: ${request.commandId ?: "none"}")
                Log.d(TAG, "📍 Called from: TextRewriter.performRewrite (error)")
                
                // The failure is recorded like a success, except that refinedText holds "ERROR: "
                // followed by the exception message.
                analyticsManager.logAIUse(
                    context = context,
                    originalText = request.originalText,
                    refinedText = "ERROR: ${e.message}",
                    processTime = processTime,
                    commandId = request.commandId,
                    instruction = request.instruction,
                    appPackage = request.appPackage,
                    appContext = request.originalText,
                    clipboardText = request.clipboardText
                )
                
                // Wrap the error for the caller
                throw Exception("Network request failed: ${e.message}")
            }
        }
    }
    
    /**
     * Cancel ongoing rewrite operation
     */
    fun cancel() {
        // Calling this when no job exists does nothing. Clearing the reference means a later
        // rewriteAsync has nothing left to cancel.
        currentRewriteJob?.cancel()
        currentRewriteJob = null
    }
    
    /**
     * Get current app information for rewrite context
     */
    fun getCurrentAppInfo(context: Context, packageName: String?): Pair<String, String> {
        // Returns (label, package), falling back to placeholder values instead of throwing.
        return if (packageName != null) {
            try {
                val packageManager = context.packageManager
                // Flags 0 requests the plain ApplicationInfo, which is enough to read the label.
                val appInfo = packageManager.getApplicationInfo(packageName, 0)
                val appName = packageManager.getApplicationLabel(appInfo).toString()
                Pair(appName, packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(TAG, "Could not find app info for package: $packageName")
                // When the package is not installed or not visible, the real package name is still
                // returned alongside a placeholder label.
                Pair("Unknown App", packageName)
            }
        } else {
            // A null package yields placeholders for both the label and the package name.
            Pair("Unknown App", "unknown.package")
        }
    }
}
