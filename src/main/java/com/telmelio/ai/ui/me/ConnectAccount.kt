package com.telmelio.ai.ui.me

/**
 * 账号连接状态数据类
 */
data class ConnectAccount(
    val id: String,
    val name: String,
    val icon: Int,
    val status: AccountStatus = AccountStatus.PENDING
)
