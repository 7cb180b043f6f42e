package com.telmelio.ai.viewmodel

/**
 * Only connected and status have defaults, so both are 0 unless a caller supplies them.
 */
data class CategoryData(
    val type: String,  // 类型
    val name: String,  // 分类名
    val tier: Int,  // 品牌档次
    val logo: String,
    val available: Int, //可用数量
    val unlock: Int, //全部解锁数量
    val powerGrowth: String,  ///水晶
    val rewardPoints: String, //积分
    val authUrl: String, //链接授权地址
    val codeVerifier: String, //验证码
    val connected: Int = 0,  //已连接数量
    val status: Int = 0,  //是否已连接(绑定验证等)
)
