/*
 * Dialogs for the weekly tasks screen, both built on AlertDialog, with the caller handling every
 * action and every close.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.telmelio.ai.ui.me.TaskItem

/**
 * Shows one weekly task; "Go" follows its link, "Check & Claim" asks the server whether it is done.
 */
@Composable
fun TaskDetailModal(task: TaskItem, onGoTaskClick: () -> Unit, onCheckAndClaimClick: () -> Unit, onDismiss: () -> Unit) {
    // Check & Claim is disabled for a completed task while Go stays enabled; back or outside tap
    // calls only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(task.title) },
        text = {
            Column {
                Text(task.description)
                Text("+${task.points} points")
                if (task.completed) Text("Completed")
            }
        },
        confirmButton = { TextButton(onClick = onCheckAndClaimClick, enabled = !task.completed) { Text("Check & Claim") } },
        dismissButton = { TextButton(onClick = onGoTaskClick) { Text("Go") } }
    )
}

@Composable
fun WeeklyTasksGuideModal(onDismiss: () -> Unit, onFollowUpdates: () -> Unit, onConnectDiscord: () -> Unit) {
    // Neither button closes the dialog by itself, since each only calls its own callback;
    // onDismiss comes only from back or outside tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Weekly Tasks") },
        text = { Text("Complete tasks each week to earn points. New tasks arrive every week.") },
        confirmButton = { TextButton(onClick = onFollowUpdates) { Text("Follow Updates") } },
        dismissButton = { TextButton(onClick = onConnectDiscord) { Text("Connect Discord") } }
    )
}
