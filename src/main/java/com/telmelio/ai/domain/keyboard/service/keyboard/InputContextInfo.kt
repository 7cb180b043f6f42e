package com.telmelio.ai.domain.keyboard.service.keyboard

/**
 * Kapsayıcı: Input'a gelen bağlam.
 */
data class InputContextInfo(
    val originalContent: String = "",
    val appName: String = "",
    val packageName: String = "",
    val fullContent: String = "",
    val clipboardText: String = ""
)
