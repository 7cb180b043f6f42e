/*
 * Renders the task at the given index as a TaskCard wired to the shared selection state.
 */
package com.telmelio.ai.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.TaskItemContent(
    items: List<TaskItem>,
    index: Int,
    selectedTask: MutableState<TaskItem?>,
) {
    val item = items[index]
    // Created once for this composition slot, so later selectedTask arguments are not picked up.
    val onSelect = remember { MeTaskSelectAction(selectedTask) }
    TaskCard(
        task = item,
        onSelect = onSelect,
    )
}
