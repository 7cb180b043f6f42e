// Stand-in for the wallet SDK's "what is a wallet" route (com.valtatix.appkit.ui.routes.connect.what_is_wallet).
package com.valtatix.appkit.ui.routes.connect.what_is_wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valtatix.appkit.ui.components.internal.commons.HelpSection
import com.valtatix.appkit.ui.theme.AppKitTheme

@Composable
internal fun WhatIsWallet(onGetAWalletClick: () -> Unit) = Column {
    HelpSection("What is a wallet?", "A wallet lets you hold digital assets and log in to apps.", emptyList())
    Text("Get a wallet", Modifier.clickable(onClick = onGetAWalletClick), AppKitTheme.colors.accent100)
}
