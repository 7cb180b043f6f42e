/*
 * Lets scripts in a WebView call named native handlers and get replies, and lets native code call
 * into the page. Incoming JSON messages carry method, params and callbackId. handleMessage uses
 * the method to pick a BridgeHandler that registerHandler stored. The handler answers through a
 * BridgeCallback, which becomes sendSuccessToJS or sendErrorToJS. Every outgoing call is a script
 * string run by evaluateJavascript. The page must define the window._VALLANIXBridge_ functions
 * those scripts name.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * VALLANIX Bridge Handler for WebView JavaScript interface
 */
class VALLANIXBridgeHandler(
    private val context: Context,
    private val webView: WebView
) {
    companion object {
        private const val TAG = "VALLANIXBridge"
        const val BRIDGE_NAME = "VALLANIXAndroid"
    }
    
    private val gson = Gson()
    /**
     * Keyed by the method string from incoming messages; registering the same name again replaces
     * the earlier handler.
     */
    private val handlers = mutableMapOf<String, BridgeHandler>()
    
    /**
     * Bridge handler interface
     */
    interface BridgeHandler {
        // Anything a handler throws is caught by handleMessage, which replies -500 when a callback
        // id was already read.
        @Throws(PackageManager.NameNotFoundException::class)
        fun handle(params: JsonObject, callback: BridgeCallback)
    }
    
    /**
     * Callback interface for bridge handlers
     */
    interface BridgeCallback {
        fun onSuccess(result: Any?)
        fun onError(code: Int, message: String)
    }
    
    /**
     * Register a handler
     */
    fun registerHandler(method: String, handler: BridgeHandler) {
        handlers[method] = handler
        Log.d(TAG, "Registered handler: $method")
    }
    
    /**
     * Unregister a handler
     */
    fun unregisterHandler(method: String) {
        handlers.remove(method)
        Log.d(TAG, "Unregistered handler: $method")
    }
    
    /**
     * Call JavaScript handler from native
     */
    fun callJS(handlerName: String, data: Any?, callback: ((String, String) -> Unit)? = null) {
        // With a callback, the page gets an id of native_ followed by the current milliseconds;
        // without one it gets null.
        val callbackId = if (callback != null) "native_${System.currentTimeMillis()}" else null
        // data is serialized twice, so the page receives a string, not an object: mapOf("a" to 1)
        // becomes {"a":1}, then the quoted literal "{\"a\":1}".
        val paramsJson = gson.toJson(data)
        
        val js = """
            (function() {
                try {
                    window._VALLANIXBridge_handleMessage(
                        '$handlerName',
                        ${gson.toJson(paramsJson)},
                        ${if (callbackId != null) "'$callbackId'" else "null"}
                    );
                } catch (e) {
                    console.error('Bridge call error:', e);
                }
            })();
        """.trimIndent()
        
        // evaluateJavascript must run on the WebView's thread, so the script is posted and callJS
        // can be called from any thread.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
        
        Log.d(TAG, "Called JS handler: $handlerName")
    }
    
    /**
     * JavaScript interface method - called from JS
     */
    @JavascriptInterface
    fun handleMessage(messageJson: String): String? {
        var pendingCallbackId: String? = null
        try {
            Log.d(TAG, "Received message: $messageJson")
            
            // A body that is not a JSON object throws here, before any callback id is known, so
            // the page gets no error reply.
            val message = JsonParser.parseString(messageJson).asJsonObject
            // A missing method becomes the empty string, which finds no handler unless one was
            // registered under that name, so the page gets -404.
            val method = message.get("method")?.asString ?: ""
            // Absent params become an empty object, while params that are not an object throw and
            // are reported as -500.
            val params = message.getAsJsonObject("params") ?: JsonObject()
            val callbackId = message.get("callbackId")?.asString
            pendingCallbackId = callbackId
            
            val handler = handlers[method]
            if (handler != null) {
                // The handler runs synchronously on the WebView's JavaScript-interface thread, not
                // the main thread. It may call back later, and replies are dropped when the page
                // sent no callbackId.
                handler.handle(params, object : BridgeCallback {
                    override fun onSuccess(result: Any?) {
                        if (callbackId != null) {
                            sendSuccessToJS(callbackId, result)
                        }
                    }
                    
                    override fun onError(code: Int, message: String) {
                        if (callbackId != null) {
                            sendErrorToJS(callbackId, code, message)
                        }
                    }
                })
            } else {
                Log.w(TAG, "Handler not found: $method")
                if (callbackId != null) {
                    sendErrorToJS(callbackId, -404, "Handler not found: $method")
                }
            }
            
            return null
        } catch (e: Exception) {
            Log.e(TAG, "Handle message error", e)
            pendingCallbackId?.let { sendErrorToJS(it, -500, e.message ?: "Handle message error") }
            return null
        }
    }
    
    /**
     * JavaScript interface method for async responses
     */
    @JavascriptInterface
    fun handleResponse(callbackId: String, responseJson: String) {
        try {
            Log.d(TAG, "Received response for callback: $callbackId, response: $responseJson")
        } catch (e: Exception) {
            Log.e(TAG, "Handle response error", e)
        }
    }
    
    /**
     * Send success response to JavaScript
     */
    private fun sendSuccessToJS(callbackId: String, result: Any?) {
        Log.d(TAG, "🟢 sendSuccessToJS called")
        Log.d(TAG, "🟢 callbackId: $callbackId")
        Log.d(TAG, "🟢 result: $result")
        
        val resultJson = gson.toJson(result)
        // The replacements below must start with backslashes; otherwise the escapes added for
        // backticks and ${ would be doubled again, changing the text the template literal yields.
        Log.d(TAG, "🟢 resultJson: $resultJson")
        
        // Escape special characters for JavaScript template literal
        val escapedJson = resultJson
            .replace("\\", "\\\\")
            .replace("`", "\\`")
            .replace("\${", "\\\${")
        
        // The success payload goes as JSON text in the third argument, with null as the error.
        // This is the reverse of sendErrorToJS.
        val js = """
            (function() {
                try {
                    var jsonStr = `$escapedJson`;
                    console.log('[VALLANIXBridge] Calling handleCallback with callbackId: $callbackId');
                    window._VALLANIXBridge_handleCallback('$callbackId', null, jsonStr);
                    console.log('[VALLANIXBridge] handleCallback completed');
                } catch (e) {
                    console.error('[VALLANIXBridge] Callback error:', e);
                }
            })();
        """.trimIndent()
        
        webView.post {
            webView.evaluateJavascript(js, null)
        }
        
        Log.d(TAG, "🟢 Sent success to JS callback: $callbackId")
    }
    
    /**
     * Send error response to JavaScript
     */
    private fun sendErrorToJS(callbackId: String, code: Int, message: String) {
        // {"code":-404,"message":"Handler not found: x"} is quoted again below and passed as the
        // second argument, with null as the result.
        val errorJson = gson.toJson(mapOf("code" to code, "message" to message))
        
        val js = """
            (function() {
                try {
                    window._VALLANIXBridge_handleCallback('$callbackId', ${gson.toJson(errorJson)}, null);
                } catch (e) {
                    console.error('Callback error:', e);
                }
            })();
        """.trimIndent()
        
        webView.post {
            webView.evaluateJavascript(js, null)
        }
        
        Log.d(TAG, "Sent error to JS callback: $callbackId - $message")
    }
    
    /**
     * Notify JavaScript that bridge is ready
     */
    fun notifyReady() {
        // The typeof check makes this do nothing when the page has not yet defined setReady, so an
        // early call is simply lost.
        val js = """
            (function() {
                if (typeof window._VALLANIXBridge_setReady === 'function') {
                    window._VALLANIXBridge_setReady();
                }
            })();
        """.trimIndent()
        
        webView.post {
            webView.evaluateJavascript(js, null)
        }
        
        Log.d(TAG, "Bridge ready notification sent")
    }
}
