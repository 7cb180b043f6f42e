package com.telmelio.ai.ui.me

/**
 * 账号状态
 */
enum class AccountStatus {
    /**
     * Default status for a ConnectAccount created without one.
     */
    PENDING,     // 待连接
    ACTIVE,      // 已激活
    EXPIRED      // 已过期
}
