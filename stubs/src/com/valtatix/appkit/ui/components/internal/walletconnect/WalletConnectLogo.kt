// Stand-in for the wallet SDK's WalletConnect logo (com.valtatix.appkit.ui.components.internal.walletconnect).
package com.valtatix.appkit.ui.components.internal.walletconnect

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtatix.appkit.ui.theme.AppKitTheme

@Composable
internal fun WalletConnectLogo(isEnabled: Boolean) =
    Text("≋", color = if (isEnabled) AppKitTheme.colors.accent100 else AppKitTheme.colors.grayGlass)
