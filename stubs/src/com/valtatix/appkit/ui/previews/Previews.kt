// Stand-in for the wallet SDK's preview data (com.valtatix.appkit.ui.previews): the stand-in's wallets.
package com.valtatix.appkit.ui.previews

import com.valtatix.android.internal.common.modal.data.model.Wallet
import com.valtatix.appkit.client.AppKit

internal val testWallets: List<Wallet> get() = AppKit.wallets
