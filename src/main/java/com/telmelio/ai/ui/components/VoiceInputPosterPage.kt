/*
 * Lays the poster's text column over a background image chosen by the kind of PosterResource: a
 * drawable resource, a cached file or a remote URL. The file and the URL are loaded
 * asynchronously.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelio.ai.R
import com.telmelio.ai.viewmodel.PosterResource
import java.io.File

/**
 * One poster as shown in the share pager: the background, the title in its colour, the message
 * and the invitation code, in the 1080 x 1640 proportions PosterGenerator draws.
 */
@Composable
fun VoiceInputPosterPage(
    invitationCode: String,
    posterResource: PosterResource,
    recognizedText: String,
    title: String,
    titleColor: String,
    showLogo: Boolean
) {
    // The width fills the pager page and the height follows from the fixed ratio. For example, a
    // 360 dp wide page is about 547 dp tall.
    Box(Modifier.fillMaxWidth().aspectRatio(1080f / 1640f)) {
        val bg = Modifier.fillMaxSize()
        // Every branch crops to fill the box, so a background with another ratio loses its edges
        // rather than leaving empty bands.
        when (posterResource) {
            is PosterResource.Local -> Image(painterResource(posterResource.resId), null, bg, contentScale = ContentScale.Crop)
            is PosterResource.Cached -> AsyncImage(File(posterResource.filePath), null, bg, contentScale = ContentScale.Crop)
            is PosterResource.Remote -> AsyncImage(posterResource.url, null, bg, contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(24.dp)) {
            if (showLogo) Image(painterResource(R.drawable.pinailogo), contentDescription = null)
            // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on anything else, so titleColor must be in one of those
            // forms.
            Text(title, color = Color(android.graphics.Color.parseColor(titleColor)), fontSize = 24.sp)
            Text(recognizedText, color = Color.White, modifier = Modifier.padding(vertical = 12.dp))
            // The code is printed as given, even when it is empty.
            Text("Invitation code: $invitationCode", color = Color.White)
        }
    }
}
