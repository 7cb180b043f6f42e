@file:JvmName("ClipboardUtilKt")

package com.telmelio.ai.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Composable function for copying text to clipboard
 *
 * @param text Text to copy to clipboard
 * @param showToast Whether to show a toast notification
 * @param toastMessage Custom toast message (if null, default message will be used)
 */
@Composable
fun copyToClipboard(
    text: String,
    showToast: Boolean = true,
    toastMessage: String? = null
) {
    // The copy runs on every composition of the caller, so each recomposition repeats the copy and
    // its toast.
    val context = LocalContext.current
    ClipboardUtil.copyToClipboard(context, text, showToast, toastMessage)
}
