/*
 * Keeps the stored access token current: once the stored expiry is less than five minutes away, it
 * posts the stored refresh token to the refresh endpoint and saves the returned access token,
 * refresh token and expiry through MMKVManager. refreshTokenIfNeeded does this behind a Mutex and
 * checks again inside it, so coroutines queued behind a finished refresh see the new expiry and
 * return early. refreshToken runs the same steps without the lock and returns a Boolean.
 */
package com.telmelio.ai.utils

import android.util.Log
import com.google.gson.JsonObject
import com.telmelio.ai.HIPINApplication
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

class TokenManager(private val okHttpUtil: OkHttpUtil) {
    private val mutex = Mutex()
    /**
     * Set only while a refresh runs inside the lock. The finally block clears it, so an early
     * return or an exception never leaves it set.
     */
    private var isRefreshing = AtomicBoolean(false)

    companion object {
        @Volatile
        private var instance: TokenManager? = null

        fun getInstance(): TokenManager {
            return instance ?: synchronized(this) {
                instance ?: TokenManager(OkHttpUtil.getInstance(HIPINApplication.context)).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Returns false when no refresh is due, no refresh token is stored, the request fails or the
     * response cannot be read. On success it returns the parsed response object rather than true,
     * so a caller that compares the result with true sees no match.
     */
    suspend fun refreshTokenIfNeeded(): Any {
        if (!shouldRefreshToken()) {
            return false
        }

        // The check above skips the lock in the common case. This second check matters because an
        // earlier holder may have saved a new expiry while this coroutine waited.
        return mutex.withLock {
            // 双重检查锁定
            if (!shouldRefreshToken()) return@withLock false
            
            // 避免多个线程同时刷新
            if (isRefreshing.get()) {
                return@withLock false
            }

            try {
                isRefreshing.set(true)
                val refreshToken = MMKVManager.getRefreshToken()
                if (refreshToken.isNullOrEmpty()) {
                    return@withLock false
                }

                val instance = OkHttpUtil.getInstance(HIPINApplication.context)
                val body = JsonObject().apply { addProperty("refresh_token", refreshToken) }.toString()
                val result = instance.post("/passport/token/refresh", body, mapOf())
                // A missing field makes the get and as calls throw inside this block. The
                // exception passes out of onSuccess to the catch below, which returns false.
                result.onSuccess { jsonObject ->
                    val newAccessToken = jsonObject.get("access_token").asString
                    val newRefreshToken = jsonObject.get("refresh_token").asString
                    val expiresIn = jsonObject.get("expired_in").asLong

                    // 保存新token
                    MMKVManager.saveVallanixAccessToken(newAccessToken)
                    MMKVManager.saveRefreshToken(newRefreshToken)
                    // The server gives seconds and the stored expiry is in milliseconds: an
                    // expired_in of 7200 stores now plus 7,200,000.
                    MMKVManager.saveTokenExpireTime(System.currentTimeMillis() + expiresIn * 1000)

                    Log.d("TokenManager", "Token refreshed successfully")
                }.onFailure { e ->
                    Log.e("TokenManager", "Failed to refresh token", e)
                }
                    // 成功时返回响应对象，失败时返回false
                    .getOrDefault(false)
            } catch (e: Exception) {
                Log.e("TokenManager", "Error refreshing token", e)
                false
            } finally {
                isRefreshing.set(false)
            }
        }
    }

    suspend fun refreshToken(): Boolean {
        // 检查是否需要刷新token
        if (!shouldRefreshToken()) {
            return false
        }

        // 获取当前的refresh token
        val refreshToken = MMKVManager.getRefreshToken()
        if (refreshToken.isNullOrEmpty()) {
            return false
        }

        try {
            // 使用OkHttp调用刷新token的接口
            val instance = OkHttpUtil.getInstance(HIPINApplication.context)
            val body = JsonObject().apply { addProperty("refresh_token", refreshToken) }.toString()
            val result = instance.post("/passport/token/refresh", body, mapOf())
            // fold is inline, so the return in each lambda returns from refreshToken itself.
            result.fold(
                onSuccess = { jsonObject ->
                    // 从响应中提取新的access token和refresh token
                    val newAccessToken = jsonObject["access_token"].asString
                    val newRefreshToken = jsonObject["refresh_token"].asString
                    val expiresIn = jsonObject["expired_in"].asLong

                    // 保存新token
                    MMKVManager.saveVallanixAccessToken(newAccessToken)
                    MMKVManager.saveRefreshToken(newRefreshToken)
                    MMKVManager.saveTokenExpireTime(System.currentTimeMillis() + expiresIn * 1000)

                    Log.d("TokenManager", "Token refreshed successfully")
                    return true
                },
                onFailure = { e ->
                    Log.e("TokenManager", "Failed to refresh token", e)
                    return false
                }
            )
        } catch (e: Exception) {
            Log.e("TokenManager", "Error refreshing token", e)
            return false
        }
    }

    private fun shouldRefreshToken(): Boolean {
        // If the expiry is four minutes from now, now plus 300,000 ms is past it and the result is
        // true; if it is ten minutes from now, the result is false.
        val expireTime = MMKVManager.getTokenExpireTime()
        // 5分钟内过期就开始刷新
        return System.currentTimeMillis() + 5 * 60 * 1000 > expireTime
    }
}
