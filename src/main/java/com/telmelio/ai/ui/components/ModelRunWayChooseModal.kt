/*
 * A dialog that keeps the chosen option and the reminder flag in local state and reports them only
 * when Confirm is pressed.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

/**
 * Chooses where the scoring model runs: "tee" (cloud) or "local". onConfirm gets the option and
 * the "don't remind me again" choice, which is only offered outside Settings. Choosing "local"
 * calls onModelInstalled so the caller can check the local model.
 */
@Composable
fun ModelRunWayChooseModal(
    onConfirm: (String, Boolean) -> Unit,
    onDismiss: () -> Unit = {},
    onClose: () -> Unit = onDismiss,
    onModelInstalled: () -> Unit = {},
    isSettingsCall: Boolean = false,
    currentSelectedOption: String = "tee"
) {
    // remember reads currentSelectedOption only when the dialog enters composition, so later
    // changes to the argument do not move the selection.
    var selected by remember { mutableStateOf(currentSelectedOption) }
    var dontRemind by remember { mutableStateOf(false) }
    // Cancel, back and outside tap all call onClose, which defaults to onDismiss, and none of them
    // reports the selection.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Choose Scoring Mode") },
        text = {
            Column {
                listOf("tee" to "Tee Cloud", "local" to "Local").forEach { (key, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // onModelInstalled fires on every tap of Local, even when Local is already
                        // selected.
                        RadioButton(selected = selected == key, onClick = {
                            selected = key
                            if (key == "local") onModelInstalled()
                        })
                        Text(label)
                    }
                }
                // From Settings the checkbox is hidden, so onConfirm always receives false for it
                // there.
                if (!isSettingsCall) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = dontRemind, onCheckedChange = { dontRemind = it })
                        Text("Don't remind me again")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(selected, dontRemind) }) { Text("Confirm") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } }
    )
}
