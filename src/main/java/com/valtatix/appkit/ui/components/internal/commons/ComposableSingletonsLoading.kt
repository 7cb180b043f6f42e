/*
 * Provides loading samples: a bare LoadingSpinner and two framed ones. LoadingBorder uses a 20.dp
 * border and LoadingHexagonBorder uses its defaults. Each frame wraps a 50.dp solid blue Box,
 * stored as its own property and passed as the content lambda.
 */
package com.valtatix.appkit.ui.components.internal.commons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * ComposableSingletons helpers for Loading components.
 */
internal object ComposableSingletonsLoading {
    val loadingSpinner: @Composable (() -> Unit) = {
        LoadingSpinner()
    }

    val blueBox: @Composable (() -> Unit) = {
        Box(
            modifier = Modifier
                .size(50.dp)
                .background(Color.Blue)
        )
    }

    /**
     * The 20.dp border width is set here; the content is the 50.dp blueBox.
     */
    val loadingBorder: @Composable (() -> Unit) = {
        LoadingBorder(
            borderWidth = 20.dp,
            content = blueBox
        )
    }

    /**
     * Draws the same box as blueBox and is held as a separate property for the hexagon frame.
     */
    val blueBoxAlt: @Composable (() -> Unit) = {
        Box(
            modifier = Modifier
                .size(50.dp)
                .background(Color.Blue)
        )
    }

    val hexagonBorder: @Composable (() -> Unit) = {
        LoadingHexagonBorder(
            content = blueBoxAlt
        )
    }
}
