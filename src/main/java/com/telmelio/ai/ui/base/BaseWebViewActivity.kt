/*
 * Hosts a WebView for subclasses and gives its pages native features through a JavaScript bridge
 * object registered as VALLANIXAndroid. onCreate runs a fixed sequence: subclass view setup,
 * creation of SecureAuthManager and VALLANIXBridgeHandler, WebView configuration, registration of
 * common then subclass bridge handlers, and finally the optional initial load. The WebView clients
 * record the host of each page in currentDomain. The handlers that return tokens, auth data or
 * clipboard text check that host through isCurrentDomainTrusted before answering. Handlers reply
 * through a BridgeCallback and post any view work with runOnUiThread, while lifecycle overrides
 * forward pause, resume, destroy and back presses to the WebView.
 */
package com.telmelio.ai.ui.base

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.JsonObject
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.VALLANIXBridgeHandler
import com.telmelio.ai.utils.SecureAuthManager
import com.telmelio.ai.utils.WalletActivationSession
import com.telmelio.ai.utils.safeGetString

/**
 * Subclasses supply the layout and must assign webView in initializeViews, the only hook that runs
 * before webView is first read. The hooks onPageLoadStarted, onPageLoadFinished,
 * onPageLoadProgress, onPageTitleReceived and onShouldOverrideUrlLoading let them react to loading
 * without replacing the WebView clients.
 */
@SuppressLint("SetJavaScriptEnabled")
abstract class BaseWebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared tag for every Log call in this class, including the forwarded page console
         * output.
         */
        private const val TAG = "BaseWebView"

        // ✅ Trusted domains that can access native tokens
        private val DEFAULT_TRUSTED_DOMAINS = listOf(
            "smart-wallet-web.vercel.app",
            "smart-wallet.vallanix.tech",
            "dev-smart-wallet.vallanix.tech",
            "agent.vallanix.tech",
            "vallanix.tech",
            "localhost"
        )

        // Domains that can use wildcard matching
        private val TRUSTED_DOMAIN_PATTERNS = listOf(
            "vallanix.tech"
        )
    }

    /**
     * Must be assigned before bridgeHandler is built in onCreate; as with any lateinit property,
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var webView: WebView
    /**
     * Optional; when left null, the safe calls in the clients skip every visibility and progress
     * update.
     */
    protected var progressBar: ProgressBar? = null
    /**
     * Read only by setupToolbar; when null, no support action bar is installed.
     */
    protected var toolbar: Toolbar? = null

    /**
     * Created in onCreate with this activity passed for both arguments; used by the
     * requestSecureAuth and getAuthMethods handlers.
     */
    protected lateinit var secureAuthManager: SecureAuthManager
    /**
     * Built around webView in onCreate, then exposed to pages in setupWebView and filled with
     * handlers; its notifyReady runs after every finished page load.
     */
    protected lateinit var bridgeHandler: VALLANIXBridgeHandler

    // ✅ Track current domain for security checks (read on the bridge's thread)
    @Volatile
    private var currentDomain: String = ""

    /**
     * Override this to customize trusted domains for your app
     */
    protected open fun getTrustedDomains(): List<String> = DEFAULT_TRUSTED_DOMAINS

    /**
     * Override this to customize trusted domain patterns for your app
     */
    protected open fun getTrustedDomainPatterns(): List<String> = TRUSTED_DOMAIN_PATTERNS

    /**
     * ✅ Check if current domain is trusted for sensitive operations
     */
    protected fun isCurrentDomainTrusted(): Boolean {
        // No host has been recorded yet, or the URL had none, so nothing passes; opaque URLs such
        // as about:blank or data: URLs have no Uri host and land here.
        if (currentDomain.isEmpty()) return false

        // Both lists are fetched again on every call, so overrides of the getters take effect
        // immediately.
        val trustedDomains = getTrustedDomains()
        // Patterns match the host itself or any subdomain: with pattern example.org, host
        // api.example.org ends with ".example.org" and passes, while badexample.org fails because
        // the leading dot is part of the suffix.
        val trustedPatterns = getTrustedDomainPatterns()

        // Check exact match in trusted domains
        if (trustedDomains.contains(currentDomain)) return true

        // Check pattern match (e.g., *.vallanix.tech)
        return trustedPatterns.any { pattern ->
            currentDomain == pattern || currentDomain.endsWith(".$pattern")
        }
    }

    /**
     * Extract domain from URL
     */
    private fun extractDomain(url: String?): String {
        // A null URL gives an empty host, which isCurrentDomainTrusted rejects.
        if (url == null) return ""
        return try {
            val uri = Uri.parse(url)
            uri.host ?: ""
        } catch (e: Exception) {
            // Any parse failure also maps to an empty host, so the WebView client callbacks never
            // see the exception.
            Log.e(TAG, "Failed to parse URL: $url", e)
            ""
        }
    }

    /**
     * Return the layout resource ID for this activity
     */
    protected abstract fun getLayoutResourceId(): Int

    /**
     * Return the initial URL to load
     * Return null if you want to handle URL loading manually
     */
    protected open fun getInitialUrl(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set first so initializeViews can look up its views.
        setContentView(getLayoutResourceId())

        // Initialize core components
        initializeViews()
        secureAuthManager = SecureAuthManager(this, this)
        // Must follow initializeViews because the handler is built around webView.
        bridgeHandler = VALLANIXBridgeHandler(this, webView)

        // Setup UI and WebView
        setupToolbar()
        // Runs after bridgeHandler exists, because setupWebView registers it as the JavaScript
        // interface.
        setupWebView()
        setupCommonBridgeHandlers()
        // Subclass handlers are registered after the common ones, so every built-in name is
        // already present when they run.
        setupCustomBridgeHandlers()

        // Load initial URL if provided
        getInitialUrl()?.let { url ->
            loadUrl(url)
        }
    }

    /**
     * Initialize views - override if you need custom view initialization
     */
    protected open fun initializeViews() {
        // Subclasses can override to do custom initialization
    }

    /**
     * Setup toolbar with back button
     * Override if you need custom toolbar behavior
     */
    protected open fun setupToolbar() {
        toolbar?.let {
            setSupportActionBar(it)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
            // The up arrow reuses onBackPressed, so it steps back through WebView history before
            // closing the activity.
            it.setNavigationOnClickListener { onBackPressed() }
        }
    }

    /**
     * Configure WebView with security and performance settings
     * Override if you need custom WebView configuration
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected open fun setupWebView() {
        // The interface is attached to whatever page is loaded. Per-page restrictions therefore
        // live inside the individual handlers.
        webView.addJavascriptInterface(bridgeHandler, "VALLANIXAndroid")

        webView.settings.apply {
            // JavaScript
            javaScriptEnabled = true
            // Scripts may call window.open without a user gesture; because multiple windows are
            // turned off below, such calls load in this same WebView.
            javaScriptCanOpenWindowsAutomatically = true

            // Storage
            domStorageEnabled = true
            // DOM storage is on so pages can use the localStorage and sessionStorage that
            // clearWebViewStorage later wipes.
            databaseEnabled = true

            // File access
            allowFileAccess = true
            allowContentAccess = true

            // Multi-window support
            setSupportMultipleWindows(false)

            // Media
            mediaPlaybackRequiresUserGesture = false

            // Mixed content
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // Performance
            setRenderPriority(WebSettings.RenderPriority.HIGH)

            // User Agent
            userAgentString = "$userAgentString PIN-AI-Android"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The subclass decides first. Returning true cancels the WebView's own load, while
                // false lets it proceed and only logs the target host.
                val handled = onShouldOverrideUrlLoading(view, request)
                // The domain for security checks changes when the new page starts: until then the
                // current page's scripts still run
                if (!handled) request?.url?.let { uri ->
                    Log.d(TAG, "Navigating to domain: ${uri.host} (from: $currentDomain)")
                }
                return handled
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // ✅ Update current domain for security checks
                currentDomain = extractDomain(url)
                // The domain is set again here because redirects can leave the final host
                // different from the one recorded in onPageStarted.
                Log.d(TAG, "Page loaded - domain: $currentDomain (trusted: ${isCurrentDomainTrusted()})")

                progressBar?.visibility = View.GONE
                // notifyReady runs after the domain update, so a page reacting to readiness is
                // checked against its own host.
                bridgeHandler.notifyReady()
                onPageLoadFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // ✅ Track domain during navigation
                currentDomain = extractDomain(url)

                // Shown when a load starts and hidden in onPageFinished; onProgressChanged fills
                // in the value in between.
                progressBar?.visibility = View.VISIBLE
                onPageLoadStarted(view, url)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100, which matches the default ProgressBar maximum.
                progressBar?.progress = newProgress
                onPageLoadProgress(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The title is only forwarded; the toolbar is not updated unless a subclass does
                // it.
                onPageTitleReceived(view, title)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(TAG, "Console: ${it.message()} -- line ${it.lineNumber()}")
                }
                // Returning true marks the message as handled so the WebView does not log it
                // again; only the text and line number are kept, not the source file.
                return true
            }
        }
    }

    /**
     * Setup built-in bridge handlers that are common across all implementations
     * Override if you need to modify or remove these handlers
     */
    protected open fun setupCommonBridgeHandlers() {
        // Secure Authentication
        bridgeHandler.registerHandler("requestSecureAuth", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // The title falls back to "Authenticate" when absent, while a missing subtitle
                // stays null.
                val title = params.get("title")?.asString ?: "Authenticate"
                val subtitle = params.get("subtitle")?.asString

                Log.d(TAG, "requestSecureAuth: $title")

                // The prompt is shown on the UI thread. The callback gets its answer only when one
                // of the three outcome lambdas fires, not when handle returns; a cancel is
                // reported as error -1.
                runOnUiThread {
                    secureAuthManager.authenticate(
                        title = title,
                        subtitle = subtitle,
                        onSuccess = {
                            Log.d(TAG, "Authentication succeeded")
                            callback.onSuccess(mapOf("authenticated" to true))
                        },
                        onError = { errorCode, errorString ->
                            Log.e(TAG, "Authentication error: $errorCode - $errorString")
                            callback.onError(errorCode.toInt(), errorString)
                        },
                        onCancel = {
                            Log.d(TAG, "Authentication cancelled")
                            callback.onError(-1, "User cancelled authentication")
                        }
                    )
                }
            }
        })

        // Get Available Authentication Methods
        bridgeHandler.registerHandler("getAuthMethods", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // The result of getAvailableAuthMethods is passed to the page unchanged.
                callback.onSuccess(secureAuthManager.getAvailableAuthMethods())
            }
        })

        // Device Information
        bridgeHandler.registerHandler("getDeviceInfo", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // Built fresh on each call: timestamp is milliseconds since the epoch at call
                // time, and versionName may be null.
                val deviceInfo = mapOf(
                    "device" to Build.DEVICE,
                    "model" to Build.MODEL,
                    "manufacturer" to Build.MANUFACTURER,
                    "brand" to Build.BRAND,
                    "androidVersion" to Build.VERSION.RELEASE,
                    "sdkInt" to Build.VERSION.SDK_INT,
                    "appVersion" to packageManager.getPackageInfo(packageName, 0).versionName,
                    "timestamp" to System.currentTimeMillis()
                )
                callback.onSuccess(deviceInfo)
            }
        })

        // Show Toast
        bridgeHandler.registerHandler("showToast", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // Missing fields fall back to a default message and a "short" duration.
                val message = params.get("message")?.asString ?: "Hello"
                val duration = params.get("duration")?.asString ?: "short"

                runOnUiThread {
                    // Only the exact string "long" selects LENGTH_LONG, so any other value,
                    // including "LONG", gives a short toast.
                    Toast.makeText(
                        this@BaseWebViewActivity,
                        message,
                        if (duration == "long") Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                    ).show()
                }
                // Success is reported once the toast is queued, before it is actually shown.
                callback.onSuccess(mapOf("shown" to true))
            }
        })

        // Vibrate
        bridgeHandler.registerHandler("vibrate", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // Duration is in milliseconds with a default of 200. createOneShot rejects zero or
                // negative values, and that exception is caught and reported as error -1.
                val duration = params.get("duration")?.asLong ?: 200
                try {
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                    callback.onSuccess(mapOf("vibrated" to true))
                } catch (e: Exception) {
                    callback.onError(-1, "Vibration failed: ${e.message}")
                }
            }
        })

        // Close WebView
        bridgeHandler.registerHandler("closeWebView", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // finish is only queued here, so the success reply goes out before the activity
                // closes.
                runOnUiThread { finish() }
                callback.onSuccess(mapOf("closed" to true))
            }
        })

        // Go Back
        bridgeHandler.registerHandler("goBack", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                runOnUiThread {
                    // Same rule as onBackPressed: go back in history if possible, otherwise close;
                    // the reply says "navigated" true in both cases.
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
                callback.onSuccess(mapOf("navigated" to true))
            }
        })

        // Get Clipboard Text
        bridgeHandler.registerHandler("getClipboard", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // The domain is checked before any clipboard access, and a denial uses code -403,
                // as in the other guarded handlers.
                if (!isCurrentDomainTrusted()) {
                    Log.w(TAG, "❌ Blocked getClipboard from untrusted domain: $currentDomain")
                    callback.onError(-403, "Access denied: untrusted domain")
                    return
                }
                try {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = clipboard.primaryClip
                    if (clip != null && clip.itemCount > 0) {
                        // Only the first clip item is read. A non-text item, an empty clip or no
                        // clip all yield an empty string rather than an error.
                        val text = clip.getItemAt(0).text?.toString() ?: ""
                        callback.onSuccess(mapOf("text" to text))
                    } else {
                        callback.onSuccess(mapOf("text" to ""))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to read clipboard", e)
                    callback.onError(-1, "Failed to read clipboard: ${e.message}")
                }
            }
        })

        // ✅ Get Native Token - Bridge for WebView to retrieve native access token
        // SECURITY: Only available for trusted domains
        bridgeHandler.registerHandler("getNativeToken", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // ✅ SECURITY CHECK: Only allow trusted domains
                if (!isCurrentDomainTrusted()) {
                    Log.w(TAG, "❌ Blocked getNativeToken from untrusted domain: $currentDomain")
                    callback.onError(-403, "Access denied: untrusted domain")
                    return
                }

                try {
                    // Get native vallanix access token from storage
                    val accessToken = MMKVManager.getVallanixAccessToken() ?: ""

                    // A null token from MMKVManager was turned into an empty string, so both cases
                    // arrive here as error -401. The codes are -403 for a denied domain, -401 for
                    // no token and -1 for an exception.
                    if (accessToken.isEmpty()) {
                        Log.w(TAG, "⚠️ No native access token available")
                        callback.onError(-401, "No access token available")
                        return
                    }

                    // Only the domain is logged, never the token value.
                    Log.d(TAG, "✅ Providing native access token to trusted domain: $currentDomain")
                    callback.onSuccess(mapOf("accessToken" to accessToken))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get native token", e)
                    callback.onError(-1, "Failed to get token: ${e.message}")
                }
            }
        })

        // Get AuthData from native storage
        bridgeHandler.registerHandler("getAuthData", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                if (!isCurrentDomainTrusted()) {
                    Log.w(TAG, "❌ Blocked getAuthData from untrusted domain: $currentDomain")
                    callback.onError(-403, "Access denied: untrusted domain")
                    return
                }
                try {
                    // Unlike getNativeToken, an absent entry is a success carrying an empty string
                    // rather than an error.
                    val authData = MMKVManager.getV("auth_data_base64")
                    callback.onSuccess(mapOf("authData" to (authData ?: "")))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get authData", e)
                    callback.onError(-1, "Failed to get authData: ${e.message}")
                }
            }
        })

        // Save AuthData to native storage
        bridgeHandler.registerHandler("saveAuthData", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                if (!isCurrentDomainTrusted()) {
                    Log.w(TAG, "❌ Blocked saveAuthData from untrusted domain: $currentDomain")
                    callback.onError(-403, "Access denied: untrusted domain")
                    return
                }
                try {
                    // A null or empty value is rejected with -400 before anything is written, so
                    // existing data stays untouched.
                    val authData = params.safeGetString("authData")
                    if (authData.isNullOrEmpty()) {
                        callback.onError(-400, "authData cannot be empty")
                        return
                    }
                    // Uses the same key that getAuthData reads and clearAuthData removes,
                    // replacing any earlier value.
                    MMKVManager.saveKV("auth_data_base64", authData)
                    callback.onSuccess(mapOf("saved" to true))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to save authData", e)
                    callback.onError(-1, "Failed to save authData: ${e.message}")
                }
            }
        })

        // Clear AuthData from native storage
        bridgeHandler.registerHandler("clearAuthData", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                // If a removal throws partway through, earlier removals stay done and the caller
                // receives error -1.
                try {
                    Log.d(TAG, "Clearing authData and wallet session data")

                    // Clear auth data
                    MMKVManager.removeKV("auth_data_base64")

                    // Clear wallet session storage
                    clearWalletSessionStorage()

                    Log.d(TAG, "✅ AuthData and wallet session cleared")
                    callback.onSuccess(mapOf("cleared" to true))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to clear authData", e)
                    callback.onError(-1, "Failed to clear authData: ${e.message}")
                }
            }
        })

        // Clear WebView localStorage and sessionStorage
        bridgeHandler.registerHandler("clearWebViewStorage", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                try {
                    runOnUiThread {
                        // clearCache(true) also deletes disk cache files. The script clears
                        // storage only for the origin of the page loaded when it runs, since
                        // localStorage and sessionStorage are kept per origin.
                        webView.clearCache(true)
                        webView.evaluateJavascript(
                            """
                            (function() {
                                try {
                                    localStorage.clear();
                                    sessionStorage.clear();
                                    console.log('✅ WebView storage cleared');
                                } catch (e) {
                                    console.error('❌ Failed to clear storage:', e);
                                }
                            })();
                            """.trimIndent()
                        ) { _ ->
                            Log.d(TAG, "WebView storage cleared")
                        }
                    }
                    // The reply is sent before the queued work runs. The try covers only the
                    // posting, so a failure inside the script reaches the page console and not the
                    // callback.
                    callback.onSuccess(mapOf("cleared" to true))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to clear WebView storage", e)
                    callback.onError(-1, "Failed to clear storage: ${e.message}")
                }
            }
        })
    }

    /**
     * Override this to add custom bridge handlers specific to your app
     */
    protected open fun setupCustomBridgeHandlers() {
        // Subclasses implement custom handlers here
    }

    /**
     * Load a URL into the WebView
     */
    protected fun loadUrl(url: String) {
        Log.d(TAG, "Loading URL: $url")
        // The domain used by the checks changes only once onPageStarted fires for this load, not
        // when the call is made.
        webView.loadUrl(url)
    }

    /**
     * Callback when page loading finishes
     * Implement this to perform custom actions after page loads
     */
    protected open fun onPageLoadFinished(view: WebView?, url: String?) {
        // The default hooks only log, so overrides need not call super.
        Log.d(TAG, "Page finished: $url")
    }

    /**
     * Callback when page loading starts
     */
    protected open fun onPageLoadStarted(view: WebView?, url: String?) {
        Log.d(TAG, "Page started: $url")
    }

    /**
     * Callback for page load progress
     */
    protected open fun onPageLoadProgress(view: WebView?, newProgress: Int) {
        // Override to customize progress handling
    }

    /**
     * Callback when page title is received
     */
    protected open fun onPageTitleReceived(view: WebView?, title: String?) {
        // Override to customize title handling
    }

    /**
     * Callback for URL override
     * Return true if you want to handle the URL loading yourself
     * Return false to let WebView handle it normally
     */
    protected open fun onShouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // By default every navigation is left to the WebView.
        return false
    }

    override fun onBackPressed() {
        when {
            // WebView history is used before the activity handles the back press itself.
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy and must not be used after this call.
        webView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView after the activity; onResume below resumes it in the mirrored order.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    private fun clearWalletSessionStorage() {
        // Called only from clearAuthData. It resets the reauth timestamp through
        // WalletActivationSession, then removes each listed key from MMKVManager one at a time.
        WalletActivationSession.clearReauthTimestamp()
        val keysToRemove = listOf(
            "privy_wallet_address",
            "privy_smart_wallet_address",
            "privy_wallet_balance",
            "wallet_pending_activation",
            "in_wallet_activation_flow"
        )
        keysToRemove.forEach { key ->
            MMKVManager.removeKV(key)
        }
    }
}
