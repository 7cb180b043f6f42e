/*
 * An icon-over-label button for share targets, where the whole column takes the click.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ShareButton(iconRes: Int, label: String, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // The label doubles as the image's content description, so screen readers announce the
        // same text that is shown.
        Image(painterResource(iconRes), contentDescription = label, modifier = Modifier.size(48.dp))
        Text(label, fontSize = 12.sp)
    }
}
