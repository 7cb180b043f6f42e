package com.telmelio.ai.ui.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.telmelio.ai.MainActivity
import com.telmelio.ai.security.AccountVerifier
import com.telmelio.ai.ui.wallet.WalletWebViewActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.WalletActivationSession

/**
 * Global Deep Link Router Activity
 * Handles ALL pinaidemo:// deep links and routes to appropriate activities
 */
class DeepLinkRouterActivity : Activity() {

    companion object {
        private const val TAG = "DeepLinkRouter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handle the intent immediately
        routeIntent()
    }

    /**
     * setIntent must come first because routeIntent reads the intent property. Without it, a
     * second link delivered to this instance would be routed with the old URI.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Update current intent
        setIntent(intent)
        routeIntent()
    }

    private fun routeIntent() {
        // A missing intent or an intent without data yields a null uri, which goes to the warning
        // branch and just finishes.
        val uri: Uri? = intent?.data

        if (uri?.scheme == "pinaidemo") {
            Log.d(TAG, "✅ Detected pinaidemo:// scheme, host: ${uri.host}")

            // A null host also lands in the else branch.
            when (uri.host) {
                "login_callback" -> {
                    // 🔑 Normal user login - route to LoginActivity
                    Log.d(TAG, "🔀 Normal login callback, routing to LoginActivity")
                    val loginIntent = Intent(this, LoginActivity::class.java).apply {
                        data = uri
                        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and
                        // removes the activities above it. The URI is delivered to it through
                        // onNewIntent instead of to a new copy.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    startActivity(loginIntent)
                }

                "reauth_callback" -> {
                    // 🔐 Re-authentication callback
                    Log.d(TAG, "🔐 Re-auth callback detected")

                    // Only the exact string "true" counts; a missing key or any other value means
                    // a normal re-auth.
                    val isWalletActivationFlow = MMKVManager.getV("in_wallet_activation_flow") == "true"

                    Log.d(TAG, "📍 in_wallet_activation_flow flag: $isWalletActivationFlow")

                    // Verify account
                    when (val result = AccountVerifier.verifyAccount(uri, isWalletActivationFlow)) {
                        is AccountVerifier.VerificationResult.Success -> {
                            Log.d(TAG, "✅ Account verified successfully, match type: ${result.matchType}")

                            if (isWalletActivationFlow) {
                                // 🎉 Wallet Activation Flow → Go to MainActivity with agreement dialog
                                Log.d(TAG, "🎯 Routing to wallet activation success handler")
                                handleWalletActivationSuccess(result)
                            } else {
                                // 🎯 Normal Re-auth Flow → Go directly to WalletWebViewActivity
                                Log.d(TAG, "🎯 Routing to normal reauth success handler")
                                handleNormalReauthSuccess(uri)
                            }
                        }

                        is AccountVerifier.VerificationResult.Error -> {
                            Log.e(TAG, "❌ Account verification failed: code=${result.code}, message=${result.message}")

                            // Clear the activation flow flags
                            if (isWalletActivationFlow) {
                                // Both flags are dropped on failure, so a later reauth_callback is
                                // routed as a normal re-auth and no agreement dialog stays
                                // pending.
                                MMKVManager.removeKV("in_wallet_activation_flow")
                                MMKVManager.removeKV("show_activation_agreement_dialog")
                                Log.d(TAG, "🧹 Cleared activation flow flags after verification error")
                            }

                            // Show error and return to main
                            Toast.makeText(
                                this,
                                AccountVerifier.getErrorMessage(result),
                                Toast.LENGTH_LONG
                            ).show()

                            val mainIntent = Intent(this, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            }
                            startActivity(mainIntent)
                            finish()
                        }
                    }
                }

                "logout_callback" -> {
                    // 🚪 Logout callback
                    Log.d(TAG, "🔀 Logout callback, routing to LoginActivity")
                    val loginIntent = Intent(this, LoginActivity::class.java).apply {
                        data = uri
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    startActivity(loginIntent)
                }

                else -> {
                    // Unknown callback - route to Main
                    Log.d(TAG, "🔀 Routing to MainActivity for ${uri.host}")
                    val mainIntent = Intent(this, MainActivity::class.java).apply {
                        data = uri
                        // Unlike the other routes, NEW_TASK with CLEAR_TASK wipes the existing
                        // task, so MainActivity becomes its only activity and receives the URI as
                        // its data.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(mainIntent)
                }
            }
        } else {
            // A link with another scheme, or no link at all, opens nothing.
            Log.w(TAG, "⚠️ URI scheme is not 'pinaidemo': ${uri?.scheme}")
        }

        // Finish this router immediately
        Log.d(TAG, "✅ Finishing DeepLinkRouterActivity")
        finish()
    }

    /**
     * Handle SUCCESSFUL wallet activation re-authentication
     */
    private fun handleWalletActivationSuccess(result: AccountVerifier.VerificationResult.Success) {
        Log.d(TAG, "🎉 handleWalletActivationSuccess called - match type: ${result.matchType}, privy_did: ${result.privyDid}")

        // Save the reauth timestamp
        Log.d(TAG, "📝 About to save wallet reauth timestamp...")
        // The readbacks that follow only log. If the timestamp is not valid, the error is logged,
        // but the method still sets the dialog flag and navigates.
        com.telmelio.ai.utils.WalletActivationSession.saveReauthTimestamp()

        // IMMEDIATE VERIFICATION - verify save worked
        val savedTimestamp = MMKVManager.getV("wallet_activation_reauth_timestamp")
        Log.d(TAG, "✅ Timestamp saved verification: $savedTimestamp")

        // Check if timestamp is valid
        val isValid = com.telmelio.ai.utils.WalletActivationSession.isReauthTimestampValid()
        Log.d(TAG, "✅ Timestamp validity check: $isValid")

        if (!isValid) {
            Log.e(TAG, "❌ CRITICAL: Timestamp save failed! Timestamp is not valid immediately after save.")
        }

        // Set flag to show the activation agreement dialog
        Log.d(TAG, "📝 Setting show_activation_agreement_dialog flag...")
        // Stored as the string "true", matching how the activation flag is compared in
        // routeIntent.
        MMKVManager.saveKV("show_activation_agreement_dialog", "true")
        val flagValue = MMKVManager.getV("show_activation_agreement_dialog")
        Log.d(TAG, "✅ Flag saved verification: $flagValue")

        // Clear the activation flow flag
        Log.d(TAG, "🧹 Clearing in_wallet_activation_flow flag...")
        // Once this flag is removed, a later reauth_callback is treated as a normal re-auth.
        MMKVManager.removeKV("in_wallet_activation_flow")
        val clearedFlag = MMKVManager.getV("in_wallet_activation_flow")
        Log.d(TAG, "✅ Flag cleared verification: $clearedFlag (should be null/empty)")

        // Navigate to MainActivity (Me screen shows the agreement dialog)
        Log.d(TAG, "🔙 Navigating to MainActivity...")
        // No data is attached, so MainActivity learns of the success only through the stored
        // flags. CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking
        // another.
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(mainIntent)

        Log.d(TAG, "✅ Navigation complete - Me screen will auto-show agreement dialog")
    }

    /**
     * Handle SUCCESSFUL normal re-authentication (prediction page)
     */
    private fun handleNormalReauthSuccess(uri: Uri) {
        Log.d(TAG, "🔄 Normal reauth successful, routing to WalletWebViewActivity")
        Log.d(TAG, "📦 Callback URI: $uri")

        // 📢 Send broadcast so the prediction page can refresh
        Log.d(TAG, "📢 Sending broadcast to refresh prediction page")
        // The broadcast carries only this action, with no extras and no target package; the URI
        // itself goes to WalletWebViewActivity below.
        val broadcastIntent = Intent("com.telmelio.ai.WALLET_REAUTH_SUCCESS")
        sendBroadcast(broadcastIntent)

        // Route to WalletWebViewActivity with the callback data
        val walletIntent = Intent(this, WalletWebViewActivity::class.java).apply {
            data = uri
            // REORDER_TO_FRONT moves an already running WalletWebViewActivity to the top of the
            // task with the new URI, rather than starting a second one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        startActivity(walletIntent)

        Log.d(TAG, "✅ Brought WalletWebViewActivity to front with callback data")
    }
}
