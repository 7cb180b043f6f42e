package com.telmelio.ai.utils

import android.content.Context

/**
 * 测试环境管理器
 * 管理正式环境和测试环境之间的切换
 */
object TestEnvironmentManager {
    
    private const val KEY_USE_TEST_ENV = "use_test_environment"

    // 正式环境URL
    private const val PROD_MINING_URL = "https://mining.api.app.example"
    private const val PROD_WALLET_URL = "https://smart-wallet.app.example"
    private const val PROD_AGENT_URL = "https://agent.app.example"
    
    // 测试环境URL (请根据实际测试环境地址修改)
    private const val TEST_MINING_URL = "https://dev-mining.api.app.example"
    private const val TEST_WALLET_URL = "https://dev-smart-wallet.app.example"
    private const val TEST_AGENT_URL = "https://agent.app.example"
    
    private var appContext: Context? = null

    /**
     * The one setting that points the app at servers on this machine: a run or test sets the
     * system property telmelio.server to http://localhost:PORT, and every server URL the app
     * names keeps its path but goes to that host (https becomes http, wss becomes ws).
     */
    fun local(url: String): String {
        val server = System.getProperty("telmelio.server") ?: return url
        val host = server.substringAfter("://").trimEnd('/')
        return url.replace(Regex("^(http|ws)s?://[^/]+")) { it.groupValues[1] + "://" + host }
    }
    
    /**
     * 初始化测试环境管理器
     */
    fun initialize(context: Context) {
        // Only the application context is kept, so no Activity is held by this singleton. Until
        // this runs, isDebugBuild reports false and every getter returns the production URLs.
        appContext = context.applicationContext
    }
    
    /**
     * 是否为Debug版本
     */
    private fun isDebugBuild(): Boolean {
        return try {
            appContext?.let { context ->
                (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } ?: false
        } catch (_: Exception) {
            false
        }
    }
    
    /**
     * 是否启用测试环境
     * Debug版本默认使用测试环境，Release版本强制使用正式环境
     */
    fun isTestEnvironment(): Boolean {
        // Every getter re-evaluates this on each call, so a saved toggle is seen by the next call.
        return if (isDebugBuild()) {
            MMKVManager.getBooleanV(KEY_USE_TEST_ENV, true) // Debug版本默认为true，可以切换
        } else {
            false // Release版本始终使用正式环境
        }
    }
    
    /**
     * 获取当前挖矿服务基础URL
     */
    fun getCurrentBaseUrl(): String {
        return local(if (isTestEnvironment()) TEST_MINING_URL else PROD_MINING_URL)
    }
    
    /**
     * 获取当前Agent服务URL
     */
    fun getAgentBaseUrl(): String {
        return local(if (isTestEnvironment()) TEST_AGENT_URL else PROD_AGENT_URL)
    }
    
    /**
     * 获取当前钱包服务URL
     */
    fun getWalletBaseUrl(): String {
        return local(if (isTestEnvironment()) TEST_WALLET_URL else PROD_WALLET_URL)
    }
    
    /**
     * 切换环境 (仅在Debug版本生效)
     */
    fun toggleEnvironment() {
        if (isDebugBuild()) {
            val currentEnv = isTestEnvironment()
            // This writes the inverse of the effective value. On a fresh debug install the default
            // is true, so the first toggle writes false and switches to production.
            MMKVManager.saveKV(KEY_USE_TEST_ENV, !currentEnv)
        }
    }
    
    /**
     * 获取环境显示名称
     */
    fun getEnvironmentDisplayName(): String {
        return if (isTestEnvironment()) "TEST" else "PROD"
    }
}
