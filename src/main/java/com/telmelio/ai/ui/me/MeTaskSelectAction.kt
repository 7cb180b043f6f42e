/*
 * Click handler that stores a chosen task in shared Compose state, leaving that state unchanged
 * when the task is already completed.
 */
package com.telmelio.ai.ui.me

import androidx.compose.runtime.MutableState

class MeTaskSelectAction(
    private val selectedTask: MutableState<TaskItem?>,
) : Function1<TaskItem, Unit> {

    override fun invoke(taskItem: TaskItem) {
        // Completed tasks cannot be selected
        if (!taskItem.completed) {
            selectedTask.value = taskItem
        }
    }
}
