/*
 * Holds one clickable card's display data: required title and click handler, optional icon,
 * subtitle and badge, defaulting to BadgeConfig.None.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.ui.graphics.Color

data class FunctionCardConfig(
    val icon: Int? = null,
    val iconUrl: String? = null,
    val title: String,
    val subtitle: String? = null,
    val subtitleColor: Color = Color(0xFFE15CE6),
    val badge: BadgeConfig = BadgeConfig.None,
    val isLoading: Boolean = false,
    val showArrow: Boolean = true,
    val onClick: () -> Unit
)
