package com.valtatix.appkit.ui.components.internal.commons

import androidx.compose.runtime.Composable

/**
 * ComposableSingletons helpers for Label components.
 */
internal object ComposableSingletonsLabel {
    /**
     * Singleton for the allLabel composable.
     */
    val allLabel: @Composable (() -> Unit) = {
        AllLabel()
    }

    /**
     * Same label, but with false passed explicitly as the first argument.
     */
    val allLabelVariant: @Composable (() -> Unit) = {
        AllLabel(false)
    }

    /**
     * Singleton for the textLabel240 composable.
     */
    val textLabel240: @Composable (() -> Unit) = {
        TextLabel("240+")
    }

    /**
     * Same "240+" text, but with false passed explicitly as the second argument.
     */
    val textLabel240Variant: @Composable (() -> Unit) = {
        TextLabel("240+", false)
    }

    /**
     * Singleton for the getWalletLabel composable.
     */
    val getWalletLabel: @Composable (() -> Unit) = {
        GetWalletLabel()
    }

    /**
     * The other Variant properties follow the same pattern: the base composable with false passed
     * as its first argument.
     */
    val getWalletLabelVariant: @Composable (() -> Unit) = {
        GetWalletLabel(false)
    }

    /**
     * Singleton for the recentLabel composable.
     */
    val recentLabel: @Composable (() -> Unit) = {
        RecentLabel()
    }

    val recentLabelVariant: @Composable (() -> Unit) = {
        RecentLabel(false)
    }

    /**
     * Singleton for the installedLabel composable.
     */
    val installedLabel: @Composable (() -> Unit) = {
        InstalledLabel()
    }

    val installedLabelVariant: @Composable (() -> Unit) = {
        InstalledLabel(false)
    }
}
