package com.telmelio.ai.viewmodel

/**
 * 问卷信息
 */
data class Survey(
    val name: String,
    val logo: String,
    val url: String
)
