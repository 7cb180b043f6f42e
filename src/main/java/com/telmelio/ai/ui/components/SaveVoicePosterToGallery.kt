/*
 * Renders the poster for the pager's current page into a bitmap, saves it to the device gallery
 * and reports the result with a short toast. The chosen poster resource supplies its own title,
 * title color and logo flag, which go to PosterGenerator with the invitation code and the user's
 * message. Saving starts only once the bitmap has been built.
 */
package com.telmelio.ai.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState
import com.telmelio.ai.R
import com.telmelio.ai.utils.PosterGenerator
import com.telmelio.ai.viewmodel.PosterResource

internal suspend fun saveVoicePosterToGallery(
    posterResources: List<PosterResource>,
    pagerState: PagerState,
    context: Context,
    invitationCode: String,
    userMessage: String,
) {
    // If currentPage is past the end of the list (for example page 0 of an empty list), getOrNull
    // gives null and the default local voice background is used instead of throwing.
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
    // A null Uri is the only failure signal checked, and it selects the failure toast below.
    val uri = PosterGenerator.saveBitmapToGallery(context, bitmap)
    if (uri != null) {
        Toast.makeText(context, "Saved to gallery", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Failed to save image", Toast.LENGTH_SHORT).show()
    }
}
