package com.telmelio.ai.ui.screens

import androidx.compose.ui.graphics.Color

// Plan configuration data class
data class PlanConfig(
    val icon: Int,
    val text: String,
    val textColor: Color,
    val showUpgradeButton: Boolean,
    val upgradeButtonText: String,
    val onUpgradeClick: () -> Unit
)
