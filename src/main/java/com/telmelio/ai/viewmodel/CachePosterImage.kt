/*
 * Turns a poster background item into a cached poster resource by downloading its image locally
 * and keeping its title, title color and logo flag.
 */
package com.telmelio.ai.viewmodel

import android.util.Log

private suspend fun MeViewModel.cachePosterImage(item: PosterBackgroundItem): PosterResource.Cached? {
    val localPath = downloadAndCacheImage(imageUrl = item.bgImage)
    // A null path means the download failed, so the caller gets null.
    return if (localPath != null) {
        Log.d("MeViewModel", "Successfully cached poster image: ${item.bgImage}")
        PosterResource.Cached(
            localPath = localPath,
            title = item.title,
            titleColor = item.titleColor,
            showLogo = item.showLogo
        )
    } else {
        Log.w("MeViewModel", "Failed to cache poster image: ${item.bgImage}")
        null
    }
}
