/*
 * Shows a full-screen white page with a Close button above a WebView that loads the given URL with
 * JavaScript and DOM storage on. Closing is left entirely to the caller through onClose.
 */
package com.telmelio.ai.utils

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A page shown inside the app: a WebView under a close button.
 */
object InAppBrowserUtil {

    /**
     * This suppresses the lint warning for the javaScriptEnabled line below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Composable
    fun InAppBrowser(url: String, onClose: () -> Unit) {
        // statusBarsPadding keeps the Close button clear of the status bar.
        Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
            TextButton(onClick = onClose) { Text("Close") }
            // There is no update block and the factory runs once, so a later change to url does
            // not reload the page.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // A plain WebViewClient keeps link navigation inside this WebView instead
                        // of handing it to a browser app.
                        webViewClient = WebViewClient()
                        loadUrl(url)
                    }
                }
            )
        }
    }
}
