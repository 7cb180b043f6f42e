/*
 * Builds fixed ListSelectRow samples labelled "WalletConnect". Their logo slots are lambdas typed
 * (Boolean) -> Unit, and the row lambdas read these slot properties from the same object when they
 * compose.
 */
package com.valtatix.appkit.ui.components.internal.commons

import androidx.compose.runtime.Composable
import com.valtatix.appkit.ui.components.internal.walletconnect.WalletConnectLogo

/**
 * ComposableSingletons helpers for ListSelectRow components.
 */
internal object ComposableSingletonsListSelect {
    /**
     * Passes whatever Boolean the caller supplies straight to WalletConnectLogo.
     */
    val logoIcon: @Composable ((Boolean) -> Unit) = { variant ->
        WalletConnectLogo(variant)
    }

    val listSelectRowWithLogo: @Composable (() -> Unit) = {
        ListSelectRow(
            logoSlot = logoIcon,
            label = "WalletConnect"
        ) {}
    }

    val logoIconVariant: @Composable ((Boolean) -> Unit) = { variant ->
        WalletConnectLogo(variant)
    }

    /**
     * Same row as listSelectRowWithLogo except that isLoading is passed explicitly as false.
     */
    val listSelectRowWithLogoVariant: @Composable (() -> Unit) = {
        ListSelectRow(
            logoSlot = logoIconVariant,
            label = "WalletConnect",
            isLoading = false
        ) {}
    }

    val logoIconAlt: @Composable ((Boolean) -> Unit) = { variant ->
        WalletConnectLogo(variant)
    }

    /**
     * Ignores the Boolean it receives and always shows InstalledLabel with its defaults.
     */
    val labelSlot: @Composable ((Boolean) -> Unit) = { _ ->
        InstalledLabel()
    }

    /**
     * Only row here that fills labelSlot, so it is the one that shows InstalledLabel next to the
     * logo.
     */
    val listSelectRowWithLabel: @Composable (() -> Unit) = {
        ListSelectRow(
            logoSlot = logoIconAlt,
            label = "WalletConnect",
            labelSlot = labelSlot
        ) {}
    }
}
