/*
 * Wraps each icon composable in a no-argument composable lambda held as a property of one object,
 * so every lambda is created once and can be passed wherever a @Composable () -> Unit slot is
 * expected. Each lambda calls its icon with no arguments beyond those shown, so the icon's
 * defaults apply.
 */
package com.valtatix.appkit.ui.components.internal.commons

import androidx.compose.runtime.Composable

/**
 * ComposableSingletons helpers for Icon components.
 */
internal object ComposableSingletonsIcons {
    /**
     * BackArrowIcon, CloseIcon and ScanQRIcon below each get an empty trailing lambda, so invoking
     * that lambda does nothing.
     */
    val backArrowIcon: @Composable (() -> Unit) = {
        BackArrowIcon {}
    }

    val questionMarkIcon: @Composable (() -> Unit) = {
        QuestionMarkIcon()
    }

    val closeIcon: @Composable (() -> Unit) = {
        CloseIcon {}
    }

    val retryIcon: @Composable (() -> Unit) = {
        RetryIcon()
    }

    val declinedIcon: @Composable (() -> Unit) = {
        DeclinedIcon()
    }

    val walletIcon: @Composable (() -> Unit) = {
        WalletIcon()
    }

    val externalIcon: @Composable (() -> Unit) = {
        ExternalIcon()
    }

    val scanQrIcon: @Composable (() -> Unit) = {
        ScanQRIcon {}
    }

    val copyIcon: @Composable (() -> Unit) = {
        CopyIcon()
    }

    val recentTransactionIcon: @Composable (() -> Unit) = {
        RecentTransactionIcon()
    }

    val disconnectIcon: @Composable (() -> Unit) = {
        DisconnectIcon()
    }

    val allWalletsIcon: @Composable (() -> Unit) = {
        AllWalletsIcon()
    }

    val selectNetworkIcon: @Composable (() -> Unit) = {
        SelectNetworkIcon()
    }

    val mobileIcon: @Composable (() -> Unit) = {
        MobileIcon()
    }

    val webIcon: @Composable (() -> Unit) = {
        WebIcon()
    }
}
