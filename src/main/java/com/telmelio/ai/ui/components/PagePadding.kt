package com.telmelio.ai.ui.components

import androidx.compose.ui.unit.dp

/**
 * Page margins shared by the screens; plain values, so they can be read outside composition.
 */
object PagePadding {
    val horizontal = 16.dp
    val top = 56.dp
    val bottom = 16.dp
}
