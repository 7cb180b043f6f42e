package com.telmelio.ai.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Account Data Cleaner
 *
 * Centralized utility for clearing all account-related stored data
 *
 * Clears:
 * - All authentication tokens (access, refresh, privy)
 * - Wallet data (addresses, balances)
 * - Security settings (password, biometrics)
 * - User profile data
 * - Session data
 * - WebView cache, cookies, and storage
 */
object AccountDataCleaner {

    private const val TAG = "AccountDataCleaner"
    private const val SECURE_PREFS_NAME = "secure_prefs"

    /**
     * Clear all account-related data
     *
     * @param context Application context
     */
    fun clearAllAccountData(context: Context) {
        Log.d(TAG, "🧹 Starting complete account data cleanup...")

        try {
            // Clear all data categories
            clearAuthenticationTokens()
            clearWalletData()
            clearSecuritySettings(context)
            clearUserProfileData()
            clearActivationFlags()
            clearInMemorySessionData()

            // Clear WebView data (WebView work is posted to the main thread)
            clearWebViewData(context)

            Log.d(TAG, "✅ Account data cleanup completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error during account data cleanup", e)
            throw e
        }
    }

    /**
     * Clear all authentication tokens and user IDs
     * - vallanix access token
     * - login_privy_* tokens
     * - All DID identifiers
     */
    private fun clearAuthenticationTokens() {
        Log.d(TAG, "Clearing authentication tokens...")

        // Clear vallanix access token
        MMKVManager.removeVallanixAccessToken()

        // Clear privy tokens and IDs
        MMKVManager.removeKV("login_privy_token")
        MMKVManager.removeKV("login_privy_refreshToken")
        MMKVManager.removeKV("privy_did")
        MMKVManager.removeKV("login_privy_did")
        MMKVManager.removeKV("primary_privy_did")
        MMKVManager.removeKV("privy_user_id")
        MMKVManager.removeKV("privy_login_time")
        MMKVManager.removeKV("auth_data_base64")
        MMKVManager.removeKV("reauth_fresh_token")
        MMKVManager.removeKV("reauth_timestamp")

        Log.d(TAG, "✅ Authentication tokens cleared")
    }

    /**
     * Clear all wallet-related data
     * - Wallet addresses
     * - Wallet balance
     * - Smart wallet data
     */
    private fun clearWalletData() {
        Log.d(TAG, "Clearing wallet data...")

        MMKVManager.removeKV("privy_wallet_address")
        MMKVManager.removeKV("privy_smart_wallet_address")
        MMKVManager.removeKV("privy_wallet_balance")
        MMKVManager.removeKV("wallet_balance_visibility")

        // Remove any other wallet keys that might exist
        try {
            val allKeys = MMKVManager.getAllKeys()
            allKeys.forEach { key ->
                if (key.startsWith("privy_")) {
                    MMKVManager.removeKV(key)
                    Log.d(TAG, "Removed privy key: $key")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not iterate all keys for privy_ cleanup", e)
        }

        Log.d(TAG, "✅ Wallet data cleared")
    }

    /**
     * Clear all security settings and local authentication data
     * - Password hash and salt
     * - Biometric/device auth settings
     * - Failed login attempt tracking
     */
    private fun clearSecuritySettings(context: Context) {
        Log.d(TAG, "Clearing security settings...")
        // The app password of the wallet's secure-auth dialog
        AppPasswordManager(context).resetPassword()

        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            val securePrefs = EncryptedSharedPreferences.create(
                context,
                SECURE_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            // Remove local authentication settings
            securePrefs.edit()
                .remove("password_hash")
                .remove("password_salt")
                .remove("device_auth_enabled")
                .remove("app_password_enabled")
                .remove("last_verified_time")
                .remove("failed_attempts")
                .remove("lock_until_time")
                .apply()

            Log.d(TAG, "✅ Security settings cleared (password, biometric config)")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing security settings", e)
        }
    }

    /**
     * Clear all user profile data
     * - Current login account markers
     * - Primary account markers
     * - Any cached profile information
     */
    private fun clearUserProfileData() {
        Log.d(TAG, "Clearing user profile data...")

        MMKVManager.removeKV("current_login_account")
        MMKVManager.removeKV("primary_account")
        MMKVManager.removeKV("me_profile_info_cache")
        MMKVManager.removeKV("referral_info_cache")
        MMKVManager.removeKV("dashboard_cache")

        Log.d(TAG, "✅ User profile data cleared")
    }

    /**
     * Clear wallet activation flow flags
     */
    private fun clearActivationFlags() {
        Log.d(TAG, "Clearing activation flow flags...")

        MMKVManager.removeKV("in_wallet_activation_flow")
        MMKVManager.removeKV("wallet_pending_activation")
        MMKVManager.removeKV("show_activation_agreement_dialog")

        Log.d(TAG, "✅ Activation flow flags cleared")
    }

    /**
     * Clear in-memory session data
     * - Wallet activation session timestamps
     */
    private fun clearInMemorySessionData() {
        Log.d(TAG, "Clearing in-memory session data...")

        // Clear wallet activation session
        WalletActivationSession.clearReauthTimestamp()

        Log.d(TAG, "✅ In-memory session data cleared")
    }

    /**
     * Clear all WebView-related data
     * - WebView cache and history
     * - Cookies and authentication tokens in browser
     * - WebView storage (localStorage, sessionStorage)
     * - Disk cache
     */
    private fun clearWebViewData(context: Context) {
        Log.d(TAG, "Clearing WebView data...")

        try {
            // Clear cookies
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies { success ->
                Log.d(TAG, "Cookies cleared: $success")
            }
            cookieManager.flush()

            // Create a temporary WebView on main thread to clear its data
            Handler(Looper.getMainLooper()).post {
                try {
                    val webView = WebView(context)
                    webView.clearCache(true)
                    webView.clearHistory()
                    webView.clearFormData()

                    // Clear local storage
                    WebStorage.getInstance().deleteAllData()

                    Log.d(TAG, "WebView cache, history, and storage cleared")

                    // Cleanup
                    webView.destroy()
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing WebView data on UI thread", e)
                }
            }

            Log.d(TAG, "✅ WebView data cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing WebView data", e)
        }
    }
}
