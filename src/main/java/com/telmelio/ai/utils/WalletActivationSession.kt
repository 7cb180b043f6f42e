package com.telmelio.ai.utils

import android.util.Log

/**
 * Wallet re-verification timestamp manager
 * Tracks when wallet reauth was last performed
 */
object WalletActivationSession {
    private const val TAG = "WalletActivationSession"
    private const val KEY_WALLET_REAUTH_TIMESTAMP = "wallet_activation_reauth_timestamp"
    private const val LEGACY_KEY_PRIVY_LOGIN_TIME = "privy_login_time"
    /**
     * 15 * 60 * 1000 = 900,000 ms.
     */
    private const val FIFTEEN_MINUTES_MS = 15 * 60 * 1000L // 15 minutes
    
    // In-memory cache of the persisted timestamp
    private var reauthTimestamp: Long = 0L
    
    /**
     * Save the current time as the wallet reauth timestamp
     */
    fun saveReauthTimestamp() {
        val currentTime = System.currentTimeMillis()
        reauthTimestamp = currentTime
        Log.d(TAG, "\ud83d\udcdd Saving wallet reauth timestamp: $reauthTimestamp")
        MMKVManager.saveKV(KEY_WALLET_REAUTH_TIMESTAMP, reauthTimestamp.toString())
        
        // Verify immediate read-back
        val verification = MMKVManager.getV(KEY_WALLET_REAUTH_TIMESTAMP)
        Log.d(TAG, "\u2705 Verification read after save: $verification")
        
        // The read-back is compared as a string. On a mismatch the save is retried once, and the
        // retry's result is only logged.
        if (verification == reauthTimestamp.toString()) {
            Log.d(TAG, "\u2705 Wallet reauth timestamp saved and verified successfully")
            val verifiedTimestamp = verification?.toLongOrNull() ?: 0L
            val timeDifference = Math.abs(currentTime - verifiedTimestamp)
            if (timeDifference > 1000L) { // More than 1 second difference
                Log.e(TAG, "\u274c WARNING: Saved timestamp differs from current time by ${timeDifference}ms!")
            }
        } else {
            Log.e(TAG, "\u274c Wallet reauth timestamp verification FAILED! Expected: $reauthTimestamp, Got: $verification")
            Log.d(TAG, "\ud83d\udd04 Retrying timestamp save...")
            MMKVManager.saveKV(KEY_WALLET_REAUTH_TIMESTAMP, reauthTimestamp.toString())
            val retryVerification = MMKVManager.getV(KEY_WALLET_REAUTH_TIMESTAMP)
            Log.d(TAG, "\ud83d\udd04 Retry result: $retryVerification")
        }
        
        // The legacy key is dropped after a new save, so later loads cannot fall back to an older
        // value.
        MMKVManager.removeKV(LEGACY_KEY_PRIVY_LOGIN_TIME)
    }
    
    /**
     * Check if wallet reauth timestamp is still within valid 15-minute window
     */
    fun isReauthTimestampValid(): Boolean {
        val timestamp = ensureTimestampLoaded()
        if (timestamp == 0L) {
            Log.d(TAG, "No wallet reauth timestamp found")
            return false
        }
        
        val timeDiff = System.currentTimeMillis() - timestamp
        // The comparison is strict, so exactly 900,000 ms elapsed is already invalid. A negative
        // elapsed time, such as after the clock is set back, counts as valid.
        val isValid = timeDiff < FIFTEEN_MINUTES_MS
        Log.d(TAG, "Wallet reauth timestamp check - elapsed: ${timeDiff / 1000}s, valid: $isValid")
        
        return isValid
    }
    
    /**
     * Clear wallet reauth timestamp
     */
    fun clearReauthTimestamp() {
        reauthTimestamp = 0L
        MMKVManager.removeKV(KEY_WALLET_REAUTH_TIMESTAMP)
        MMKVManager.removeKV(LEGACY_KEY_PRIVY_LOGIN_TIME)
        Log.d(TAG, "Cleared wallet reauth timestamp")
    }
    
    /**
     * Get remaining seconds for wallet reauth validity
     */
    fun getReauthRemainingSeconds(): Long {
        val timestamp = ensureTimestampLoaded()
        if (timestamp == 0L) return 0L
        
        val timeRemaining = FIFTEEN_MINUTES_MS - (System.currentTimeMillis() - timestamp)
        // Integer division truncates. For example, a value saved 60,500 ms ago leaves 839,500 ms,
        // which returns 839.
        return if (timeRemaining > 0) timeRemaining / 1000 else 0L
    }
    
    /**
     * Ensure timestamp is loaded from persistent storage before using cached value
     */
    private fun ensureTimestampLoaded(): Long {
        // If memory cache has value, use it
        if (reauthTimestamp != 0L) {
            // A non-zero cached value skips storage, so removals made elsewhere are not seen until
            // clearReauthTimestamp resets the cache.
            return reauthTimestamp
        }
        
        // Try to load from persistent storage
        val savedTimestamp = MMKVManager.getV(KEY_WALLET_REAUTH_TIMESTAMP)?.toLongOrNull()
        // A stored value that is not a number is treated as absent and falls through to the legacy
        // key.
        if (savedTimestamp != null) {
            reauthTimestamp = savedTimestamp
            Log.d(TAG, "Loaded wallet reauth timestamp from storage: $reauthTimestamp")
            return reauthTimestamp
        }
        
        // Fallback to legacy key if required
        val legacyTimestamp = MMKVManager.getV(LEGACY_KEY_PRIVY_LOGIN_TIME)?.toLongOrNull()
        if (legacyTimestamp != null) {
            reauthTimestamp = legacyTimestamp
            // The legacy value is copied to the new key, then deleted, so the migration runs only
            // once.
            MMKVManager.saveKV(KEY_WALLET_REAUTH_TIMESTAMP, legacyTimestamp.toString())
            MMKVManager.removeKV(LEGACY_KEY_PRIVY_LOGIN_TIME)
            Log.d(TAG, "Migrated legacy privy_login_time to wallet reauth timestamp: $reauthTimestamp")
        }
        
        // When neither key is present this stays 0, which callers treat as no timestamp.
        return reauthTimestamp
    }
}
