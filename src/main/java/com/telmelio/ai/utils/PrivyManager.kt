package com.telmelio.ai.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Privy Authentication Manager
 * Manages wallet authentication state
 */
object PrivyManager {
    private const val TAG = "PrivyManager"
    
    // Privy login configuration
    private const val PRIVY_LOGIN_URL = "https://auth.privy.io/login"
    /**
     * handleCallback accepts a link only when both its scheme and host equal these values, and
     * openPrivyLogin sends the same pair as redirect_uri.
     */
    private const val CALLBACK_SCHEME = "pinaidemo"
    private const val CALLBACK_HOST = "privy_callback"
    
    /**
     * Check if user is logged in
     */
    fun isLoggedIn(): Boolean {
        val walletAddress = getWalletAddress()
        val loginTime = getLoginTime()
        
        if (walletAddress.isEmpty()) {
            return false
        }
        
        // Check if login is still valid (30 days)
        val currentTime = System.currentTimeMillis()
        // A missing or non-numeric time becomes 0, so the age counts from the epoch and the check
        // below fails.
        val loginTimestamp = loginTime.toLongOrNull() ?: 0L
        // Integer division truncates, so a login 29.9 days old gives 29 and still counts, while
        // one 30.0 days old gives 30 and does not.
        val daysSinceLogin = (currentTime - loginTimestamp) / (1000 * 60 * 60 * 24)
        
        return daysSinceLogin < 30
    }
    
    /**
     * Get saved wallet address
     */
    fun getWalletAddress(): String {
        return MMKVManager.getV("privy_wallet_address") ?: ""
    }
    
    /**
     * Get Privy user ID
     */
    fun getPrivyUserId(): String {
        return MMKVManager.getV("privy_user_id") ?: ""
    }
    
    /**
     * Get login time
     */
    fun getLoginTime(): String {
        return MMKVManager.getV("privy_login_time") ?: "0"
    }
    
    /**
     * Save login information
     */
    fun saveLoginInfo(walletAddress: String, privyUserId: String) {
        Log.d(TAG, "Saving login info: $walletAddress, $privyUserId")
        MMKVManager.saveKV("privy_wallet_address", walletAddress)
        MMKVManager.saveKV("privy_user_id", privyUserId)
        // isLoggedIn measures from this timestamp, so each save restarts the 30-day window.
        MMKVManager.saveKV("privy_login_time", System.currentTimeMillis().toString())
    }
    
    /**
     * Clear login information
     */
    fun logout() {
        Log.d(TAG, "Logging out from Privy")
        MMKVManager.removeKV("privy_wallet_address")
        MMKVManager.removeKV("privy_user_id")
        MMKVManager.removeKV("privy_login_time")
        MMKVManager.removeKV("privy_access_token")
    }
    
    /**
     * Open Privy login page in Chrome Custom Tabs
     */
    fun openPrivyLogin(context: Context, appId: String = "YOUR_PRIVY_APP_ID") {
        // Any failure, such as no app able to open the URL, is logged and swallowed, and the
        // caller gets no result to react to.
        try {
            val callbackUrl = "$CALLBACK_SCHEME://$CALLBACK_HOST"
            val loginUrl = buildPrivyLoginUrl(appId, callbackUrl)
            
            Log.d(TAG, "Opening Privy login: $loginUrl")
            
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(false)
                .build()
            
            customTabsIntent.launchUrl(context, Uri.parse(loginUrl))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Privy login", e)
        }
    }
    
    /**
     * Build Privy login URL
     */
    private fun buildPrivyLoginUrl(appId: String, callbackUrl: String): String {
        // appendQueryParameter percent-encodes each value, so the colon and slashes of the
        // redirect URI are escaped in the final URL.
        return Uri.parse(TestEnvironmentManager.local(PRIVY_LOGIN_URL))
            .buildUpon()
            .appendQueryParameter("app_id", appId)
            .appendQueryParameter("redirect_uri", callbackUrl)
            .build()
            .toString()
    }
    
    /**
     * Handle Privy callback from deep link
     * Returns true if handled, false otherwise
     */
    fun handleCallback(intent: Intent?): Boolean {
        // Returns false without touching storage for a null intent, a link with no data, another
        // scheme or host, or invalid fields.
        val data = intent?.data ?: return false
        
        if (data.scheme == CALLBACK_SCHEME && data.host == CALLBACK_HOST) {
            // Query is left out of the log since it may carry the access token
            Log.d(TAG, "Handling Privy callback: ${data.buildUpon().clearQuery().build()}")
            
            try {
                // Parse login info from callback URL
                val walletAddress = data.getQueryParameter("wallet_address") ?: ""
                val userId = data.getQueryParameter("user_id") ?: ""
                val accessToken = data.getQueryParameter("access_token") ?: ""
                
                // Both fields must pass before anything is written, so a callback with a malformed
                // address leaves any earlier login in place.
                if (isValidWalletAddress(walletAddress) && userId.isNotEmpty()) {
                    saveLoginInfo(walletAddress, userId)
                    
                    if (accessToken.isNotEmpty()) {
                        MMKVManager.saveKV("privy_access_token", accessToken)
                    }
                    
                    Log.d(TAG, "Privy login successful: $walletAddress")
                    return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to handle Privy callback", e)
            }
        }
        
        return false
    }
    
    /**
     * Get formatted wallet address for display
     */
    fun getFormattedWalletAddress(): String {
        val address = getWalletAddress()
        // A 42-character address keeps "0x" plus four hex digits and the last four, as in
        // 0xAbCd...1234. Shorter strings come back unchanged.
        return if (address.length >= 10) {
            "${address.take(6)}...${address.takeLast(4)}"
        } else {
            address
        }
    }
    
    /**
     * Validate wallet address format
     */
    fun isValidWalletAddress(address: String): Boolean {
        // Requires "0x" followed by exactly 40 hex digits of either case, 42 characters in total,
        // with nothing before or after.
        return address.matches(Regex("^0x[a-fA-F0-9]{40}$"))
    }
}
