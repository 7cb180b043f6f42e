/*
 * Captures a redirect state, platform tab, optional callback, wallet and four no-argument actions
 * in a composable function object. Each call forwards all of them, with the composer and change
 * flags, to redirectWalletScreenLambda58.
 */
package com.valtatix.appkit.ui.routes.connect.redirect

import androidx.compose.runtime.Composer
import com.valtatix.android.internal.common.modal.data.model.Wallet
import com.valtatix.appkit.ui.components.internal.commons.switch_.PlatformTab

class RedirectWalletScreenLambda58(val state: RedirectState, val tab: PlatformTab, val callback: Function1<*, *>?, val wallet: Wallet, val action4: Function0<*>, val action5: Function0<*>, val action6: Function0<*>, val action7: Function0<*>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, so this order must match the parameter list of
        // redirectWalletScreenLambda58; a null callback is passed on as is.
        redirectWalletScreenLambda58(
            state, tab, callback, wallet, action4, action5, action6, action7, composer, changed
        )
    }
}
