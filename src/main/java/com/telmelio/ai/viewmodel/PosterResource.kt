/*
 * Models where a poster image comes from as one of three subtypes that share the same title,
 * colour and logo defaults.
 */
package com.telmelio.ai.viewmodel

sealed class PosterResource {
    /**
     * Refers to the image by an integer resource id.
     */
    data class Local(
        val resId: Int,
        val title: String = "Voice Input",
        val titleColor: String = "#FFFFFF",  // Hex color string
        val showLogo: Boolean = true
    ) : PosterResource()
    
    /**
     * Locates the image by a file path string.
     */
    data class Cached(
        val filePath: String,
        val title: String = "Voice Input",
        val titleColor: String = "#FFFFFF",
        val showLogo: Boolean = true
    ) : PosterResource()
    
    data class Remote(
        val url: String,
        val title: String = "Voice Input",
        val titleColor: String = "#FFFFFF",
        val showLogo: Boolean = true
    ) : PosterResource()
}
