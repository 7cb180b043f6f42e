/*
 * Gathers the app's URLs and deep-link constants in one place. The Urls getters ask
 * TestEnvironmentManager on every read. The Login and Wallet values are plain vals, built once
 * when their object is first used, so they keep whatever base URL was current at that moment.
 * DeepLink holds the scheme and host names used for callbacks.
 */
package com.telmelio.ai.config

import com.telmelio.ai.utils.TestEnvironmentManager

/**
 * 应用内全局配置，所有固定/环境相关常量集中管理。
 */
object AppConfig {

    // URL相关配置
    object Urls {
        /** 挖矿相关 URL */
        val MINING_API_BASE_URL: String
            get() = TestEnvironmentManager.getCurrentBaseUrl()

        /** Agent 基础地址 */
        val AGENT_BASE_URL: String
            get() = TestEnvironmentManager.getAgentBaseUrl()


        /**
         * This getter is evaluated on each access, so it follows the current environment; the
         * Wallet page URLs below add fixed paths to it.
         */
        val WALLET_BASE_URL: String
            get() = TestEnvironmentManager.getWalletBaseUrl()
    }

    // 登录相关
    object Login {
        /** 登录页 URL */
        val NATIVE_LOGIN_URL: String = "${Urls.AGENT_BASE_URL}/native-login"

        /** 重新授权 */
        val nativeLoginReauthUrl: String
            get() = "$NATIVE_LOGIN_URL?reauth=true"
    }

    // 钱包相关页面地址
    object Wallet {
        /** 钱包首页 */
        val HOME_URL: String = "${Urls.WALLET_BASE_URL}/assets"

        /** 发送 Token */
        val SEND_TOKEN_URL: String = "${Urls.WALLET_BASE_URL}/select-token"

        val RECEIVE_TOKEN_URL: String = "${Urls.WALLET_BASE_URL}/receive-token-select"

        val TRANSACTION_HISTORY_URL: String = "${Urls.WALLET_BASE_URL}/transaction-history"

        /**
         * Like the other Wallet values, this is set when the object is initialised and is not
         * refreshed if the wallet base URL changes later.
         */
        val LOGIN_URL: String = "${Urls.WALLET_BASE_URL}/wallet-login"
    }

    // Deep Link配置
    object DeepLink {
        /** 协议 */
        const val SCHEME = "pinaidemo"

        /** 登录回调路径 */
        const val HOST_LOGIN_CALLBACK = "login_callback"

        /** 重新授权回调路径 */
        const val HOST_REAUTH_CALLBACK = "reauth_callback"

        /** 退出登录回调路径 */
        const val HOST_LOGOUT_CALLBACK = "logout_callback"

        /** 钱包激活回调路径 */
        const val HOST_WALLET_ACTIVATED = "wallet-activated"
    }


}
