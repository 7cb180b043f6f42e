/*
 * Bridges a navigation destination to AIAppScreen, called with no arguments; neither the animation
 * scope nor the back-stack entry is read.
 */
package com.telmelio.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.screens.AIAppScreen

/**
 * AI 应用屏幕
 */
object AIAppScreenContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        AIAppScreen()
    }
}
