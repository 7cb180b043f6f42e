/*
 * Resolves the pager's current page to a poster resource, builds the poster bitmap from it, and
 * passes that bitmap with shareContent to PosterGenerator.shareBitmapImage. The resource lookup,
 * the default local background and the reading of title, title color and logo flag follow the same
 * steps as saveVoicePosterToGallery. Only the last step differs, and no success or failure is
 * reported here.
 */
package com.telmelio.ai.ui.components

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import com.telmelio.ai.R
import com.telmelio.ai.utils.PosterGenerator
import com.telmelio.ai.viewmodel.PosterResource

internal suspend fun shareVoicePoster(
    posterResources: List<PosterResource>,
    pagerState: PagerState,
    context: Context,
    invitationCode: String,
    userMessage: String,
    shareContent: String,
) {
    val posterResource =
        posterResources.getOrNull(pagerState.currentPage) ?: PosterResource.Local(R.drawable.share_background_voice)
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
    val bitmap =
        PosterGenerator.generateVoiceInputPosterWithResource(
            context = context,
            invitationCode = invitationCode,
            posterResource = posterResource,
            recognizedText = userMessage,
            title = title,
            titleColor = titleColor,
            showLogo = showLogo,
        )
    // shareContent goes only to the share call and is not drawn on the poster, which uses
    // userMessage as its recognized text.
    PosterGenerator.shareBitmapImage(context, bitmap, shareContent)
}
