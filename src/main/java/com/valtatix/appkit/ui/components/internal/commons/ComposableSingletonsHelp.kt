package com.valtatix.appkit.ui.components.internal.commons

import androidx.compose.runtime.Composable
import com.valtatix.appkit.R

/**
 * ComposableSingletons helpers for Help components.
 */
internal object ComposableSingletonsHelp {
    /**
     * Singleton for the oneLoginSection composable.
     */
    val oneLoginSection: @Composable (() -> Unit) = {
        HelpSection(
            title = "One login for all of web3",
            text = "Log in to any app by connecting your wallet. Say goodbye to countless passwords!",
            imagesResIds = listOf(R.drawable.login, R.drawable.profile, R.drawable.lock)
        )
    }

    /**
     * Singleton for the whatIsNetworkLink composable.
     */
    val whatIsNetworkLink: @Composable (() -> Unit) = {
        WhatIsNetworkLink {}
    }
}
