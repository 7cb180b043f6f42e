/*
 * Renders an update prompt from UpdateInfo, using built-in strings wherever the optional
 * update_info details, or any one of their texts, are null. The caller decides what the update and
 * cancel buttons do.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.data.UpdateInfo

/**
 * The update card's text and buttons; the cancel button shows only for an optional update with a
 * cancel callback.
 */
@Composable
fun UpdateModalContent(updateInfo: UpdateInfo, onUpdate: () -> Unit, onCancel: (() -> Unit)?) {
    val details = updateInfo.update_info
    Column(Modifier.padding(20.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Without details the title is built from latest_version, and the message line is skipped
        // rather than shown empty.
        Text(details?.title ?: "New version ${updateInfo.latest_version}", fontSize = 18.sp)
        details?.message?.let { Text(it, Modifier.padding(vertical = 12.dp)) }
        Button(onClick = onUpdate, modifier = Modifier.fillMaxWidth()) { Text(details?.update_button_text ?: "Update") }
        // A forced update leaves only the update button, so the card cannot be dismissed from
        // here.
        if (!updateInfo.force_update && onCancel != null) {
            TextButton(onClick = onCancel) { Text(details?.cancel_button_text ?: "Later") }
        }
    }
}
