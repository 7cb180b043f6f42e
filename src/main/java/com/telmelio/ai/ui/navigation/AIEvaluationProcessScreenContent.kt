/*
 * Reads the godnodeMode route argument and hands it to AIEvaluationProcessScreen.
 */
package com.telmelio.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.myai.AIEvaluationProcessScreen

/**
 * AI评估中屏幕
 */
object AIEvaluationProcessScreenContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or a missing godnodeMode string both fall back to "view".
        val godnodeMode = backStackEntry.arguments?.getString("godnodeMode") ?: "view"
        AIEvaluationProcessScreen(godnodeMode = godnodeMode)
    }
}
