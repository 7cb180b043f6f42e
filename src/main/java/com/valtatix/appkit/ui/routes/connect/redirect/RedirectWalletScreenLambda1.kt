/*
 * Function of color, composer and change flags that draws nothing and ignores all three arguments.
 */
package com.valtatix.appkit.ui.routes.connect.redirect

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal object RedirectWalletScreenLambda1 : Function3<Color, Composer, Int, Unit> {
    override fun invoke(color: Color, composer: Composer, changed: Int) {
        // Do nothing
    }
}
