/*
 * Checks a deep-link login against the single account ID stored locally and reports the outcome as
 * a VerificationResult. verifyAccount reads "info" (user JSON) and credentials from the URI,
 * either from a Base64 "authData" blob or from plain "token"/"refresh_token" parameters. Only
 * after the incoming ID matches the stored primary ID does it write state: a normalized auth blob
 * always, and in wallet activation mode also the user ID and wallet addresses. getErrorMessage
 * turns the numeric codes returned by verifyAccount into user-facing text.
 */
package com.telmelio.ai.security

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.telmelio.ai.utils.MMKVManager
import org.json.JSONObject

/**
 * Account verification component - verifies if the user logging in through the custom link
 * matches the app's designated account. Only the primary account stored locally is accepted.
 */
object AccountVerifier {
    private const val TAG = "AccountVerifier"
    
    /**
     * Verify if the account matches.
     * 
     * ### Verification:
     * 1. [Primary check] Account must be the designated account (stored in MMKV)
     * 
     * ### Run mode descriptions:
     * - Normal reauth: wallet info is not saved
     * - Wallet activation: user ID and wallet addresses from the user info are saved
     * 
     * ### Important note:
     * wallet_pending_activation=true is only set in wallet activation mode
     */
    fun verifyAccount(
        uri: Uri,
        isWalletActivation: Boolean = false
    ): VerificationResult {
        try {
            // A missing parameter becomes "", so the checks below treat absent and empty values
            // the same way.
            val info = uri.getQueryParameter("info") ?: ""
            val authData = uri.getQueryParameter("authData") ?: ""
            
            // Extract token and refreshToken from authData
            var token: String
            var refreshToken: String
            var pat: String
            
            // Credentials come from one of three sources: a JSON authData blob, a non-JSON
            // authData blob, or the legacy URI parameters.
            if (authData.isNotEmpty()) {
                try {
                    // Base64.decode throws on malformed input, which lands in the catch below and
                    // falls back to URI parameters.
                    val decoded = Base64.decode(authData, Base64.DEFAULT).toString(Charsets.UTF_8)
                    // The nested try makes non-JSON decoded text a valid case rather than an
                    // error.
                    val authJson = try { JSONObject(decoded) } catch (e: Exception) { null }
                    
                    if (authJson != null) {
                        // optString uses the URI value only when the key is absent, e.g.
                        // {"token":"t1"} gives token "t1", refreshToken from refresh_token and pat
                        // "".
                        token = authJson.optString("token", uri.getQueryParameter("token") ?: "")
                        refreshToken = authJson.optString("refreshToken", uri.getQueryParameter("refresh_token") ?: "")
                        pat = authJson.optString("pat", "")
                    } else {
                        token = uri.getQueryParameter("token") ?: ""
                        refreshToken = uri.getQueryParameter("refresh_token") ?: ""
                        // Non-JSON decoded text is taken whole as the pat value.
                        pat = decoded
                    }
                    Log.d(TAG, "Parsed from authData - token length: ${token.length}, pat length: ${pat.length}")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse authData, falling back to URI params", e)
                    token = uri.getQueryParameter("token") ?: ""
                    refreshToken = uri.getQueryParameter("refresh_token") ?: ""
                    // With no usable authData, pat mirrors token.
                    pat = token
                }
            } else {
                token = uri.getQueryParameter("token") ?: ""
                refreshToken = uri.getQueryParameter("refresh_token") ?: ""
                pat = token
                Log.d(TAG, "Using legacy token params from URI (no authData)")
            }
            
            // Runs after credential resolution, so a token found only inside authData satisfies
            // it.
            if (info.isEmpty() || token.isEmpty()) {
                Log.e(TAG, "Missing required parameters - info: ${info.isEmpty()}, token: ${token.isEmpty()}")
                return VerificationResult.Error(-400, "Missing required credentials")
            }
            
            // Extract privy_did from the 'id' field of the user info
            val incomingPrivyDid = try {
                val infoJson = JSONObject(info)
                // Remove the "did:privy:" prefix to get the actual user ID
                var extractedId = infoJson.optString("id", "")
                if (extractedId.startsWith("did:privy:")) {
                    extractedId = extractedId.removePrefix("did:privy:")
                }
                Log.d(TAG, "Parsed privy_did: $extractedId")
                // An empty or missing "id" becomes null and leads to the -401 error below.
                extractedId.ifEmpty { null }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse privy_did", e)
                null
            }
            
            if (incomingPrivyDid == null) {
                Log.e(TAG, "Failed to extract privy_did from user info")
                return VerificationResult.Error(-401, "Cannot get user info")
            }
            
            // ===== Account verification - must be the designated account =====
            val rawPrimaryDid = MMKVManager.getV("primary_privy_did")
            // The stored value is stripped the same way, so a stored "did:privy:abc123" and an
            // incoming "abc123" compare equal.
            val primaryDid = (rawPrimaryDid?.let { 
                if (it.startsWith("did:privy:")) it.removePrefix("did:privy:") else it 
            })
            
            // Null and empty both mean no primary account; the method returns -402 before anything
            // is written.
            if (primaryDid.isNullOrEmpty()) {
                Log.e(TAG, "No primary account found in storage")
                return VerificationResult.Error(-402, "Cannot get current user info")
            }
            
            Log.d(TAG, "Validating users - expected primary: $primaryDid, got: $incomingPrivyDid")
            
            // Only check against primary_privy_did
            if (incomingPrivyDid != primaryDid) {
                Log.e(TAG, "❌ User mismatch: expected primary=$primaryDid, got=$incomingPrivyDid")
                return VerificationResult.Error(-403, "User mismatch: please login with the primary account")
            }
            
            val matchType = MatchType.PRIMARY_ONLY
            Log.d(TAG, "✅ Account verification successful - match type: $matchType, privy_did: $incomingPrivyDid")
            
            // Construct authData for wallet authentication (always needed)
            var authDataBase64: String
            // The stored blob is rebuilt so that it always holds token, refreshToken and pat,
            // whichever source supplied them.
            if (authData.isEmpty()) {
                val authJson = JSONObject()
                authJson.put("token", token)
                authJson.put("refreshToken", refreshToken)
                authJson.put("pat", token)
                authDataBase64 = Base64.encodeToString(
                    authJson.toString().toByteArray(),
                    Base64.NO_WRAP
                )
            } else {
                try {
                    // Decodes authData a second time; if it failed above it fails here too, and
                    // the catch builds a fresh object.
                    val decoded = Base64.decode(authData, Base64.DEFAULT).toString(Charsets.UTF_8)
                    val parsedJson = try { JSONObject(decoded) } catch (e: Exception) { null }
                    
                    if (parsedJson != null) {
                        // Only missing keys are filled, so existing values and any extra keys in
                        // the incoming blob are kept.
                        if (!parsedJson.has("token")) {
                            parsedJson.put("token", token)
                        }
                        if (!parsedJson.has("refreshToken")) {
                            parsedJson.put("refreshToken", refreshToken)
                        }
                        if (!parsedJson.has("pat")) {
                            parsedJson.put("pat", pat.ifEmpty { token })
                        }
                        authDataBase64 = Base64.encodeToString(
                            parsedJson.toString().toByteArray(),
                            Base64.NO_WRAP
                        )
                    } else {
                        // Non-JSON authData gives a fresh object whose pat is the raw decoded text
                        // captured earlier.
                        val authJson = JSONObject()
                        authJson.put("token", token)
                        authJson.put("refreshToken", refreshToken)
                        authJson.put("pat", pat.ifEmpty { token })
                        authDataBase64 = Base64.encodeToString(
                            authJson.toString().toByteArray(),
                            Base64.NO_WRAP
                        )
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to process authData, constructing new one", e)
                    val authJson = JSONObject()
                    authJson.put("token", token)
                    authJson.put("refreshToken", refreshToken)
                    authJson.put("pat", pat.ifEmpty { token })
                    authDataBase64 = Base64.encodeToString(
                        authJson.toString().toByteArray(),
                        Base64.NO_WRAP
                    )
                }
            }
            
            // Written only after the account match succeeded, so a login with another account
            // never replaces the stored blob; written in both run modes.
            MMKVManager.saveKV("auth_data_base64", authDataBase64)
            Log.d(TAG, "✅ Saved authData for wallet authentication")
            
            // wallet_pending_activation is only set in the wallet activation flow,
            // never for a normal reauth
            if (isWalletActivation) {
                // ONLY save wallet info and pending activation flag during wallet activation
                Log.d(TAG, "📍 Wallet activation flow - saving wallet info")
                
                try {
                    // This string already parsed once above, so a parse failure here is not
                    // expected.
                    val infoJson = JSONObject(info)
                    
                    // Save user ID
                    val userId = infoJson.optString("id", "")
                    if (userId.isNotEmpty()) {
                        // Stores the raw "id", prefix included, unlike the stripped privyDid
                        // returned in the result.
                        MMKVManager.saveKV("privy_user_id", userId)
                        Log.d(TAG, "✅ Saved user ID: $userId")
                    }
                    
                    val eoaAddress = infoJson.optString("walletAddress", "")
                    val smartWalletAddress = infoJson.optString("smartWalletAddress", "")
                    
                    if (eoaAddress.isNotEmpty()) {
                        Log.d(TAG, "Found EOA wallet address: $eoaAddress")
                    }
                    
                    if (smartWalletAddress.isNotEmpty()) {
                        Log.d(TAG, "Found smart_wallet address: $smartWalletAddress")
                    }
                    
                    // Save whichever wallet addresses are available
                    if (smartWalletAddress.isNotEmpty() || eoaAddress.isNotEmpty()) {
                        // Save to separate smart wallet key
                        if (smartWalletAddress.isNotEmpty()) {
                            MMKVManager.saveKV("privy_smart_wallet_address", smartWalletAddress)
                            Log.d(TAG, "✅ Saved smart_wallet address: $smartWalletAddress")
                        }
                        
                        // Save to separate EOA wallet key
                        if (eoaAddress.isNotEmpty()) {
                            MMKVManager.saveKV("privy_wallet_address", eoaAddress)
                            Log.d(TAG, "✅ Saved EOA wallet address: $eoaAddress")
                        }
                        
                        // The pending flag is set only when at least one wallet address was
                        // present in the user info.
                        MMKVManager.saveKV("wallet_pending_activation", "true")
                    }
                } catch (e: Exception) {
                    // A failure here is logged only; verification still returns Success.
                    Log.w(TAG, "Could not extract wallet info from user info: ${e.message}")
                }
            } else {
                // Normal reauth flow: wallet state is left unchanged
                Log.d(TAG, "📍 Normal reauth flow - NOT saving wallet info (preserving current wallet state)")
            }
            
            // Returns the normalized ID and the resolved credentials, not the raw URI values.
            return VerificationResult.Success(
                privyDid = incomingPrivyDid,
                token = token,
                refreshToken = refreshToken,
                matchType = matchType
            )
            
        } catch (e: Exception) {
            // Any unexpected exception maps to -500; writes made before it, such as
            // auth_data_base64, are not rolled back.
            Log.e(TAG, "Error during account verification", e)
            return VerificationResult.Error(-500, "Verification failed: ${e.message}")
        }
    }
    
    /**
     * Get error message
     */
    fun getErrorMessage(result: VerificationResult.Error): String {
        // Codes -400 to -403 get fixed texts; any other code, including -500, falls to the else
        // branch with the stored message.
        return when (result.code) {
            -400 -> "Verification failed: Missing credentials"
            -401 -> "Verification failed: Cannot get user info"
            -402 -> "Verification failed: Cannot get current user info"
            -403 -> "Account verification failed: Please login with the designated account"
            else -> "Verification failed: ${result.message}"
        }
    }
    
    /**
     * Account verification result
     */
    sealed class VerificationResult {
        /**
         * Holds the values verifyAccount resolved, with privyDid already free of the prefix.
         */
        data class Success(
            val privyDid: String,
            val token: String,
            val refreshToken: String,
            val matchType: MatchType
        ) : VerificationResult()
        
        /**
         * Code -400 means missing credentials, -401 an unreadable user ID, -402 no stored primary
         * account, -403 an account mismatch and -500 an unexpected exception.
         */
        data class Error(val code: Int, val message: String) : VerificationResult()
    }
    
    /**
     * Account match type
     */
    enum class MatchType {
        BOTH,
        LOGIN_ONLY,
        /**
         * The only value verifyAccount assigns to matchType.
         */
        PRIMARY_ONLY
    }
}
