@file:JvmName("ClipboardUtilKt")

package com.telmelio.ai.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
    // The copy runs once when this enters composition and again only when its arguments change.
    val context = LocalContext.current
    LaunchedEffect(text, showToast, toastMessage) {
        ClipboardUtil.copyToClipboard(context, text, showToast, toastMessage)
    }
}
