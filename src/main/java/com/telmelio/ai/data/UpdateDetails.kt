/*
 * Groups an update's title, message, store URL and button labels; only the cancel label may be
 * null.
 */
package com.telmelio.ai.data

data class UpdateDetails(
    val title: String,
    val message: String,
    val app_store_url: String,
    val update_button_text: String,
    val cancel_button_text: String?
)
