/*
 * Sealed set of badge variants: only CustomBadge carries its own colors, while ComingSoon and
 * Connected fall back to default label text.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.ui.graphics.Color

sealed class BadgeConfig {
    data class CustomBadge(
        val text: String,
        val backgroundColor: Color,
        val textColor: Color
    ) : BadgeConfig()

    data class NumberBadge(
        val number: Int
    ) : BadgeConfig()

    data class ComingSoon(
        val text: String = "Coming"
    ) : BadgeConfig()

    data class Connected(
        val text: String = "Connected"
    ) : BadgeConfig()

    /**
     * Stateless singleton variant, used as FunctionCardConfig's default badge.
     */
    object None : BadgeConfig()
}
