/*
 * Builds a mailto send intent from up to three positional strings and logs, rather than throws,
 * when no app takes it.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Opens the mail app with a message composed from [to, subject, body].
 */
class SendEmailUtil(private val context: Context) {
    /**
     * Missing entries become empty strings, and entries past the third are ignored.
     */
    fun sendEmail(args: List<String>) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(args.getOrElse(0) { "" }))
            putExtra(Intent.EXTRA_SUBJECT, args.getOrElse(1) { "" })
            putExtra(Intent.EXTRA_TEXT, args.getOrElse(2) { "" })
            // NEW_TASK lets a non-activity Context start it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("SendEmailUtil", "No mail app to send the email", e)
        }
    }
}
