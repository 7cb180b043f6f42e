package com.telmelio.ai.ui.wallet

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.telmelio.ai.MainActivity
import com.telmelio.ai.R
import com.telmelio.ai.bridge.QRCodeScanHandler
import com.telmelio.ai.bridge.SecurityBridgeHandler
import com.telmelio.ai.bridge.ShareBridgeHandler
import com.telmelio.ai.config.AppConfig
import com.telmelio.ai.ui.base.BaseWebViewActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.VALLANIXBridgeHandler

/**
 * Wallet WebView Activity
 * Specialized implementation of BaseWebViewActivity for wallet functionality
 *
 * This activity provides:
 * - WebView with wallet-specific configurations
 * - Toolbar with back button and wallet title
 * - Simplified implementation leveraging BaseWebViewActivity
 */
class WalletWebViewActivity : BaseWebViewActivity() {

    companion object {
        private const val TAG = "WalletWebView"
        const val EXTRA_URL = "extra_url"

        /**
         * Default wallet URL when no URL is specified in the intent
         */
        val DEFAULT_URL: String
            get() = AppConfig.Wallet.HOME_URL
    }

    private var toolbarTitle: TextView? = null

    // Bridge handlers
    private var securityBridgeHandler: SecurityBridgeHandler? = null
    private var shareBridgeHandler: ShareBridgeHandler? = null
    private var qrCodeScanHandler: QRCodeScanHandler? = null
    
    override fun getLayoutResourceId(): Int = R.layout.activity_wallet_webview
    
    override fun getInitialUrl(): String {
        val url = intent.getStringExtra("extra_url")
        return url ?: DEFAULT_URL
    }
    
    override fun initializeViews() {
        // Enable edge-to-edge to handle system bars properly
        WindowCompat.setDecorFitsSystemWindows(window, false)

        webView = ActivityCompat.requireViewById(this, R.id.wallet_webview)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progress_bar)
        toolbarTitle = findViewById(R.id.toolbar_title)

        // Set up window insets to handle cutout and system bars
        setupWindowInsets()
    }

    /**
     * Set up window insets to properly handle cutout area and system bars
     */
    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(ActivityCompat.requireViewById<View>(this, android.R.id.content)) { view, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
            )

            // Apply padding to toolbar to account for status bar and cutout
            toolbar?.setPadding(
                toolbar?.paddingLeft ?: 0,
                insets.top,
                toolbar?.paddingRight ?: 0,
                toolbar?.paddingBottom ?: 0
            )

            android.util.Log.d(TAG, "Applied window insets - top: ${insets.top}, left: ${insets.left}, right: ${insets.right}")

            WindowInsetsCompat.CONSUMED
        }
    }
    
    override fun setupToolbar() {
        super.setupToolbar()
        
        // Custom toolbar setup for wallet page
        toolbar?.let { toolbar ->
            supportActionBar?.setDisplayShowTitleEnabled(false)
            
            // Set custom back button icon, scaled to 48x48 px when it is a bitmap
            val backIcon = ContextCompat.getDrawable(this, R.drawable.arrow_back)
            backIcon?.let { 
                // Create a scaled version of the icon
                val bitmap = (backIcon as? android.graphics.drawable.BitmapDrawable)?.bitmap
                bitmap?.let {
                    val scaledBitmap = android.graphics.Bitmap.createScaledBitmap(it, 48, 48, true)
                    val drawable = android.graphics.drawable.BitmapDrawable(resources, scaledBitmap)
                    toolbar.navigationIcon = drawable
                } ?: run {
                    // Fallback to original icon
                    toolbar.navigationIcon = backIcon
                }
            }
        }
        
        // Set title
        toolbarTitle?.text = "Wallet"
    }
    
    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        // Inflate the wallet-specific menu
        menuInflater.inflate(R.menu.menu_wallet_webview, menu)

        // Set custom icon for close button
        menu?.findItem(R.id.action_close)?.let { closeItem ->
            val closeIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_wallet)
            closeIcon?.setTint(ContextCompat.getColor(this, android.R.color.black))
            closeItem.icon = closeIcon
            Log.d(TAG, "Close button menu item created and icon set")
        }

        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_close -> {
                Log.d(TAG, "Close button clicked")
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    override fun setupWebView() {
        super.setupWebView()
        
        // Wallet-specific WebView settings
        webView.apply {
            // Clear cache for wallet pages
            clearCache(true)
            
            // Set cache mode for wallet pages
            webView.settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        }
        
        // Configure cookie manager for wallet sessions
        android.webkit.CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        
        Log.d(TAG, "Wallet WebView configured")
    }
    
    override fun setupCustomBridgeHandlers() {
        // Register security bridge handlers
        securityBridgeHandler = SecurityBridgeHandler(this, this).also { handler ->
            handler.registerHandlers(bridgeHandler)
        }
        Log.d(TAG, "Security bridge handlers registered")

        // Register share bridge handlers
        shareBridgeHandler = ShareBridgeHandler(this, this).also { handler ->
            handler.registerHandlers(bridgeHandler)
        }
        Log.d(TAG, "Share bridge handlers registered")

        // Register QR code scan handler
        qrCodeScanHandler = QRCodeScanHandler(this, this).also { handler ->
            handler.registerHandlers(bridgeHandler)
        }
        Log.d(TAG, "QR code scan handler registered")

        // Register custom handlers specific to wallet functionality
        setupBalanceVisibilityHandlers()

        Log.d(TAG, "Custom wallet bridge handlers registered")
    }
    
    private fun setupBalanceVisibilityHandlers() {
        // Handler to set balance visibility from web
        bridgeHandler.registerHandler("setBalanceVisibility", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: com.google.gson.JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                try {
                    val showBalance = params.get("showBalance")?.asBoolean ?: true
                    Log.d(TAG, "Web requested balance visibility change: $showBalance")

                    // Save to MMKV
                    MMKVManager.saveKV("wallet_balance_visibility", showBalance.toString())

                    // Send broadcast to update UI in all components
                    val intent = Intent("com.telmelio.ai.BALANCE_VISIBILITY_CHANGED").apply {
                        putExtra("showBalance", showBalance)
                    }
                    sendBroadcast(intent)

                    Log.d(TAG, "Balance visibility updated to: $showBalance")
                    callback.onSuccess(mapOf(
                        "success" to true,
                        "showBalance" to showBalance
                    ))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to set balance visibility", e)
                    callback.onError(-1, "Failed to set balance visibility: ${e.message}")
                }
            }
        })

        // Handler to get current balance visibility
        bridgeHandler.registerHandler("getBalanceVisibility", object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: com.google.gson.JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                try {
                    // Get from MMKV
                    val savedValue = MMKVManager.getV("wallet_balance_visibility")
                    val showBalance = savedValue?.toBoolean() ?: true

                    Log.d(TAG, "Web requested current balance visibility: $showBalance")
                    callback.onSuccess(mapOf("showBalance" to showBalance))
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get balance visibility", e)
                    callback.onError(-1, "Failed to get balance visibility: ${e.message}")
                }
            }
        })

        Log.d(TAG, "Balance visibility handlers registered")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Clean up any wallet-specific resources
        qrCodeScanHandler?.cancelPendingScan()
        Log.d(TAG, "WalletWebViewActivity destroyed")
    }

    override fun finish() {
        super.finish()
        // When wallet activity finishes, bring MainActivity to front
        Log.d(TAG, "🔙 Finishing WalletWebViewActivity, bringing MainActivity to front")
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
    }

    /**
     * Handle activity result for QR code scan
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1001 -> {
                qrCodeScanHandler?.handleScanResult(resultCode, data)
            }
        }
    }
    
    /**
     * Handle new intent for deep links
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.intent = intent

        Log.d(TAG, "🔔 onNewIntent called")
        Log.d(TAG, "📦 Intent data: ${intent?.data}")
        Log.d(TAG, "🏷️ Intent action: ${intent?.action}")

        // Handle reauth callback deep link
        intent?.data?.let { data ->
            Log.d(TAG, "🔍 Processing URI - scheme: ${data.scheme}, host: ${data.host}")

            if (data.scheme == "pinaidemo" && data.host == "reauth_callback") {
                Log.d(TAG, "✅ Matched reauth callback pattern")
                Log.d(TAG, "📥 Received ${data.host} callback: $data")
                // Give WebView a moment to be ready, then try to call the callback
                securityBridgeHandler?.let { handler ->
                    Log.d(TAG, "⏰ Waiting for Bridge to be ready...")
                    // Wait for Bridge with retry mechanism
                    waitForBridgeReady(data, maxRetries = 10, delayMs = 100)
                } ?: run {
                    Log.e(TAG, "❌ securityBridgeHandler is null! Cannot handle callback.")
                }
            } else {
                Log.d(TAG, "⏭️ URI doesn't match reauth callback pattern, skipping")
            }
        } ?: Log.d(TAG, "⚠️ Intent data is null")
    }

    /**
     * Wait for Bridge to be ready with retry mechanism
     */
    private fun waitForBridgeReady(data: Uri, maxRetries: Int, delayMs: Long, currentRetry: Int = 0) {
        if (currentRetry >= maxRetries) {
            Log.e(TAG, "❌ Bridge not ready after $maxRetries retries, sending callback anyway")
            securityBridgeHandler?.handleLoginCallback(data)
            return
        }

        val checkJs = """
            (function() {
                return typeof window._VALLANIXBridge_handleCallback === 'function';
            })();
        """.trimIndent()

        webView.evaluateJavascript(checkJs) { result ->
            Log.d(TAG, "🔍 Bridge ready check (retry $currentRetry): $result")

            if (result == "true") {
                Log.d(TAG, "✅ Bridge is ready! Processing callback now...")
                securityBridgeHandler?.handleLoginCallback(data)
            } else {
                Log.d(TAG, "⏳ Bridge not ready yet, retrying in ${delayMs}ms...")
                webView.postDelayed({
                    waitForBridgeReady(data, maxRetries, delayMs, currentRetry + 1)
                }, delayMs)
            }
        }
    }

    /**
     * Wallet-specific page title handling
     */
    override fun onPageTitleReceived(view: WebView?, title: String?) {
        super.onPageTitleReceived(view, title)
        
        // Update toolbar title if page provides a custom title
        val pageTitle = if (title.isNullOrBlank()) "Wallet" else title
        toolbarTitle?.text = pageTitle
        
        Log.d(TAG, "Page title: $pageTitle")
    }
    
    /**
     * Handle wallet-specific page loading completion
     */
    override fun onPageLoadFinished(view: WebView?, url: String?) {
        super.onPageLoadFinished(view, url)
        // Hide progress bar when page load completes
        progressBar?.visibility = View.GONE
        Log.d(TAG, "Wallet page loaded: $url")
    }
    
    /**
     * Handle page load started
     */
    override fun onPageLoadStarted(view: WebView?, url: String?) {
        super.onPageLoadStarted(view, url)
        // Show progress bar when page load starts
        progressBar?.visibility = View.VISIBLE
    }
}
