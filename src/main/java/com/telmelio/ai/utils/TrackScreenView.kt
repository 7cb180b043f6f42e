package com.telmelio.ai.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Logs a page view and enter when the screen enters composition, and the exit (with its duration)
 * when it leaves.
 */
@Composable
fun TrackScreenView(screenName: String) {
    DisposableEffect(screenName) {
        AnalyticsManager.getInstance().logPageView(screenName)
        AnalyticsManager.getInstance().logPageEnter(screenName)
        onDispose { AnalyticsManager.getInstance().logPageExit(screenName) }
    }
}

fun trackButtonClick(button: String, page: String) {
    AnalyticsManager.getInstance().logButtonClick(button, page)
}
