/*
 * Bridges a navigation destination to AIEvaluationResultCategoryScreen, called with no arguments;
 * neither the animation scope nor the back-stack entry is read.
 */
package com.telmelio.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.myai.AIEvaluationResultCategoryScreen

/**
 * AI评估结果-大类页面
 */
object AIEvaluationResultCategoryScreenContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        AIEvaluationResultCategoryScreen()
    }
}
