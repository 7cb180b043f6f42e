/*
 * Shows the loaded week summary, and a click sets the flag that opens the weekly tasks modal.
 */
package com.telmelio.ai.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.WeekSummaryItemContent(
    uiState: State<TaskListUiState>,
    showWeeklyTasksModal: MutableState<Boolean>,
) {
    // Throws when no response has loaded, so compose this only after data arrives.
    val taskListResponse = uiState.value.taskListResponse!!
    WeekSummaryCard(
        taskListResponse = taskListResponse,
        onClick = remember { { showWeeklyTasksModal.value = true } },
    )
}
