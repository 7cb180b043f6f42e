// Stand-in for the wallet SDK's connect sheet (com.valtatix.appkit.ui.AppKitComponent): lists the
// networks (when asked to) and the wallets; choosing a wallet connects it through AppKit, which
// reports the approved session to the delegate, and closes the sheet.
package com.valtatix.appkit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtatix.appkit.client.AppKit
import com.valtatix.appkit.ui.components.internal.commons.CloseIcon
import com.valtatix.appkit.ui.components.internal.commons.ListSelectRow
import com.valtatix.appkit.ui.components.internal.commons.SelectNetworkIcon
import com.valtatix.appkit.ui.components.internal.commons.TextLabel
import com.valtatix.appkit.ui.components.internal.commons.WalletIcon
import com.valtatix.appkit.ui.theme.AppKitTheme

@Composable
fun AppKitComponent(shouldOpenChooseNetwork: Boolean, closeModal: () -> Unit) {
    var chain by remember { mutableStateOf(AppKit.getSelectedChain()) }
    Column(Modifier.fillMaxWidth().background(AppKitTheme.colors.inverse100).padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Connect Wallet", Modifier.weight(1f), AppKitTheme.colors.foreground)
            CloseIcon(closeModal)
        }
        if (shouldOpenChooseNetwork) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SelectNetworkIcon()
            AppKit.chains.forEach { c ->
                Row(Modifier.clickable { AppKit.selectChain(c); chain = c }) { TextLabel(c.chainName, c == chain) }
            }
        }
        AppKit.wallets.forEach { wallet ->
            ListSelectRow(logoSlot = { WalletIcon() }, label = wallet.name) {
                AppKit.connect(wallet)
                closeModal()
            }
        }
    }
}
