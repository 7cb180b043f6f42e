/*
 * Pairs need and force flags with the latest version; details default to null.
 */
package com.telmelio.ai.data

data class UpdateInfo(
    val need_update: Boolean,
    val force_update: Boolean,
    val latest_version: String,
    val update_info: UpdateDetails? = null
)
