/*
 * Shows a small floating button, only when the app's debuggable flag is set, labelled with the
 * environment name from TestEnvironmentManager and coloured by whether the test environment is
 * active. Tapping sets showDialog, which composes a confirmation dialog. Confirming closes the
 * dialog and calls the caller's onEnvironmentSwitch, which is the only switching this code
 * triggers. The dialog works out the opposite environment from the label it is given.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telmelio.ai.utils.TestEnvironmentManager

@Composable
fun TestHelperFloatingButton(
    modifier: Modifier = Modifier,
    onEnvironmentSwitch: () -> Unit
) {
    // Only show in debug builds
    val context = LocalContext.current
    // Computed once and kept across recompositions; any exception while reading the flags counts
    // as not debuggable.
    val isDebuggable = remember {
        try {
            context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: Exception) {
            false
        }
    }
    
    // Returns before the remaining remember calls, so those states exist only in debuggable
    // builds.
    if (!isDebuggable) {
        return
    }
    
    var showDialog by remember { mutableStateOf(false) }
    // The label is read once and never reassigned here, while the colour below checks
    // isTestEnvironment on every recomposition.
    var currentEnv by remember { mutableStateOf(TestEnvironmentManager.getEnvironmentDisplayName()) }
    
    // Floating button
    FloatingActionButton(
        onClick = { showDialog = true },
        modifier = modifier.size(56.dp),
        shape = CircleShape,
        containerColor = if (TestEnvironmentManager.isTestEnvironment()) {
            Color(0xFFFF6B6B) // Red for test
        } else {
            Color(0xFF4CAF50) // Green for production
        },
        contentColor = Color.White
    ) {
        Text(
            text = currentEnv,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
    }
    
    // Environment switch dialog
    if (showDialog) {
        EnvironmentSwitchDialog(
            currentEnvironment = currentEnv,
            onConfirm = {
                showDialog = false
                onEnvironmentSwitch()
            },
            onDismiss = { showDialog = false }
        )
    }
}

@Composable
private fun EnvironmentSwitchDialog(
    currentEnvironment: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the exact label "TEST" maps to "PRODUCTION"; any other label, such as "PRODUCTION",
    // maps to "TEST".
    val targetEnvironment = if (currentEnvironment == "TEST") "PRODUCTION" else "TEST"
    
    // Tapping outside the dialog or pressing Cancel closes it without calling onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Environment Switch")
        },
        text = {
            Text(
                "Switch from $currentEnvironment to $targetEnvironment environment?\n\n" +
                "This will log you out and require re-login."
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Switch")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}
