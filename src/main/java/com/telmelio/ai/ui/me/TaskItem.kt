/*
 * One task entry, with reward points, an optional link and a completed flag.
 */
package com.telmelio.ai.ui.me

data class TaskItem(
    val id: Int,
    val taskType: String,
    val logo: String,
    val title: String,
    val description: String,
    val points: Int,
    val linkUrl: String?,
    val completed: Boolean,
)
