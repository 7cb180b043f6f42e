/*
 * Holds one composable that draws ExternalIcon in whatever color the caller passes, always at a
 * fixed 14 dp size.
 */
package com.valtatix.appkit.ui.routes.connect.redirect

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtatix.appkit.ui.components.internal.commons.ExternalIcon

internal object RedirectWalletScreenLambda2 {
    val externalIcon: @Composable (Color) -> Unit = { color ->
        ExternalIcon(color, 14.dp)
    }
}
