/*
 * Bridges a navigation destination to InputScreen, called with no arguments; the animation scope
 * and back-stack entry go unused.
 */
package com.telmelio.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.screens.InputScreen

object InputScreenContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        InputScreen()
    }
}
