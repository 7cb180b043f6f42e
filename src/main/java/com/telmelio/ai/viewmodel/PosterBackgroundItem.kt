/*
 * Holds poster background settings, all defaulted, with the title colour given as a hex string.
 */
package com.telmelio.ai.viewmodel

data class PosterBackgroundItem(
    val title: String = "Voice Input",
    val titleColor: String = "#FFFFFF",  // Hex color string
    val showLogo: Boolean = true,
    val bgImage: String = ""
)
