// Stand-in for the wallet SDK's redirect screen pieces (com.valtatix.appkit.ui.routes.connect.redirect)
// that the SDK's leftover lambda classes (RedirectWalletScreenLambda57/58) name.
package com.valtatix.appkit.ui.routes.connect.redirect

import androidx.compose.runtime.Composer
import com.valtatix.android.internal.common.modal.data.model.Wallet
import com.valtatix.appkit.ui.components.internal.commons.switch_.PlatformTab

sealed class RedirectState {
    object Loading : RedirectState()
    object Reject : RedirectState()
    object Expired : RedirectState()
    object NotDetected : RedirectState()
}

/** The leftover lambda classes call these with their captured arguments; the stand-in has no redirect screen to draw. */
internal fun redirectWalletScreenLambda57(
    state: RedirectState, tab: PlatformTab, callback: Function1<*, *>?, wallet: Wallet, action4: Function0<*>,
    action5: Function0<*>, action6: Function0<*>, action7: Function0<*>, composer: Composer, changed: Int
) = Unit

internal val redirectWalletScreenLambda58 = ::redirectWalletScreenLambda57
