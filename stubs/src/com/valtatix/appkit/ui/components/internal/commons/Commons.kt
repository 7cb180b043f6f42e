// Stand-in for the wallet SDK's common UI pieces (com.valtatix.appkit.ui.components.internal.commons):
// icons as plain glyphs, labels, loading marks, list rows and wallet items, as the stand-in sheet and
// the SDK's leftover ComposableSingletons call them.
package com.valtatix.appkit.ui.components.internal.commons

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtatix.android.internal.common.modal.data.model.Wallet
import com.valtatix.appkit.ui.theme.AppKitTheme

@Composable
private fun Glyph(symbol: String, color: Color = AppKitTheme.colors.foreground, size: Dp = 20.dp, onClick: (() -> Unit)? = null) =
    Text(symbol, color = color, fontSize = (size.value * 0.8f).sp, modifier = onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)

@Composable internal fun BackArrowIcon(onClick: () -> Unit) = Glyph("←", onClick = onClick)
@Composable internal fun CloseIcon(onClick: () -> Unit) = Glyph("✕", onClick = onClick)
@Composable internal fun ScanQRIcon(onClick: () -> Unit) = Glyph("⌗", onClick = onClick)
@Composable internal fun QuestionMarkIcon() = Glyph("?")
@Composable internal fun RetryIcon() = Glyph("↻")
@Composable internal fun DeclinedIcon() = Glyph("✗", AppKitTheme.colors.grayGlass)
@Composable internal fun WalletIcon(tint: Color = AppKitTheme.colors.foreground) = Glyph("▣", tint)
@Composable internal fun ExternalIcon(tint: Color = AppKitTheme.colors.foreground, size: Dp = 20.dp) = Glyph("↗", tint, size)
@Composable internal fun CopyIcon() = Glyph("⧉")
@Composable internal fun RecentTransactionIcon() = Glyph("⏱")
@Composable internal fun DisconnectIcon() = Glyph("⏻")
@Composable internal fun AllWalletsIcon() = Glyph("▦")
@Composable internal fun SelectNetworkIcon() = Glyph("◎")
@Composable internal fun MobileIcon() = Glyph("▯")
@Composable internal fun WebIcon() = Glyph("◍")

@Composable
internal fun TextLabel(text: String, isEnabled: Boolean = true) = Text(
    text, color = AppKitTheme.colors.inverse100, fontSize = 10.sp,
    modifier = Modifier.background(if (isEnabled) AppKitTheme.colors.accent100 else AppKitTheme.colors.grayGlass, RoundedCornerShape(4.dp))
        .padding(horizontal = 4.dp, vertical = 2.dp)
)

@Composable internal fun AllLabel(isEnabled: Boolean = true) = TextLabel("ALL", isEnabled)
@Composable internal fun GetWalletLabel(isEnabled: Boolean = true) = TextLabel("GET", isEnabled)
@Composable internal fun RecentLabel(isEnabled: Boolean = true) = TextLabel("RECENT", isEnabled)
@Composable internal fun InstalledLabel(isEnabled: Boolean = true) = TextLabel("INSTALLED", isEnabled)

@Composable internal fun LoadingSpinner() = CircularProgressIndicator(Modifier.size(24.dp), AppKitTheme.colors.accent100)

@Composable
internal fun LoadingBorder(borderWidth: Dp, content: @Composable () -> Unit, shape: Shape = RoundedCornerShape(12.dp)) =
    Box(Modifier.border(borderWidth, AppKitTheme.colors.accent100, shape).padding(borderWidth)) { content() }

@Composable internal fun LoadingHexagonBorder(content: @Composable () -> Unit) = LoadingBorder(4.dp, content, CutCornerShape(25))

@Composable
internal fun ListSelectRow(
    logoSlot: @Composable (Boolean) -> Unit, label: String, isLoading: Boolean = false,
    labelSlot: (@Composable (Boolean) -> Unit)? = null, onClick: () -> Unit
) = Row(
    Modifier.fillMaxWidth().clickable(enabled = !isLoading, onClick = onClick).padding(8.dp),
    Arrangement.spacedBy(8.dp), Alignment.CenterVertically
) {
    logoSlot(!isLoading)
    Text(label, Modifier.weight(1f), AppKitTheme.colors.foreground)
    if (isLoading) LoadingSpinner() else labelSlot?.invoke(true)
}

/** The SDK shows [imagesResIds] too; its drawables are not in this build, so only the text is shown. */
@Composable
internal fun HelpSection(title: String, text: String, imagesResIds: List<Int>) = Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(title, color = AppKitTheme.colors.foreground)
    Text(text, color = AppKitTheme.colors.grayGlass, fontSize = 12.sp)
}

@Composable
internal fun WhatIsNetworkLink(onClick: () -> Unit) =
    Text("What is a network?", Modifier.clickable(onClick = onClick), AppKitTheme.colors.accent100)

@Composable
internal fun WalletGridItem(wallet: Wallet, onClick: () -> Unit) =
    Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Glyph(wallet.name.take(1), AppKitTheme.colors.accent100, 32.dp)
        Text(wallet.name, color = AppKitTheme.colors.foreground, fontSize = 10.sp)
    }

@Composable
internal fun MultipleWalletIcon(wallets: List<Wallet>) = Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
    wallets.forEach { Glyph(it.name.take(1), AppKitTheme.colors.accent100, 12.dp) }
}
