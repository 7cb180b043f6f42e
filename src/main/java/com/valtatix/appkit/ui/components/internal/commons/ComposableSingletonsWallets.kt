/*
 * Renders wallet grid samples from the shared testWallets list, each with a no-op click handler.
 */
package com.valtatix.appkit.ui.components.internal.commons

import androidx.compose.runtime.Composable
import com.valtatix.appkit.ui.previews.testWallets

/**
 * ComposableSingletons helpers for Wallet components.
 */
internal object ComposableSingletonsWallets {
    val walletGridItem: @Composable (() -> Unit) = {
        WalletGridItem(
            wallet = testWallets.first(),
            onClick = {}
        )
    }

    /**
     * Indexing [1] throws IndexOutOfBoundsException if testWallets has fewer than two entries, and
     * first() throws NoSuchElementException on an empty list.
     */
    val walletGridItemSecond: @Composable (() -> Unit) = {
        WalletGridItem(
            wallet = testWallets[1],
            onClick = {}
        )
    }

    /**
     * take(4) yields at most four wallets, or fewer when the list is shorter.
     */
    val multipleWalletIcon: @Composable (() -> Unit) = {
        MultipleWalletIcon(
            wallets = testWallets.take(4)
        )
    }
}
