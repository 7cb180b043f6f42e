/*
 * Holds two reusable composables: one draws a wallet icon, the other shows WhatIsWallet with an
 * empty trailing lambda.
 */
package com.valtatix.appkit.ui.routes.connect.what_is_wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.valtatix.appkit.ui.components.internal.commons.WalletIcon
import com.valtatix.appkit.ui.theme.AppKitTheme

object ComposableSingletonsWhatIsWalletKt {
    /**
     * The Color argument is ignored, so the icon always uses the theme's inverse100 color.
     */
    internal val walletIconLambda: @Composable (Color) -> Unit = {
        WalletIcon(AppKitTheme.colors.inverse100)
    }
    internal val whatIsWalletLambda: @Composable () -> Unit = {
        WhatIsWallet {}
    }
}
