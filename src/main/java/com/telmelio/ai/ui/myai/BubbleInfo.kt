package com.telmelio.ai.ui.myai

import androidx.compose.ui.unit.Dp

// 气泡信息数据类
internal data class BubbleInfo(
    val startPosition: Dp,
    val delay: Long,
    val question: String
)
