/*
 * A shared confirmation dialog plus three fixed-text wrappers for destructive or rebinding
 * actions.
 */
package com.telmelio.ai.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A yes/no dialog; dismissing it counts as cancel.
 */
@Composable
private fun ConfirmModal(title: String, text: String, confirmText: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // The confirm button only calls onConfirm; the dialog stays on screen until the caller stops
    // composing it.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = Color(0xFFFF5252)) } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } }
    )
}

/**
 * onDelete and onCancel are passed straight through, and the red confirm button reads Delete.
 */
@Composable
fun DeleteDataModal(onDelete: () -> Unit, onCancel: () -> Unit) =
    ConfirmModal("Delete My Data", "All your personal data will be removed. This cannot be undone.", "Delete", onDelete, onCancel)

@Composable
fun DeleteAccountModal(onDelete: () -> Unit, onCancel: () -> Unit) =
    ConfirmModal("Delete My Account", "Your account will be permanently deleted. This cannot be undone.", "Delete", onDelete, onCancel)

/**
 * onDismiss serves both as the Cancel button and as the back or outside-tap dismissal.
 */
@Composable
fun ConnectorBindConfirmModal(onConfirm: () -> Unit, onDismiss: () -> Unit) =
    ConfirmModal("Bind Account", "This account is bound to another user. Bind it to this account instead?", "Confirm", onConfirm, onDismiss)
