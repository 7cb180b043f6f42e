/*
 * One week's task list for a user, with total and completed counts.
 */
package com.telmelio.ai.ui.me

data class TaskListResponse(
    val userId: Long,
    val weekNumber: String,
    val weekPeriod: String,
    val totalTask: Int,
    val completedTask: Int,
    val tasks: List<TaskItem>,
)
