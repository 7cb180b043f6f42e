/*
 * Screen state holding a loading flag, the loaded task list or an error message.
 */
package com.telmelio.ai.ui.me

data class TaskListUiState(
    val isLoading: Boolean = false,
    val taskListResponse: TaskListResponse? = null,
    val error: String? = null,
)
