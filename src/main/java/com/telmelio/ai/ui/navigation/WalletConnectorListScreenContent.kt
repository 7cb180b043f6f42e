/*
 * Bridges a navigation destination to WalletConnectorListScreen, called with no arguments, so no
 * route argument or animation scope reaches that screen.
 */
package com.telmelio.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.me.WalletConnectorListScreen

/**
 * Wallet 连接器列表
 */
object WalletConnectorListScreenContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        WalletConnectorListScreen()
    }
}
