/*
 * Runs one user authentication as either a biometric prompt or an app password dialog, and reports
 * the outcome through success and cancel callbacks. authenticate reads the status from
 * BiometricAuthManager and routes to authenticateWithBiometric or authenticateWithPassword. A
 * biometric error other than user-cancel chains into the password dialog. The activity is used
 * only to host the biometric prompt. getAvailableAuthMethods and resetPassword read or change the
 * same managers' state without showing any UI.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity

/**
 * Unified authentication manager
 * Automatically uses biometric if available, otherwise falls back to password
 */
class SecureAuthManager(
    private val context: Context,
    private val activity: FragmentActivity
) {
    companion object {
        private const val TAG = "SecureAuth"
    }
    
    /**
     * Both managers are built once from the constructor's context and shared by every call on this
     * instance.
     */
    private val biometricManager = BiometricAuthManager(context)
    private val passwordManager = AppPasswordManager(context)
    
    /**
     * Authenticate user with automatic fallback
     * @param title Dialog title
     * @param subtitle Optional subtitle
     * @param onSuccess Success callback
     * @param onError Unused; biometric errors fall back to password or cancel
     * @param onCancel Cancelled callback
     */
    fun authenticate(
        title: String,
        subtitle: String? = null,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit = { _, _ -> },
        onCancel: () -> Unit = {}
    ) {
        val biometricStatus = biometricManager.isBiometricAvailable()
        
        // NOT_ENROLLED and every other status skip the prompt and open the password dialog
        // directly, so those two branches differ only in their log line.
        when (biometricStatus) {
            // Biometric available - use it
            BiometricAuthManager.BiometricStatus.AVAILABLE,
            BiometricAuthManager.BiometricStatus.DEVICE_CREDENTIAL_AVAILABLE -> {
                Log.d(TAG, "Using biometric authentication (status: $biometricStatus)")
                // This lambda is the only error handler the prompt gets. A biometric error either
                // chains into the password dialog, so one request can show two dialogs in turn, or
                // ends in onCancel.
                authenticateWithBiometric(title, subtitle, onSuccess) { errorCode, errorMessage ->
                    Log.w(TAG, "Biometric failed: $errorCode - $errorMessage")
                    // 10 = user cancelled; 13 = the "Use Password" button and other errors fall back
                    // to password
                    if (errorCode != 10) {
                        authenticateWithPassword(title, onSuccess, onCancel)
                    } else {
                        onCancel()
                    }
                }
            }
            
            // Not enrolled - use password
            BiometricAuthManager.BiometricStatus.NOT_ENROLLED -> {
                Log.d(TAG, "Biometric not enrolled, using password")
                authenticateWithPassword(title, onSuccess, onCancel)
            }
            
            else -> {
                Log.d(TAG, "Biometric not available ($biometricStatus), using password")
                authenticateWithPassword(title, onSuccess, onCancel)
            }
        }
    }
    
    /**
     * Authenticate with biometric
     */
    private fun authenticateWithBiometric(
        title: String,
        subtitle: String?,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Pressing the negative button arrives as an error, not as success, which is how the "Use
        // Password" label reaches the password fallback.
        biometricManager.authenticate(
            activity = activity,
            title = title,
            subtitle = subtitle,
            description = "Use your fingerprint or face to verify",
            negativeButtonText = "Use Password",
            onSuccess = {
                Log.d(TAG, "Biometric authentication succeeded")
                onSuccess()
            },
            onError = { errorCode, errorMessage ->
                Log.e(TAG, "Biometric authentication error: $errorCode - $errorMessage")
                onError(errorCode, errorMessage)
            },
            onFailed = {
                Log.d(TAG, "Biometric authentication failed - not recognized")
                // User can try again, no action needed
            }
        )
    }
    
    /**
     * Authenticate with password
     */
    private fun authenticateWithPassword(
        title: String,
        onSuccess: () -> Unit,
        onCancel: () -> Unit
    ) {
        // The dialog reports only success or cancel; this method just logs each before forwarding
        // it to the caller.
        passwordManager.showPasswordDialog(
            title = title,
            message = "Enter your app password to continue",
            onSuccess = {
                Log.d(TAG, "Password authentication succeeded")
                onSuccess()
            },
            onCancel = {
                Log.d(TAG, "Password authentication cancelled")
                onCancel()
            }
        )
    }
    
    /**
     * Check what authentication methods are available
     */
    fun getAvailableAuthMethods(): AuthMethodInfo {
        val biometricStatus = biometricManager.isBiometricAvailable()
        // Only AVAILABLE counts here. DEVICE_CREDENTIAL_AVAILABLE therefore reports
        // biometricAvailable false and preferredMethod password, although authenticate would show
        // the prompt for it.
        val hasBiometric = biometricStatus == BiometricAuthManager.BiometricStatus.AVAILABLE
        val hasPassword = passwordManager.isPasswordSet()
        
        return AuthMethodInfo(
            biometricAvailable = hasBiometric,
            biometricStatus = biometricStatus.name,
            passwordSet = hasPassword,
            preferredMethod = if (hasBiometric) "biometric" else "password"
        )
    }
    
    /**
     * Reset password (forget password)
     */
    fun resetPassword() {
        passwordManager.resetPassword()
    }
    
    /**
     * Authentication method information
     */
    data class AuthMethodInfo(
        val biometricAvailable: Boolean,
        val biometricStatus: String,
        val passwordSet: Boolean,
        val preferredMethod: String
    )
}
