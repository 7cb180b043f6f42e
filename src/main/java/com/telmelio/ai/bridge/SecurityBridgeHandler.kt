/*
 * Exposes security, account and settings operations to callers of a VALLANIXBridgeHandler by
 * registering one named handler per operation. Each handler reads its arguments from the
 * JsonObject params and delegates to SecurityManager, ReAuthManager or MMKVManager. Each outcome
 * is reported through the BridgeCallback, using -400 for rejected input and -1 for most other
 * failures. Biometric prompts, toasts and re-authentication are posted to the activity's UI
 * thread, so their handlers return before any result arrives and the callback fires later.
 * registerHandlers must run before the bridge can dispatch these names. handleLoginCallback feeds
 * login URIs back into the same ReAuthManager that started a re-authentication.
 */
package com.telmelio.ai.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.security.ReAuthManager
import com.telmelio.ai.security.SecurityManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.VALLANIXBridgeHandler

/**
 * Security Bridge Handler
 * Handles all security-related bridge method calls
 */
class SecurityBridgeHandler(
    private val context: Context,
    private val activity: FragmentActivity
) {
    
    /**
     * Built once per handler instance and shared by every handler closure created below, so all
     * security calls from one bridge go through the same manager.
     */
    private val securityManager = SecurityManager(context, activity)
    /**
     * The same instance serves requestReAuth, getFreshPrivyToken and handleLoginCallback, so a
     * login URI must reach this object for a re-authentication it started to complete.
     */
    private val reAuthManager = ReAuthManager(context, activity)
    
    companion object {
        private const val TAG = "SecurityBridge"
        
        // Lives in the companion, so it is shared by every SecurityBridgeHandler instance; a
        // second re-auth request overwrites the first one's callback, and each request clears it
        // only if it still holds its own callback.
        var pendingReAuthCallback: VALLANIXBridgeHandler.BridgeCallback? = null
        
        // These strings are the method names callers send over the bridge; renaming one breaks
        // every caller that uses it.
        const val METHOD_GET_SECURITY_STATUS = "getSecurityStatus"
        const val METHOD_SET_PASSWORD = "setPassword"
        const val METHOD_VERIFY_PASSWORD = "verifyPassword"
        const val METHOD_REQUEST_BIOMETRIC_AUTH = "requestBiometricAuth"
        const val METHOD_ENABLE_DEVICE_AUTH = "enableDeviceAuth"
        const val METHOD_CHECK_BIOMETRIC_AVAILABLE = "checkBiometricAvailable"
        const val METHOD_SHOW_TOAST = "showToast"
        const val METHOD_REQUEST_REAUTH = "requestReAuth"
        const val METHOD_GET_FRESH_PRIVY_TOKEN = "getFreshPrivyToken"
        const val METHOD_OPEN_SYSTEM_SETTINGS = "openSystemSettings"
        const val METHOD_GET_USER_ACCOUNT = "getUserAccount"
        const val METHOD_TRIGGER_RELOGIN = "triggerReLogin"
    }
    
    /**
     * Register all security handlers with the bridge
     */
    fun registerHandlers(bridge: VALLANIXBridgeHandler) {
        bridge.registerHandler(METHOD_GET_SECURITY_STATUS, createGetSecurityStatusHandler())
        bridge.registerHandler(METHOD_SET_PASSWORD, createSetPasswordHandler())
        bridge.registerHandler(METHOD_VERIFY_PASSWORD, createVerifyPasswordHandler())
        bridge.registerHandler(METHOD_REQUEST_BIOMETRIC_AUTH, createRequestBiometricAuthHandler())
        bridge.registerHandler(METHOD_ENABLE_DEVICE_AUTH, createEnableDeviceAuthHandler())
        bridge.registerHandler(METHOD_CHECK_BIOMETRIC_AVAILABLE, createCheckBiometricAvailableHandler())
        bridge.registerHandler(METHOD_SHOW_TOAST, createShowToastHandler())
        bridge.registerHandler(METHOD_REQUEST_REAUTH, createRequestReAuthHandler())
        bridge.registerHandler(METHOD_GET_FRESH_PRIVY_TOKEN, createGetFreshPrivyTokenHandler())
        bridge.registerHandler(METHOD_OPEN_SYSTEM_SETTINGS, createOpenSystemSettingsHandler())
        bridge.registerHandler(METHOD_GET_USER_ACCOUNT, createGetUserAccountHandler())
        // triggerReLogin gets a fresh requestReAuth handler, so it behaves identically to
        // requestReAuth, including the default reason and the shared pending callback.
        bridge.registerHandler(METHOD_TRIGGER_RELOGIN, createRequestReAuthHandler())
        
        Log.d(TAG, "All security handlers registered (including re-auth, system settings, user account, and trigger re-login)")
    }
    
    /**
     * Handler: getSecurityStatus
     * Returns current security configuration status
     */
    private fun createGetSecurityStatusHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // The status object is passed through unchanged, so its shape is decided entirely
                // by SecurityManager.
                val status = securityManager.getSecurityStatus()
                callback.onSuccess(status)
            } catch (e: Exception) {
                Log.e(TAG, "getSecurityStatus error", e)
                // Any exception thrown while reading the status is reported as code -1 with the
                // exception message, or a fixed text when the message is null.
                callback.onError(-1, e.message ?: "Failed to get security status")
            }
        }
    }
    
    /**
     * Handler: setPassword
     * Sets or updates the 6-digit security password.
     */
    private fun createSetPasswordHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // Gson's asString throws for an explicit JSON null or a non-primitive value, so
                // {"password": null} ends in the catch with code -1 instead of the -400 below.
                val password = params.get("password")?.asString
                
                // A missing or empty password is rejected with -400 before SecurityManager is
                // touched.
                if (password == null || password.isEmpty()) {
                    callback.onError(-400, "Password is required")
                    return
                }
                
                // Only exactly six characters that Char.isDigit accepts pass; "123456" goes to
                // setPassword, while "12345" or "12345a" get -400. isDigit also accepts non-ASCII
                // Unicode digits.
                if (password.length == 6 && password.all { it.isDigit() }) {
                    Log.d(TAG, "Setting password directly")
                    val result = securityManager.setPassword(password)
                    if (result.success) {
                        callback.onSuccess(mapOf("success" to true))
                    } else {
                        // SecurityManager reported failure without throwing; its error text is
                        // forwarded, with a fixed fallback when it is null.
                        callback.onError(-1, result.error ?: "Failed to set password")
                    }
                } else {
                    callback.onError(-400, "Password must be 6 digits")
                }
            } catch (e: Exception) {
                Log.e(TAG, "setPassword error", e)
                callback.onError(-1, e.message ?: "Failed to set password")
            }
        }
    }
    
    /**
     * Handler: verifyPassword
     * Verifies the entered password
     */
    private fun createVerifyPasswordHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                val password = params.get("password")?.asString
                
                if (password == null || password.isEmpty()) {
                    callback.onError(-400, "Password is required")
                    return
                }
                
                // No length or digit check is applied here, so any non-empty string is passed to
                // verifyPassword.
                val result = securityManager.verifyPassword(password)
                
                if (result.success) {
                    callback.onSuccess(mapOf("success" to true))
                } else {
                    // A failed verification is an error, code -1, not a success with
                    // success=false, so callers must handle it on the error path.
                    callback.onError(-1, result.error ?: "Incorrect password")
                }
            } catch (e: Exception) {
                Log.e(TAG, "verifyPassword error", e)
                callback.onError(-1, e.message ?: "Failed to verify password")
            }
        }
    }
    
    /**
     * Handler: requestBiometricAuth
     * Requests biometric authentication from user
     */
    private fun createRequestBiometricAuthHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // A missing reason falls back to a generic prompt title; a non-string value throws
                // and is reported as -1.
                val reason = params.get("reason")?.asString ?: "Authentication Required"
                
                // Show biometric prompt on main thread
                activity.runOnUiThread {
                    // handle returns right after posting this; the callback is invoked later from
                    // the success or error lambda, and the error code from SecurityManager is
                    // forwarded unchanged. Exceptions thrown inside the posted block are not
                    // caught by the surrounding try.
                    securityManager.requestBiometricAuth(
                        reason = reason,
                        onSuccess = {
                            callback.onSuccess(mapOf("success" to true))
                        },
                        onError = { errorCode, errorMessage ->
                            callback.onError(errorCode, errorMessage)
                        }
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "requestBiometricAuth error", e)
                callback.onError(-1, e.message ?: "Failed to request biometric auth")
            }
        }
    }
    
    /**
     * Handler: enableDeviceAuth
     * Enables device authentication
     */
    private fun createEnableDeviceAuthHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // Runs synchronously on the calling thread, unlike the biometric prompt, and maps
                // a non-success result to -1.
                val result = securityManager.enableDeviceAuth()
                
                if (result.success) {
                    callback.onSuccess(mapOf("success" to true))
                } else {
                    callback.onError(-1, result.error ?: "Failed to enable device auth")
                }
            } catch (e: Exception) {
                Log.e(TAG, "enableDeviceAuth error", e)
                callback.onError(-1, e.message ?: "Failed to enable device auth")
            }
        }
    }
    
    /**
     * Handler: checkBiometricAvailable
     * Checks whether biometric authentication is available
     */
    private fun createCheckBiometricAvailableHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // Returns SecurityManager's availability status as is.
                val status = securityManager.checkBiometricAvailable()
                callback.onSuccess(status)
            } catch (e: Exception) {
                Log.e(TAG, "checkBiometricAvailable error", e)
                callback.onError(-1, e.message ?: "Failed to check biometric")
            }
        }
    }
    
    /**
     * Handler: showToast
     * Shows a toast message to the user
     */
    private fun createShowToastHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // A missing message still shows a toast, with empty text.
                val message = params.get("message")?.asString ?: ""
                // Only the exact string "long" selects LENGTH_LONG; any other value, including
                // "LONG" or a missing key, gives LENGTH_SHORT.
                val duration = params.get("duration")?.asString ?: "short"
                
                activity.runOnUiThread {
                    Toast.makeText(
                        context, 
                        message, 
                        if (duration == "long") Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                    ).show()
                }
                // Success is sent as soon as the toast is posted, before it appears, with a null
                // payload.
                callback.onSuccess(null)
            } catch (e: Exception) {
                Log.e(TAG, "showToast error", e)
                callback.onError(-1, e.message ?: "Failed to show toast")
            }
        }
    }
    
    /**
     * Handler: requestReAuth
     * Triggers re-authentication
     */
    private fun createRequestReAuthHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // A missing reason defaults to a generic identity prompt; this read happens before
                // the callback is stored, so a bad reason value leaves pendingReAuthCallback
                // untouched.
                val reason = params.get("reason")?.asString ?: "Verify your identity"
                
                Log.d(TAG, "🔵 requestReAuth called with reason: $reason")
                Log.d(TAG, "🔵 Callback object: $callback")
                
                // Store callback in companion object; the re-auth result is delivered to it
                pendingReAuthCallback = callback
                // The bridge callback is stored before the UI work is posted, so it is already
                // shared while ReAuthManager runs.
                Log.d(TAG, "🔵 Stored pendingReAuthCallback: $pendingReAuthCallback")
                
                // The handler returns immediately; exactly one of onSuccess, onError or onCancel
                // is expected to deliver the result later.
                activity.runOnUiThread {
                    reAuthManager.requestReAuth(reason, object : ReAuthManager.ReAuthCallback {
                        // The fresh token is returned inside the success payload together with
                        // success=true.
                        override fun onSuccess(freshPrivyToken: String) {
                            Log.d(TAG, "Re-auth successful, got fresh token")
                            val result = mapOf(
                                "success" to true,
                                "freshPrivyToken" to freshPrivyToken
                            )
                            // Call the callback with result
                            callback.onSuccess(result)
                            // Clear callback after use
                            if (pendingReAuthCallback === callback) pendingReAuthCallback = null
                        }
                        
                        override fun onError(errorCode: Int, errorMessage: String) {
                            Log.e(TAG, "Re-auth error: $errorCode - $errorMessage")
                            callback.onError(errorCode, errorMessage)
                            // The identity check keeps a newer request intact: if request A stored
                            // its callback, request B overwrote it and A then fails, B's callback
                            // stays stored.
                            if (pendingReAuthCallback === callback) pendingReAuthCallback = null
                        }
                        
                        override fun onCancel() {
                            Log.d(TAG, "Re-auth cancelled by user")
                            // Cancellation uses the same -1 code as other failures, so callers can
                            // tell it apart only by the message text.
                            callback.onError(-1, "Re-authentication cancelled")
                            if (pendingReAuthCallback === callback) pendingReAuthCallback = null
                        }
                    })
                }
            } catch (e: Exception) {
                Log.e(TAG, "requestReAuth error", e)
                callback.onError(-1, e.message ?: "Failed to request re-auth")
            }
        }
    }
    
    /**
     * Handler: getFreshPrivyToken
     * Returns the fresh Privy token, if one is available
     */
    private fun createGetFreshPrivyTokenHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // A missing token is not an error; it yields success with an empty token and
                // hasFreshToken=false.
                val freshToken = reAuthManager.getFreshPrivyToken()
                
                if (freshToken != null) {
                    callback.onSuccess(mapOf(
                        "freshPrivyToken" to freshToken,
                        "hasFreshToken" to true
                    ))
                } else {
                    callback.onSuccess(mapOf(
                        "freshPrivyToken" to "",
                        "hasFreshToken" to false
                    ))
                }
            } catch (e: Exception) {
                Log.e(TAG, "getFreshPrivyToken error", e)
                callback.onError(-1, e.message ?: "Failed to get fresh token")
            }
        }
    }
    
    /**
     * Handler: openSystemSettings
     * Opens Android system settings for specific setting types
     */
    private fun createOpenSystemSettingsHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // Without settingsType the app's own details page opens; an unrecognized value
                // opens the general settings screen.
                val settingsType = params.get("settingsType")?.asString ?: "app_settings"
                
                Log.d(TAG, "Opening system settings: $settingsType")
                
                val intent = when (settingsType) {
                    "biometric" -> {
                        // The screen depends on the OS level: API 30 and above opens biometric
                        // enrollment with BIOMETRIC_WEAK allowed, API 28 or 29 opens fingerprint
                        // enrollment, and older devices open the security settings.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Intent("android.settings.BIOMETRIC_ENROLL").apply {
                                putExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED", 
                                         android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK)
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Intent("android.settings.FINGERPRINT_ENROLL")
                        } else {
                            Intent("android.settings.SECURITY_SETTINGS")
                        }
                    }
                    "security" -> Intent("android.settings.SECURITY_SETTINGS")
                    "wifi" -> Intent("android.settings.WIFI_SETTINGS")
                    "bluetooth" -> Intent("android.settings.BLUETOOTH_SETTINGS")
                    "location" -> Intent("android.settings.LOCATION_SOURCE_SETTINGS")
                    "display" -> Intent("android.settings.DISPLAY_SETTINGS")
                    "sound" -> Intent("android.settings.SOUND_SETTINGS")
                    "app_settings" -> Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
                        // The package URI targets this app's own details page.
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                    "notification" -> Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
                        // The notification screen is scoped to this app through the package extra.
                        putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                    }
                    else -> Intent("android.settings.SETTINGS")
                }
                
                // NEW_TASK lets the settings screen start in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If no activity handles the intent, startActivity throws
                // ActivityNotFoundException, which lands in the catch below; opened=true is sent
                // only after this call returns.
                activity.startActivity(intent)
                
                callback.onSuccess(mapOf(
                    "opened" to true,
                    "settingsType" to settingsType
                ))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open system settings", e)
                // Unlike the other handlers, the error text always carries the "Failed to open
                // settings" prefix followed by the exception message.
                callback.onError(-1, "Failed to open settings: ${e.message}")
            }
        }
    }
    
    /**
     * Handler: getUserAccount
     * Gets the current user account information from MMKV
     */
    private fun createGetUserAccountHandler() = object : VALLANIXBridgeHandler.BridgeHandler {
        override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
            try {
                // Get current login account info
                val currentLoginAccountJson = MMKVManager.getV("current_login_account")
                // Both records are stored as JSON strings; a null or empty value is treated as no
                // record.
                val primaryAccountJson = MMKVManager.getV("primary_account")
                
                // The raw stored JSON of both records is logged at debug level.
                Log.d(TAG, "Getting user account - current: $currentLoginAccountJson, primary: $primaryAccountJson")
                
                // Parse current_login_account if exists
                val currentLoginAccount = if (!currentLoginAccountJson.isNullOrEmpty()) {
                    try {
                        // A parse failure affects only this record: it is logged, this record
                        // becomes null and primary_account is still read. A stored value of the
                        // JSON null literal also gives null. Each of the four fields defaults to
                        // an empty string when absent.
                        val currentLogin = Gson().fromJson(currentLoginAccountJson, JsonObject::class.java)
                        // Convert JsonObject to Map for the response
                        currentLogin?.let {
                            mapOf(
                                "account_type" to (it.get("account_type")?.asString ?: ""),
                                "account_id" to (it.get("account_id")?.asString ?: ""),
                                "account_name" to (it.get("account_name")?.asString ?: ""),
                                "logo" to (it.get("logo")?.asString ?: "")
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse current_login_account", e)
                        null
                    }
                } else {
                    null
                }
                
                // Parse primary_account if exists
                val primaryAccount = if (!primaryAccountJson.isNullOrEmpty()) {
                    try {
                        // Same extraction as for the current login record, so both sub-maps always
                        // carry the same four keys.
                        val primary = Gson().fromJson(primaryAccountJson, JsonObject::class.java)
                        // Convert JsonObject to Map for the response
                        primary?.let {
                            mapOf(
                                "account_type" to (it.get("account_type")?.asString ?: ""),
                                "account_id" to (it.get("account_id")?.asString ?: ""),
                                "account_name" to (it.get("account_name")?.asString ?: ""),
                                "logo" to (it.get("logo")?.asString ?: "")
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse primary_account", e)
                        null
                    }
                } else {
                    null
                }
                
                // Build response with appropriate data
                val response = mutableMapOf<String, Any>()
                
                // Add current_login_account if available
                currentLoginAccount?.let {
                    // Each full record appears in the response only when it parsed successfully.
                    response["current_login_account"] = it
                }
                
                // Add primary_account if available
                primaryAccount?.let {
                    response["primary_account"] = it
                }
                
                // Add simplified fields
                // Always add account and accountType, even if empty
                if (currentLoginAccount != null) {
                    // Add from current_login_account
                    response["account"] = currentLoginAccount["account_name"] ?: ""
                    // Because the parsed map always holds all four keys, a record without
                    // account_type yields accountType "" here; the values come only from
                    // current_login_account, never from primary_account.
                    response["accountType"] = currentLoginAccount["account_type"] ?: "other"
                } else {
                    // Fallback: use the stored wallet address
                    val walletAddress = MMKVManager.getV("privy_wallet_address")
                    // Reached when current_login_account is missing or failed to parse, even if
                    // primary_account exists. A stored address gives account set to that address
                    // and accountType "wallet"; with no address both become "" and "other".
                    response["account"] = walletAddress ?: ""
                    response["accountType"] = if (!walletAddress.isNullOrEmpty()) "wallet" else "other"
                }
                
                Log.d(TAG, "User account response: $response")
                // The response always contains account and accountType, and can contain nothing
                // else when neither stored record parsed.
                callback.onSuccess(response)
                
            } catch (e: Exception) {
                Log.e(TAG, "getUserAccount error", e)
                callback.onError(-1, e.message ?: "Failed to get user account")
            }
        }
    }
    
    /**
     * Forwards a login callback URI to the re-auth manager
     */
    fun handleLoginCallback(uri: Uri) {
        // Must be called on the same instance whose handlers started the re-authentication, since
        // ReAuthManager is per instance while the pending callback is shared across instances.
        reAuthManager.handleLoginCallback(uri)
    }
}
