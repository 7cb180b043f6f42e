/*
 * Holds one reusable composable that shows ScanQRCodeContent with a fixed string and a trailing
 * lambda that does nothing.
 */
package com.valtatix.appkit.ui.routes.connect.scan_code

import androidx.compose.runtime.Composable

object ComposableSingletonsScanCodeRouteKt {
    internal val scanQRCodeContentLambda: @Composable () -> Unit = {
        ScanQRCodeContent(
            "47442c19ea7c6a7a836fa3e53af1ddd375438daaeea9acdbf595e989a731b73249a10a7cc0e343ca627e536609"
        ) {
            // Do nothing
        }
    }
}
