/*
 * Composable that draws one page of the poster pager. It looks up that page's poster resource and
 * hands it to VoiceInputPosterPage with the resource's title, title color and logo flag. The
 * lookup matches the one saveVoicePosterToGallery and shareVoicePoster do with
 * pagerState.currentPage, so a page index picks the same resource here as in those actions.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import com.telmelio.ai.R
import com.telmelio.ai.viewmodel.PosterResource

// Page content of the poster pager; pages without a resource fall back to the default voice background.
@Composable
internal fun PagerScope.SharePosterPageContent(
    page: Int,
    posterResources: List<PosterResource>,
    invitationCode: String,
    userMessage: String,
) {
    val posterResource =
        posterResources.getOrNull(page) ?: PosterResource.Local(R.drawable.share_background_voice)
    // All three variants carry the same three display fields but are matched one by one, so a new
    // variant needs a branch in each of these when blocks.
    val title =
        when (posterResource) {
            is PosterResource.Remote -> posterResource.title
            is PosterResource.Cached -> posterResource.title
            is PosterResource.Local -> posterResource.title
        }
    val titleColor =
        when (posterResource) {
            is PosterResource.Remote -> posterResource.titleColor
            is PosterResource.Cached -> posterResource.titleColor
            is PosterResource.Local -> posterResource.titleColor
        }
    val showLogo =
        when (posterResource) {
            is PosterResource.Remote -> posterResource.showLogo
            is PosterResource.Cached -> posterResource.showLogo
            is PosterResource.Local -> posterResource.showLogo
        }

    VoiceInputPosterPage(
        invitationCode = invitationCode,
        posterResource = posterResource,
        recognizedText = userMessage,
        title = title,
        titleColor = titleColor,
        showLogo = showLogo,
    )
}
