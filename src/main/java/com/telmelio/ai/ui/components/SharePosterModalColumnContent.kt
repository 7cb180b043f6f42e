/*
 * Renders a share sheet's content: a grab handle, a row of four share targets and a close button
 * overlaid on the top-right corner. X and Telegram clicks call PosterGenerator directly with
 * shareContent. Download and More each launch a coroutine in the supplied scope. That coroutine
 * hands the poster list, pager state, context, invitation code and user message to
 * saveVoicePosterToGallery or shareVoicePoster. All inputs come in through the constructor and are
 * read when a button is clicked.
 */
package com.telmelio.ai.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telmelio.ai.R
import com.telmelio.ai.utils.PosterGenerator
import com.telmelio.ai.viewmodel.PosterResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the click handlers need; the pagerState object itself is passed on, not a page
 * index, so the code receiving it reads the pager as it stands at click time.
 */
class SharePosterModalColumnContent(
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val shareContent: String,
    private val scope: CoroutineScope,
    private val posterResources: List<PosterResource>,
    private val pagerState: PagerState,
    private val invitationCode: String,
    private val userMessage: String
) {
    /**
     * As an operator, an instance is called like a composable function, e.g. content(cardScope),
     * from the caller's column.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // The outer Box lets the close button be aligned to TopEnd over the Column, so it takes no
        // space in the column's vertical flow and the handle stays centred.
        Box(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth()
        ) {
            Column(
                modifier = androidx.compose.ui.Modifier
                    .padding(24.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
            ) {
            // Grab handle
            Box(
                modifier = androidx.compose.ui.Modifier
                    .width(40.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0xFFE0E0E0))
            )
            
            // Gap below the handle; the following row spreads its four buttons evenly across the
            // full width, each click going either straight to PosterGenerator or through a
            // coroutine helper.
            Spacer(modifier = androidx.compose.ui.Modifier.height(24.dp))
            
            // Platform icons row
            Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                // X (Twitter)
                ShareButton(
                    iconRes = R.drawable.share_twitter_icon,
                    label = "X(Twitter)",
                    onClick = {
                        PosterGenerator.shareToTwitter(context, shareContent)
                    }
                )
                
                // Telegram
                ShareButton(
                    iconRes = R.drawable.share_telegram_icon,
                    label = "Telegram",
                    onClick = {
                        PosterGenerator.shareToTelegram(context, shareContent)
                    }
                )
                
                // Download
                ShareButton(
                    iconRes = R.drawable.share_download_icon,
                    label = "Download",
                    onClick = {
                        launchDownload(scope, posterResources, pagerState, context, invitationCode, userMessage)
                    }
                )
                
                // More
                ShareButton(
                    iconRes = R.drawable.share_more_icon,
                    label = "More",
                    onClick = {
                        launchShareMore(
                            scope,
                            posterResources,
                            pagerState,
                            context,
                            invitationCode,
                            userMessage,
                            shareContent
                        )
                    }
                )
            }
            // With the column's 24dp padding this leaves 40dp of space beneath the share row.
            Spacer(modifier = androidx.compose.ui.Modifier.height(16.dp))
            }

            // Close button as an overlay in the top-right corner
            IconButton(
                onClick = onDismiss,
                modifier = androidx.compose.ui.Modifier
                    .align(androidx.compose.ui.Alignment.TopEnd)
                    .padding(16.dp)
                    .size(24.dp)
            ) {
                // On the enclosing button, padding comes before size, so 16dp is a margin from the
                // top and right edges and the button itself is 24dp square.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Close",
                    tint = Color.Gray
                )
            }
        }
    }

    /**
     * Wraps the gallery save in scope.launch so the click handler returns at once; its parameters
     * mirror the constructor fields, and invoke passes those fields straight through.
     */
    private fun launchDownload(
        scope: CoroutineScope,
        posterResources: List<PosterResource>,
        pagerState: PagerState,
        context: Context,
        invitationCode: String,
        userMessage: String
    ) {
        // The job belongs to the caller's scope, so cancelling that scope also cancels a save
        // still in progress.
        scope.launch {
            saveVoicePosterToGallery(posterResources, pagerState, context, invitationCode, userMessage)
        }
    }

    /**
     * Same pattern as launchDownload, with shareContent added for shareVoicePoster.
     */
    private fun launchShareMore(
        scope: CoroutineScope,
        posterResources: List<PosterResource>,
        pagerState: PagerState,
        context: Context,
        invitationCode: String,
        userMessage: String,
        shareContent: String
    ) {
        scope.launch {
            shareVoicePoster(posterResources, pagerState, context, invitationCode, userMessage, shareContent)
        }
    }
}
