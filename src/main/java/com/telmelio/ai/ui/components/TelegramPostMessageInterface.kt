/*
 * Receives strings posted from page JavaScript in a WebView, strips a known source label when one
 * matches, and forwards the rest to onAuthCallback. An injection test message is only logged and
 * dropped.
 */
package com.telmelio.ai.ui.components

import android.util.Log
import android.webkit.JavascriptInterface

class TelegramPostMessageInterface(
    private val onAuthCallback: (String) -> Unit
) {
    /**
     * WebView calls this method on a background thread, not the main thread, so onAuthCallback
     * runs there too.
     */
    @JavascriptInterface
    fun handlePostMessage(message: String) {
        Log.d("TelegramAuthWebView", "PostMessage received in AndroidInterface (${message.length} chars)")
        if (message.startsWith("JavaScript injection successful")) {
            Log.d("TelegramAuthWebView", "JavaScript injection test successful!")
            return
        }
        // Each label is matched without its trailing space but removed with it; branches differ
        // only in their log line.
        if (message.startsWith("opener.postMessage:")) {
            val actualMessage = message.removePrefix("opener.postMessage: ")
            Log.d("TelegramAuthWebView", "Processing opener postMessage")
            processAuthMessage(actualMessage)
        } else if (message.startsWith("intercepted.postMessage:")) {
            val actualMessage = message.removePrefix("intercepted.postMessage: ")
            Log.d("TelegramAuthWebView", "Processing intercepted postMessage")
            processAuthMessage(actualMessage)
        } else if (message.startsWith("hash.result:")) {
            val hashValue = message.removePrefix("hash.result: ")
            Log.d("TelegramAuthWebView", "Processing hash result")
            processAuthMessage(hashValue)
        } else if (message.startsWith("window.message:")) {
            val windowMessage = message.removePrefix("window.message: ")
            Log.d("TelegramAuthWebView", "Processing window message")
            processAuthMessage(windowMessage)
        } else {
            Log.d("TelegramAuthWebView", "Processing direct message")
            processAuthMessage(message)
        }
    }

    private fun processAuthMessage(message: String) {
        Log.d("TelegramAuthWebView", "Processing auth message")
        onAuthCallback(message)
    }
}
