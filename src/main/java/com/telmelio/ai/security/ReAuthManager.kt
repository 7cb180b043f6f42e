/*
 * Runs a same-user re-authentication. It records which accounts are acceptable, opens a login page
 * in a Custom Tab, then checks the user id in the returned login URI against those accounts before
 * caching the returned access token with a timestamp. State is shared through MMKV keys and the
 * in-memory pendingCallback, so requestReAuth must run on the same instance before
 * handleLoginCallback; a callback with no pending request is ignored. getFreshPrivyToken treats
 * the cached token as usable for five minutes after it was stored, and clears it once it is older.
 */
package com.telmelio.ai.security

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.TestEnvironmentManager
import java.util.UUID
import org.json.JSONObject

/**
 * 同一用户的短期重新认证管理器（使用OAuth登录流程）
 *
 * 功能：
 * - 重新打开OAuth登录流程（使用Chrome Custom Tabs）
 * - 验证是否为同一用户（通过privy_did）
 * - 获取用户的fresh Privy token（5分钟有效期）
 * - 缓存fresh token供敏感操作使用
 */
class ReAuthManager(
    private val context: Context,
    private val activity: FragmentActivity
) {
    companion object {
        private const val TAG = "ReAuth"

        // MMKV 存储键（使用固定值）
        private const val KEY_REAUTH_FRESH_TOKEN = "reauth_fresh_token"
        private const val KEY_REAUTH_SESSION = "reauth_session_id"
        /**
         * Expected ids are stored with any did:privy: prefix removed, and the callback's id is
         * stripped the same way, so a prefixed and an unprefixed form of one id compare equal.
         */
        private const val KEY_REAUTH_EXPECTED_LOGIN_PRIVY_DID = "reauth_expected_login_privy_did"
        private const val KEY_REAUTH_EXPECTED_PRIMARY_PRIVY_DID = "reauth_expected_primary_privy_did"
        /**
         * Written when a request starts and again on success; getFreshPrivyToken measures the
         * token's age from this value.
         */
        private const val KEY_REAUTH_TIMESTAMP = "reauth_timestamp"

        // Fresh token有效期（5分钟）
        private const val FRESH_TOKEN_VALIDITY_MS = 5 * 60 * 1000L

        // 请求码（用于OAuth回调）
        const val REQUEST_CODE_REAUTH = 10001
    }

    /**
     * 重认证结果回调
     */
    interface ReAuthCallback {
        /**
         * 重认证成功，返回fresh Privy token
         */
        fun onSuccess(freshPrivyToken: String)

        /**
         * 重认证失败
         */
        fun onError(code: Int, message: String)

        /**
         * 用户取消重认证
         */
        fun onCancel()
    }

    /**
     * 重认证结果
     */
    data class ReAuthResult(
        val success: Boolean,
        val freshPrivyToken: String? = null,
        val error: String? = null
    )

    /**
     * Held only in memory; a second requestReAuth before a callback arrives replaces it, so only
     * the latest caller receives a result.
     */
    private var pendingCallback: ReAuthCallback? = null

    /**
     * 请求用户重新认证
     *
     * 流程：
     * 1. 获取当前登录账号和主账号的privy_did
     * 2. 生成session_id
     * 3. 保存期望的privy_did到MMKV
     * 4. 打开OAuth登录页面（带reauth=true参数）
     * 5. 用户登录后，OAuth回调返回fresh token和privy_did
     * 6. 验证privy_did是否匹配期望的（主账号或登录账号）
     * 7. 验证成功后保存fresh token到MMKV
     *
     * @param reason 重认证原因（仅用于日志）
     * @param callback 重认证结果回调
     */
    fun requestReAuth(reason: String = "Verify your identity", callback: ReAuthCallback) {
        // 获取登录账号和主账号的privy_did
        val loginPrivyDid = MMKVManager.getV("login_privy_did")
        val primaryPrivyDid = MMKVManager.getV("primary_privy_did")

        // Proceeds if at least one id exists; for example, with only primary_privy_did set, the
        // login page still opens and only that account can match.
        if (loginPrivyDid.isNullOrEmpty() && primaryPrivyDid.isNullOrEmpty()) {
            Log.e(TAG, "No user logged in, cannot re-authenticate")
            callback.onError(-401, "No user logged in")
            return
        }

        // 移除 did:privy: 前缀以便后续比较
        val normalizedLoginDid = loginPrivyDid?.removePrefix("did:privy:")
        // removePrefix leaves a string without the prefix unchanged: "did:privy:abc" becomes
        // "abc", and "abc" stays "abc".
        val normalizedPrimaryDid = primaryPrivyDid?.removePrefix("did:privy:")

        Log.d(TAG, "Requesting re-auth - login: $normalizedLoginDid, primary: $normalizedPrimaryDid, reason: $reason")

        // 生成session_id
        val sessionId = UUID.randomUUID().toString()

        // 保存重认证状态到MMKV
        MMKVManager.saveKV(KEY_REAUTH_SESSION, sessionId)
        // 保存login_privy_did和primary_privy_did（不带前缀）
        if (!normalizedLoginDid.isNullOrEmpty()) {
            // Each id is written only when it is non-empty after normalisation.
            MMKVManager.saveKV(KEY_REAUTH_EXPECTED_LOGIN_PRIVY_DID, normalizedLoginDid)
        }
        if (!normalizedPrimaryDid.isNullOrEmpty()) {
            MMKVManager.saveKV(KEY_REAUTH_EXPECTED_PRIMARY_PRIVY_DID, normalizedPrimaryDid)
        }
        // Dropping the old token makes hasFreshReAuth return false from the start of a new request
        // until a successful callback stores a new one.
        MMKVManager.removeKV(KEY_REAUTH_FRESH_TOKEN)
        MMKVManager.saveKV(KEY_REAUTH_TIMESTAMP, System.currentTimeMillis().toString())

        // 保存回调
        pendingCallback = callback

        // 使用 Chrome Custom Tabs 打开重认证登录页面
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()

            // Launching does not wait for the login; the result arrives later as a URI passed to
            // handleLoginCallback.
            val loginUrl = TestEnvironmentManager.local("https://agent.company.example/native-login?reauth=true")
            customTabsIntent.launchUrl(activity, Uri.parse(loginUrl))

            Log.d(TAG, "Opened re-auth login with Custom Tabs: $loginUrl")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Custom Tabs for re-auth", e)
            // The pending state is undone on launch failure, so a later callback finds no
            // pendingCallback and is ignored.
            callback.onError(-1, "Failed to open login: ${e.message}")
            clearReAuthState()
            pendingCallback = null
        }
    }

    /**
     * 处理来自OAuth登录的回调
     *
     * @param uri OAuth回调的URI
     */
    fun handleLoginCallback(uri: Uri) {
        val callback = pendingCallback ?: run {
            Log.w(TAG, "No pending callback for login callback")
            return
        }

        try {
            // 提取参数
            val infoJson = uri.getQueryParameter("info")
            val accessToken = uri.getQueryParameter("token")
            val refreshToken = uri.getQueryParameter("refresh_token")

            // All three parameters must be present, although refresh_token is checked here and not
            // stored.
            if (infoJson == null || accessToken == null || refreshToken == null) {
                Log.e(TAG, "Missing required parameters in login callback")
                clearReAuthState()
                callback.onError(-1, "Invalid login response")
                return
            }

            Log.d(TAG, "Received login callback - token length: ${accessToken.length}")

            // 从info JSON中提取privy_did
            val privyDid = try {
                val infoObj = JSONObject(infoJson)
                // optString returns "" when "id" is missing, so a missing id and an empty id both
                // become null through ifEmpty below.
                val did = infoObj.optString("id", "")
                // 移除 did:privy: 前缀以便比较
                val cleanDid = did.removePrefix("did:privy:")
                Log.d(TAG, "Parsed privy_did from callback: $cleanDid (full: $did)")
                cleanDid.ifEmpty { null }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse privy_did from callback", e)
                null
            }

            if (privyDid == null) {
                Log.e(TAG, "Failed to extract privy_did from login callback")
                clearReAuthState()
                callback.onError(-401, "Failed to get user info")
                return
            }

            // 验证是否匹配期望的登录账号或主账号
            val expectedLoginPrivyDid = MMKVManager.getV(KEY_REAUTH_EXPECTED_LOGIN_PRIVY_DID)
            val expectedPrimaryPrivyDid = MMKVManager.getV(KEY_REAUTH_EXPECTED_PRIMARY_PRIVY_DID)

            // With neither expected id stored, no account could match, so the request is rejected
            // as invalid state rather than as a user mismatch.
            if (expectedLoginPrivyDid.isNullOrEmpty() && expectedPrimaryPrivyDid.isNullOrEmpty()) {
                Log.e(TAG, "No expected privy_did found")
                clearReAuthState()
                callback.onError(-1, "Invalid re-auth state")
                return
            }

            Log.d(TAG, "Validating users - expected login: $expectedLoginPrivyDid, expected primary: $expectedPrimaryPrivyDid, got: $privyDid")

            // Example: expected login "abc", expected primary "xyz", returned "xyz" gives
            // matchesLogin false and matchesPrimary true, so the re-auth succeeds.
            val matchesLogin = !expectedLoginPrivyDid.isNullOrEmpty() && privyDid == expectedLoginPrivyDid
            val matchesPrimary = !expectedPrimaryPrivyDid.isNullOrEmpty() && privyDid == expectedPrimaryPrivyDid

            if (!matchesLogin && !matchesPrimary) {
                Log.e(TAG, "User mismatch: expected login=$expectedLoginPrivyDid, expected primary=$expectedPrimaryPrivyDid, got=$privyDid")
                clearReAuthState()
                callback.onError(-403, "User mismatch: please login with the same account")
                return
            }

            // 验证成功！保存fresh access token到MMKV（5分钟有效）
            MMKVManager.saveKV(KEY_REAUTH_FRESH_TOKEN, accessToken)
            // The five-minute validity window starts from this timestamp, not from the time of the
            // request.
            MMKVManager.saveKV(KEY_REAUTH_TIMESTAMP, System.currentTimeMillis().toString())

            // 记录匹配的账号类型
            when {
                matchesLogin && matchesPrimary -> Log.d(TAG, "✅ Re-auth successful - matched both login and primary account: $privyDid")
                matchesLogin -> Log.d(TAG, "✅ Re-auth successful - matched login account: $privyDid")
                else -> Log.d(TAG, "✅ Re-auth successful - matched primary account: $privyDid")
            }

            // Clears only the session and expected ids; the fresh token and timestamp stay for
            // getFreshPrivyToken.
            clearReAuthState()
            callback.onSuccess(accessToken)

        } catch (e: Exception) {
            Log.e(TAG, "Error handling login callback", e)
            clearReAuthState()
            callback.onError(-1, "Login callback failed: ${e.message}")
        } finally {
            // finally also runs after each early return above, so pendingCallback is null after
            // every outcome; the callback is invoked before it is cleared.
            pendingCallback = null
        }
    }

    /**
     * 获取有效的fresh Privy token
     *
     * @return fresh access token，如果过期或不存在则返回null
     */
    fun getFreshPrivyToken(): String? {
        val freshToken = MMKVManager.getV(KEY_REAUTH_FRESH_TOKEN)
        // A missing or unparsable timestamp becomes 0, which makes the age larger than the window,
        // so the token is treated as expired.
        val timestamp = MMKVManager.getV(KEY_REAUTH_TIMESTAMP)?.toLongOrNull() ?: 0L

        if (freshToken.isNullOrEmpty()) {
            return null
        }

        // 检查是否在有效期内（5分钟）
        val age = System.currentTimeMillis() - timestamp
        // Example: stored at 1,000,000 ms and checked at 1,300,001 ms gives an age of 300,001,
        // which exceeds 300,000, so the token is cleared and null is returned. An age of exactly
        // 300,000 is still valid.
        if (age > FRESH_TOKEN_VALIDITY_MS) {
            Log.d(TAG, "Fresh token expired (age: ${age}ms)")
            clearFreshToken()
            return null
        }

        return freshToken
    }

    /**
     * 检查是否有有效的fresh Privy认证
     * 检查Privy的fresh token是否有效
     *
     * @return true 如果有有效的fresh token
     */
    fun hasFreshReAuth(): Boolean {
        // Because it goes through getFreshPrivyToken, this check can also remove an expired token
        // as a side effect.
        return getFreshPrivyToken() != null
    }

    /**
     * 清除fresh token
     */
    fun clearFreshToken() {
        // Removing the timestamp with the token means a later check reads 0 and cannot revive an
        // older stored value.
        MMKVManager.removeKV(KEY_REAUTH_FRESH_TOKEN)
        MMKVManager.removeKV(KEY_REAUTH_TIMESTAMP)
    }

    /**
     * 清除重认证状态
     */
    private fun clearReAuthState() {
        // Leaves the fresh token and timestamp in place, so a cached token survives the end of the
        // flow.
        MMKVManager.removeKV(KEY_REAUTH_SESSION)
        MMKVManager.removeKV(KEY_REAUTH_EXPECTED_LOGIN_PRIVY_DID)
        MMKVManager.removeKV(KEY_REAUTH_EXPECTED_PRIMARY_PRIVY_DID)
    }
}
