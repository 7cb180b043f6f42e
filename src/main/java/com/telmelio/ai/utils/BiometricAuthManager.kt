/*
 * Decides which kind of device authentication is usable and then runs an AndroidX BiometricPrompt,
 * reporting the outcome through caller callbacks. isBiometricAvailable probes strong biometrics
 * alone, then strong biometrics combined with device credential, and maps the framework result to
 * the nested BiometricStatus enum. authenticate calls it first and sends any status other than the
 * two usable ones to onError with the enum's code. Otherwise it builds a prompt whose allowed
 * authenticators depend on a fresh strong-biometric probe, and the prompt callbacks arrive later
 * on the main thread, after authenticate has returned.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * The context is used only to obtain BiometricManager; the prompt itself is bound to the activity
 * passed to authenticate.
 */
class BiometricAuthManager(private val context: Context) {

    companion object {
        private const val TAG = "BiometricAuth"
    }

    /**
     * Check if biometric authentication is available on the device
     */
    fun isBiometricAvailable(): BiometricStatus {
        val biometricManager = BiometricManager.from(context)

        // Strong-only is probed first so a device with an enrolled strong biometric reports
        // AVAILABLE; the combined mask below is queried only when this probe does not succeed.
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS) {
            Log.d(TAG, "Strong biometric authentication is available")
            return BiometricStatus.AVAILABLE
        }

        // Check biometric or device credential as fallback
        val biometricOrCredential = BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL

        // Every error branch here comes from the combined strong-or-credential query, not from the
        // strong-only probe above.
        return when (biometricManager.canAuthenticate(biometricOrCredential)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.d(TAG, "Device credential authentication is available (fallback)")
                BiometricStatus.DEVICE_CREDENTIAL_AVAILABLE
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Log.d(TAG, "No biometric hardware")
                BiometricStatus.NO_HARDWARE
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Log.d(TAG, "Biometric hardware unavailable")
                BiometricStatus.HARDWARE_UNAVAILABLE
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Log.d(TAG, "No biometric or device credentials enrolled")
                BiometricStatus.NOT_ENROLLED
            }
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                Log.d(TAG, "Security update required")
                BiometricStatus.SECURITY_UPDATE_REQUIRED
            }
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {
                Log.d(TAG, "Biometric unsupported")
                BiometricStatus.UNSUPPORTED
            }
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> {
                Log.d(TAG, "Biometric status unknown")
                BiometricStatus.UNKNOWN
            }
            else -> {
                Log.d(TAG, "Biometric authentication unknown status")
                BiometricStatus.UNKNOWN
            }
        }
    }

    /**
     * Authenticate using biometric prompt, falling back to device credential
     * when strong biometrics are not available
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String? = null,
        description: String? = null,
        negativeButtonText: String = "Cancel",
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit = { _, _ -> },
        onFailed: () -> Unit = {}
    ) {
        val biometricStatus = isBiometricAvailable()
        // Only AVAILABLE and DEVICE_CREDENTIAL_AVAILABLE go on to the prompt; every other status
        // ends here without showing any UI.
        if (biometricStatus != BiometricStatus.AVAILABLE &&
            biometricStatus != BiometricStatus.DEVICE_CREDENTIAL_AVAILABLE) {
            val errorMessage = when (biometricStatus) {
                BiometricStatus.NO_HARDWARE -> "Biometric hardware not available"
                BiometricStatus.HARDWARE_UNAVAILABLE -> "Biometric hardware unavailable"
                BiometricStatus.NOT_ENROLLED -> "No biometric or device credentials enrolled. Please set up authentication in settings"
                BiometricStatus.SECURITY_UPDATE_REQUIRED -> "Security update required"
                BiometricStatus.UNSUPPORTED -> "Biometric authentication not supported"
                else -> "Biometric authentication not available"
            }
            // Here the integer is BiometricStatus.code, for example 4 for NOT_ENROLLED, while the
            // prompt callback below passes the framework's own errorCode, so callers receive both
            // kinds of number through the same onError.
            onError(biometricStatus.code, errorMessage)
            return
        }

        // The main executor makes all three callbacks run on the main thread, so they may touch UI
        // directly.
        val executor: Executor = ContextCompat.getMainExecutor(activity)

        val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Called when the prompt ends without success, which includes the user dismissing
                // it or pressing the negative button.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Log.e(TAG, "Authentication error: $errorCode - $errString")
                    onError(errorCode, errString.toString())
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.d(TAG, "Authentication succeeded")
                    onSuccess()
                }

                // A rejected attempt does not close the prompt, so onFailed can fire several times
                // before a final success or error.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.d(TAG, "Authentication failed - biometric not recognized")
                    onFailed()
                }
            })

        // Check if BIOMETRIC_STRONG is available
        val biometricManager = BiometricManager.from(context)
        // Repeats the first probe of isBiometricAvailable: true here matches the AVAILABLE path,
        // false the DEVICE_CREDENTIAL_AVAILABLE path.
        val isBiometricStrongAvailable = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                                        BiometricManager.BIOMETRIC_SUCCESS

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .apply {
                subtitle?.let { setSubtitle(it) }
                description?.let { setDescription(it) }
                
                // negativeButtonText is used only in this branch and is ignored whenever device
                // credential is allowed.
                if (isBiometricStrongAvailable) {
                    // Strong biometrics only; a negative button is required
                    setNegativeButtonText(negativeButtonText)
                    setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                } else {
                    // Fall back to biometric or device credential; no negative button allowed
                    setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                }
            }
            .setConfirmationRequired(true)
            .build()

        // Shows the prompt and returns at once; the result is delivered only through the callback
        // object above.
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * code is what onError receives at the availability gate; the two usable statuses never reach
     * onError, so values 0 and 1 are not passed out by this class.
     */
    enum class BiometricStatus(val code: Int) {
        AVAILABLE(0),
        DEVICE_CREDENTIAL_AVAILABLE(1),
        NO_HARDWARE(2),
        HARDWARE_UNAVAILABLE(3),
        NOT_ENROLLED(4),
        SECURITY_UPDATE_REQUIRED(5),
        UNSUPPORTED(6),
        UNKNOWN(7)
    }
}
