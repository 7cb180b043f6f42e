// Stand-in for the wallet SDK's UI theme (com.valtatix.appkit.ui.theme): the colours the stand-in
// sheet and the SDK's leftover composables use.
package com.valtatix.appkit.ui.theme

import androidx.compose.ui.graphics.Color

object AppKitTheme {
    data class Colors(val foreground: Color, val accent100: Color, val inverse100: Color, val grayGlass: Color)

    val colors = Colors(Color(0xFF141414), Color(0xFF3396FF), Color.White, Color(0xFF9A9A9A))
}
