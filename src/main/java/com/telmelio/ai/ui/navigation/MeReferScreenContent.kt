/*
 * Bridges a navigation destination to MeReferScreen, called with no arguments; neither the
 * animation scope nor the back-stack entry is read.
 */
package com.telmelio.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.me.MeReferScreen

/**
 * 推荐人
 */
object MeReferScreenContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        MeReferScreen()
    }
}
