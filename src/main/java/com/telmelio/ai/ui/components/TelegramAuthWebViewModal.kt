/*
 * Shows a full-screen dialog that loads an authorization page in a fresh WebView and turns what
 * that page produces into a Uri passed to onAuthCallback. Results arrive by two paths: navigations
 * caught in shouldOverrideUrlLoading, and messages that injected JavaScript forwards through the
 * object registered as AndroidInterface. The script is injected in onPageFinished, which also
 * flips the isLoading state that hides the progress overlay. Both paths build a Uri on the
 * oauth2callback host with the same Telegram state value. Nothing here hides the dialog after a
 * callback, so closing it is up to the caller.
 */
package com.telmelio.ai.ui.components

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * url is both the first page loaded and the source of the only origin the message listener
 * accepts. onAuthCallback has no guard against repeats, so it can fire more than once if several
 * paths or pages report a result. onClose runs on back press and on the close button.
 */
@Composable
fun TelegramAuthWebViewModal(
    url: String,
    onAuthCallback: (android.net.Uri) -> Unit,
    onClose: () -> Unit
) {

    // Starts true so the overlay covers the WebView until the first onPageFinished. No code here
    // sets it back to true, so later navigations show no overlay.
    var isLoading by remember { mutableStateOf(true) }
    
    // Outside taps are ignored so a stray touch cannot end the login, while back press still goes
    // to onClose. Turning off the platform default width lets the fillMaxSize content span the
    // whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The WebView box and the close button are siblings here. The button is declared last, so
        // it draws above the 80dp top band left by the inner padding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
        ) {
            // Telegram WebView with top padding for close button - no header
            Box(modifier = Modifier.fillMaxSize().padding(top = 80.dp).background(Color.White)) {
                // factory runs only when the view is first created. Every setting, the cleanup and
                // the initial loadUrl therefore happen once, not on recomposition, so a later
                // change of url does not reload the page.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // JavaScript must stay on for the auth page and for the injected
                            // fallback script. DOM storage, file access, content access and
                            // multiple-window support are all switched off.
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = false
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                // Together with clearCache(true) below, no cached copy of the auth
                                // page is reused.
                                cacheMode = WebSettings.LOAD_NO_CACHE
                                setSupportMultipleWindows(false)
                                allowFileAccess = false
                                allowContentAccess = false
                            }

                            // Clears cache, form data and history so nothing from an earlier
                            // session prefills or restores this login.
                            clearCache(true)
                            clearFormData()
                            clearHistory()

                            // CookieManager is a process-wide singleton, so this removes cookies
                            // for every WebView in the app, not just this one. Passing null means
                            // no completion callback is wanted.
                            val cookieManager = CookieManager.getInstance()
                            cookieManager.removeAllCookies(null)
                            
                            // Create TelegramPostMessageInterface instance
                            addJavascriptInterface(TelegramPostMessageInterface { message ->
                                try {
                                    // The injected script sends strings that start with a source
                                    // prefix and carry JSON-encoded data. That is why the checks
                                    // below use contains rather than equality.
                                    android.util.Log.d("TelegramAuthWebView", "Main callback processing postMessage")
                                    
                                    // tgAuthResult is tested first, so a message holding both
                                    // markers takes this branch. Everything after the first marker
                                    // becomes the code: 'x tgAuthResult=abc' gives code=abc. The
                                    // value is placed into the Uri text as is, while the branch
                                    // below encodes it.
                                    if (message.contains("tgAuthResult=")) {
                                        android.util.Log.d("TelegramAuthWebView", "Found tgAuthResult in message")
                                        val authResult = message.substringAfter("tgAuthResult=")
                                        android.util.Log.d("TelegramAuthWebView", "Extracted authResult")
                                        
                                        val uri = Uri.parse("pinaidemo://oauth2callback?code=$authResult&state=login_type_android_Telegram")
                                        android.util.Log.d("TelegramAuthWebView", "Triggering callback with URI")
                                        onAuthCallback(uri)
                                    } else if (message.contains("auth_result")) {
                                        // JSON format with auth_result
                                        android.util.Log.d("TelegramAuthWebView", "Found auth_result in message")
                                        // The whole message, prefix included, becomes the code
                                        // parameter. appendQueryParameter percent-encodes it, so
                                        // quotes, braces and spaces in the JSON stay inside that
                                        // one parameter.
                                        val uri = Uri.parse("pinaidemo://oauth2callback?state=login_type_android_Telegram").buildUpon()
                                            .appendQueryParameter("code", message).build()
                                        android.util.Log.d("TelegramAuthWebView", "Triggering callback with JSON URI")
                                        onAuthCallback(uri)
                                    } else {
                                        // Unmatched messages are only logged, and no callback
                                        // fires.
                                        android.util.Log.d("TelegramAuthWebView", "No recognized auth pattern in message: $message")
                                    }
                                } catch (e: Exception) {
                                    // Exceptions from Uri building or from onAuthCallback itself
                                    // are caught and logged here. They never propagate back into
                                    // the JavaScript call.
                                    android.util.Log.e("TelegramAuthWebView", "Error processing postMessage: ${e.message}", e)
                                }
                            }, "AndroidInterface")
                            
                            // Origin of the auth page, the only sender the message listener takes
                            val authOrigin = Uri.parse(url).let { "${it.scheme}://${it.encodedAuthority}" }
                            // Only the String overload is overridden. The default
                            // WebResourceRequest overload in WebViewClient delegates to it, so
                            // both entry points end up here.
                            webViewClient = object : WebViewClient() {
                                @Deprecated("Deprecated in Java")
                                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                    // Logs only the part before any fragment or query, which keeps
                                    // the auth result carried there out of the log.
                                    android.util.Log.d("TelegramAuthWebView", "URL loading: ${url?.substringBefore('#')?.substringBefore('?')}")
                                    
                                    // A navigation straight to the callback scheme is passed on
                                    // unchanged. Returning true stops the WebView from trying to
                                    // load a scheme it cannot open.
                                    if (url?.startsWith("pinaidemo://oauth2callback") == true) {
                                        android.util.Log.d("TelegramAuthWebView", "Direct OAuth callback detected")
                                        val uri = Uri.parse(url)
                                        onAuthCallback(uri)
                                        return true
                                    }
                                    
                                    // Detect Telegram callback pattern with tgAuthResult
                                    if (url?.contains("web.app.example/connect/callback") == true && 
                                        url.contains("tgAuthResult=")) {
                                        // Example: a url ending in
                                        // '/connect/callback#tgAuthResult=XYZ' puts hashIndex at
                                        // the '#', hashPart becomes 'tgAuthResult=XYZ', and
                                        // authResult becomes 'XYZ'.
                                        android.util.Log.d("TelegramAuthWebView", "Telegram callback with tgAuthResult detected")
                                        
                                        // Extract the hash part safely
                                        val hashIndex = url.indexOf("#")
                                        if (hashIndex != -1) {
                                            val hashPart = url.substring(hashIndex + 1)
                                            android.util.Log.d("TelegramAuthWebView", "Extracted hash part")
                                            
                                            // Only a fragment that begins with the marker is
                                            // accepted. If tgAuthResult sits in the query string
                                            // or later in the fragment, this test fails and the
                                            // page loads normally through return false.
                                            if (hashPart.startsWith("tgAuthResult=")) {
                                                val authResult = hashPart.removePrefix("tgAuthResult=")
                                                android.util.Log.d("TelegramAuthWebView", "Extracted authResult")
                                                
                                                val uri = Uri.parse("pinaidemo://oauth2callback?code=$authResult&state=login_type_android_Telegram")
                                                android.util.Log.d("TelegramAuthWebView", "Triggering callback with URI")
                                                onAuthCallback(uri)
                                                return true
                                            }
                                        }
                                    }
                                    
                                    // Returning false lets the WebView load every other url
                                    // itself.
                                    return false
                                }

                                // Runs after every finished page load. The first one hides the
                                // overlay, and each new document gets the script injected again.
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    android.util.Log.d("TelegramAuthWebView", "Page finished loading: $url")
                                    isLoading = false
                                    
                                    // Inject JavaScript fallback for window.opener and postMessage support
                                    android.util.Log.d("TelegramAuthWebView", "Starting JavaScript injection...")
                                    evaluateJavascript("""
                                        (function() {
                                            console.log('JavaScript injection for postMessage fallback');
                                            
                                            // Create window.opener for postMessage callbacks (fallback method)
                                            if (!window.opener) {
                                                console.log('Creating window.opener for postMessage fallback');
                                                window.opener = {
                                                    postMessage: function(message, targetOrigin) {
                                                        console.log('window.opener.postMessage called:', message);
                                                        if (typeof AndroidInterface !== 'undefined') {
                                                            AndroidInterface.handlePostMessage('opener.postMessage: ' + JSON.stringify(message));
                                                        }
                                                    }
                                                };
                                            }
                                            
                                            // PostMessage event listener (fallback method), for the auth page's own origin
                                            window.addEventListener('message', function(event) {
                                                if (event.origin !== '$authOrigin') return;
                                                console.log('PostMessage received:', event.data);
                                                if (typeof AndroidInterface !== 'undefined') {
                                                    AndroidInterface.handlePostMessage('window.message: ' + JSON.stringify(event.data));
                                                }
                                            });
                                            
                                            console.log('JavaScript fallback setup completed');
                                        })();
                                    """.trimIndent()) { result ->
                                        android.util.Log.d("TelegramAuthWebView", "JavaScript injection result: $result")
                                    }
                                }
                            }

                            // Called last, after the client and the interface are attached, so the
                            // first page already passes through the interception and the
                            // JavaScript bridge.
                            loadUrl(url)
                        }
                    },
                    modifier = Modifier.fillMaxSize().background(Color.White),
                    // The WebView is destroyed when the dialog closes.
                    onRelease = { it.destroy() }
                )
                
                // Loading indicator - hidden after page finishes loading
                if (isLoading) {
                    // An opaque white box drawn over the WebView, hiding the page until isLoading
                    // turns false.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = Color(0xFF0088CC)
                            )
                            Spacer(modifier = Modifier.height(24.dp))
                            Text(
                                text = "Authorizing...",
                                color = Color.Black,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Closing after authorization depends on whoever handles
                            // onAuthCallback, since this composable never dismisses itself.
                            Text(
                                text = "Window will close automatically when authorization is complete.",
                                color = Color.Gray,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(horizontal = 32.dp)
                            )
                        }
                    }
                }
            }
            
            // Close button overlay
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 15.dp, end = 16.dp)
                    .background(
                        Color.Black.copy(alpha = 0.1f),
                        RoundedCornerShape(20.dp)
                    )
                    .size(40.dp)
            ) {
                // Icon only. The enclosing IconButton's onClick calls onClose, the same path that
                // back press takes.
                Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.Gray)
            }
        }
    }
}
