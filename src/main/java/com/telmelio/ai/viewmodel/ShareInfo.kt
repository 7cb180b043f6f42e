package com.telmelio.ai.viewmodel

/**
 * share信息
 */
data class ShareInfo(
    val shareText: String = "",
    val copyContent: String = "",
    val posterBackground: List<PosterBackgroundItem> = emptyList()
)
