/*
 * Stores the app's lock settings in one encrypted preferences file that is opened on first use.
 * These settings are a PBKDF2 hash of an optional app password with its random salt, a device-auth
 * flag, a failure counter, a lock deadline and the time of the last successful check. setPassword
 * writes a new hash and clears any lockout. verifyPassword checks the lock first, then rehashes
 * the input with the stored salt and compares the two, counting failures until the fifth one locks
 * for five minutes. enableDeviceAuth swaps the app password for the device-auth flag. Both a
 * successful password and a successful biometric prompt record the verification time.
 */
package com.telmelio.ai.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.telmelio.ai.utils.BiometricAuthManager
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * 统一的安全管理器 - 处理所有认证逻辑
 * 支持设备认证和 App 自定义密码
 */
class SecurityManager(
    private val context: Context,
    private val activity: FragmentActivity
) {

    companion object {
        private const val TAG = "SecurityManager"

        // SharedPreferences 存储键
        private const val PREFS_NAME = "secure_prefs"
        private const val KEY_APP_PASSWORD_ENABLED = "app_password_enabled"
        private const val KEY_PASSWORD_HASH = "password_hash"
        private const val KEY_PASSWORD_SALT = "password_salt"
        private const val KEY_DEVICE_AUTH_ENABLED = "device_auth_enabled"
        private const val KEY_LAST_VERIFIED_TIME = "last_verified_time"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_LOCK_UNTIL_TIME = "lock_until_time"

        // 配置常量
        private const val PBKDF2_ITERATIONS = 100000
        /**
         * Length in bits, so each hash is 32 bytes, which is 44 characters once Base64-encoded.
         */
        private const val PBKDF2_KEY_LENGTH = 256
        /**
         * Length in bytes; 32 random bytes also encode to 44 Base64 characters.
         */
        private const val SALT_LENGTH = 32
        private const val MAX_FAILED_ATTEMPTS = 5
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val LOCK_DURATION_MS = 5 * 60 * 1000L // 5分钟
        private const val VERIFICATION_VALIDITY_MS = 5 * 60 * 1000L // 5分钟有效期
    }

    private val biometricManager = BiometricAuthManager(context)

    /**
     * Lazy, so the master key and encrypted file are created on first access, not in the
     * constructor. Errors from creating them surface inside whichever method touches the
     * preferences first.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        createEncryptedSharedPreferences()
    }

    /**
     * 创建加密的 SharedPreferences
     */
    private fun createEncryptedSharedPreferences(): SharedPreferences {
        // The master key lives in the Android Keystore; only its alias is kept by the library.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names use AES256_SIV, which is deterministic, so the same name always maps to the
        // same stored entry; values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * 获取安全状态
     */
    fun getSecurityStatus(): Map<String, Any> {
        // The same test as enableDeviceAuth, so "available" means it can be enabled.
        val deviceAuthAvailable =
            biometricManager.isBiometricAvailable() == BiometricAuthManager.BiometricStatus.AVAILABLE
        // Defaults to false when no password was ever set; enableDeviceAuth also writes false
        // here.
        val appPasswordSet = sharedPreferences.getBoolean(KEY_APP_PASSWORD_ENABLED, false)

        return mapOf(
            "deviceAuthAvailable" to deviceAuthAvailable, // 设备是否支持生物识别或设备锁定
            "appPasswordSet" to appPasswordSet // App 是否设置了自定义密码
        )
    }

    /**
     * 设置 App 密码
     */
    fun setPassword(password: String): OperationResult {
        // Each call draws a fresh salt, so setting the same password twice stores different
        // hashes. Any previous hash is overwritten, and the device-auth flag is left unchanged.
        try {
            val salt = generateSalt()
            val hash = hashPassword(password, salt)

            // apply() updates the in-memory values at once and writes to disk in the background,
            // so later reads in this object see the new hash.
            sharedPreferences.edit()
                .putString(KEY_PASSWORD_HASH, hash)
                .putString(KEY_PASSWORD_SALT, salt)
                .putBoolean(KEY_APP_PASSWORD_ENABLED, true)
                .apply()

            // 重置失败尝试次数
            resetFailedAttempts()

            Log.d(TAG, "Password set successfully")
            return OperationResult(success = true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set password", e)
            return OperationResult(success = false, error = "Failed to save password: ${e.message}")
        }
    }

    /**
     * 验证 App 密码
     */
    fun verifyPassword(password: String): OperationResult {
        try {
            // 检查账户是否被锁定
            if (isAccountLocked()) {
                // Integer division truncates: with 125700 ms left this reports 125 seconds, and
                // under one second left it reports 0.
                val remainingTime = ((sharedPreferences.getLong(KEY_LOCK_UNTIL_TIME, 0) - System.currentTimeMillis()) / 1000).toInt()
                return OperationResult(
                    success = false,
                    error = "Too many failed attempts. Account locked for ${remainingTime} seconds."
                )
            }

            // Both are null when no password was ever set or after enableDeviceAuth removed them.
            val storedHash = sharedPreferences.getString(KEY_PASSWORD_HASH, null)
            val storedSalt = sharedPreferences.getString(KEY_PASSWORD_SALT, null)

            if (storedHash == null || storedSalt == null) {
                return OperationResult(success = false, error = "Password not set")
            }

            // The same salt, iteration count and length are used as in setPassword, so the right
            // password reproduces the stored string exactly.
            val inputHash = hashPassword(password, storedSalt)

            // A match clears the counter and any lock deadline, then starts the verification
            // window.
            if (constantTimeEquals(inputHash, storedHash)) {
                // 验证成功，重置失败尝试次数
                resetFailedAttempts()
                setRecentlyVerified()
                Log.d(TAG, "Password verified successfully")
                return OperationResult(success = true)
            } else {
                // 验证失败，增加失败尝试次数
                val attempts = incrementFailedAttempts()
                // Attempts one to four return "Incorrect password"; the fifth wrong password sets
                // the lock. The counter stays at 5 until isAccountLocked sees the deadline has
                // passed and resets it.
                if (attempts >= MAX_FAILED_ATTEMPTS) {
                    lockAccount()
                    return OperationResult(
                        success = false,
                        error = "Too many failed attempts. Account locked for 5 minutes."
                    )
                }
                Log.w(TAG, "Password verification failed. Attempts: $attempts/$MAX_FAILED_ATTEMPTS")
                return OperationResult(success = false, error = "Incorrect password")
            }
        } catch (e: Exception) {
            // An exception here is not counted as a failed attempt.
            Log.e(TAG, "Failed to verify password", e)
            return OperationResult(success = false, error = "Verification failed: ${e.message}")
        }
    }

    /**
     * 请求生物识别验证
     */
    fun requestBiometricAuth(
        reason: String,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Only the success callback is wrapped, so the verification time is stored before the
        // caller's onSuccess runs. Errors go straight to the caller's onError.
        biometricManager.authenticate(
            activity,
            "Authentication Required",
            reason,
            onSuccess = {
                // 验证成功
                setRecentlyVerified()
                onSuccess()
            },
            onError = onError
        )
    }

    /**
     * 启用设备认证
     * 会删除现有的应用密码
     */
    fun enableDeviceAuth(): OperationResult {
        try {
            val status = biometricManager.isBiometricAvailable()
            // Same test as getSecurityStatus and checkBiometricAvailable, so all three agree on
            // availability.
            if (status != BiometricAuthManager.BiometricStatus.AVAILABLE) {
                return OperationResult(
                    success = false,
                    error = "Biometric authentication not available"
                )
            }

            // With the hash and salt removed, verifyPassword returns "Password not set" until
            // setPassword is called again. The failure counter and lock deadline are left as they
            // were.
            sharedPreferences.edit()
                .putBoolean(KEY_DEVICE_AUTH_ENABLED, true)
                .putBoolean(KEY_APP_PASSWORD_ENABLED, false) // 禁用应用密码
                .remove(KEY_PASSWORD_HASH)
                .remove(KEY_PASSWORD_SALT)
                .apply()

            Log.d(TAG, "Device auth enabled, app password removed")
            return OperationResult(success = true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enable device auth", e)
            return OperationResult(success = false, error = "Failed to enable device auth: ${e.message}")
        }
    }

    /**
     * 检查生物识别是否可用
     */
    fun checkBiometricAvailable(): Map<String, Any> {
        // The "type" value is derived only from this single availability check.
        val isAvailable = biometricManager.isBiometricAvailable() == BiometricAuthManager.BiometricStatus.AVAILABLE

        return mapOf(
            "available" to isAvailable,
            "type" to (if (isAvailable) "fingerprint" else "none")
        )
    }

    /**
     * 生成盐值
     */
    private fun generateSalt(): String {
        val random = SecureRandom()
        val salt = ByteArray(SALT_LENGTH)
        random.nextBytes(salt)
        // NO_WRAP keeps the string free of line breaks; hashPassword decodes with the same flag to
        // recover the exact bytes.
        return Base64.encodeToString(salt, Base64.NO_WRAP)
    }

    /**
     * 使用 PBKDF2 哈希密码
     */
    private fun hashPassword(password: String, salt: String): String {
        // The stored salt is decoded back to its raw 32 bytes, because PBKDF2 takes bytes, not the
        // Base64 text.
        val saltBytes = Base64.decode(salt, Base64.NO_WRAP)
        val spec = PBEKeySpec(password.toCharArray(), saltBytes, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // encoded returns the raw derived key bytes, which are then Base64-encoded for storage and
        // comparison.
        val hash = factory.generateSecret(spec).encoded
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * 常量时间字符串比较（防止时序攻击）
     */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Both inputs are 44-character Base64 hashes here, so this early exit only fires on
        // malformed stored data.
        if (a.length != b.length) return false
        var result = 0
        for (i in a.indices) {
            // XOR is nonzero for any differing character and OR keeps it, so the loop always runs
            // the full length wherever the first mismatch is.
            result = result or (a[i].code xor b[i].code)
        }
        return result == 0
    }

    /**
     * 设置最近验证时间
     */
    private fun setRecentlyVerified() {
        sharedPreferences.edit()
            .putLong(KEY_LAST_VERIFIED_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * 检查最近是否已验证
     */
    private fun hasRecentlyVerified(): Boolean {
        // A missing timestamp defaults to 0, making the difference far larger than the window, so
        // it reads as not verified.
        val lastVerifiedTime = sharedPreferences.getLong(KEY_LAST_VERIFIED_TIME, 0)
        val currentTime = System.currentTimeMillis()
        return (currentTime - lastVerifiedTime) < VERIFICATION_VALIDITY_MS
    }

    /**
     * 增加失败尝试次数
     */
    private fun incrementFailedAttempts(): Int {
        // This is a read-then-write; because apply() updates memory at once, consecutive failures
        // count 1, 2, 3 and so on.
        val current = sharedPreferences.getInt(KEY_FAILED_ATTEMPTS, 0)
        val newCount = current + 1

        sharedPreferences.edit()
            .putInt(KEY_FAILED_ATTEMPTS, newCount)
            .apply()

        return newCount
    }

    /**
     * 重置失败尝试次数
     */
    private fun resetFailedAttempts() {
        // The lock deadline is removed along with the count, so a success or a new password also
        // ends an active lock.
        sharedPreferences.edit()
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .remove(KEY_LOCK_UNTIL_TIME)
            .apply()
    }

    /**
     * 锁定账户
     */
    private fun lockAccount() {
        // Stored as an absolute wall-clock time, so the lock survives restarts and is compared
        // against System.currentTimeMillis().
        val lockUntilTime = System.currentTimeMillis() + LOCK_DURATION_MS
        sharedPreferences.edit()
            .putLong(KEY_LOCK_UNTIL_TIME, lockUntilTime)
            .apply()

        Log.w(TAG, "Account locked until: $lockUntilTime")
    }

    /**
     * 检查账户是否被锁定
     */
    private fun isAccountLocked(): Boolean {
        // A default of 0 means no lock has been set, and it falls through to false without
        // touching storage.
        val lockUntilTime = sharedPreferences.getLong(KEY_LOCK_UNTIL_TIME, 0)
        val currentTime = System.currentTimeMillis()

        // Once the lock time has passed, the lock and the failure count are both cleared, so the
        // user gets the full number of attempts again.
        if (lockUntilTime > currentTime) {
            return true
        } else if (lockUntilTime > 0) {
            // 锁定时间已过，自动解锁
            resetFailedAttempts()
        }

        return false
    }

    /**
     * 操作结果数据类
     */
    data class OperationResult(
        val success: Boolean,
        val error: String? = null
    )
}
