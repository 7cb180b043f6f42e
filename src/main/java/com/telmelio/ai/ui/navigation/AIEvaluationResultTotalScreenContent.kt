/*
 * Bridges a navigation destination to AIEvaluationResultTotalScreen, called with no arguments,
 * ignoring the animation scope and back-stack entry.
 */
package com.telmelio.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.myai.AIEvaluationResultTotalScreen

/**
 * AI评估结果-汇总页面
 */
object AIEvaluationResultTotalScreenContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        AIEvaluationResultTotalScreen()
    }
}
