/*
 * Fetches a weekly task list from the server into a single UI state flow, and lets one task be
 * checked and claimed. loadTaskList sets a loading flag, sends a GET, and passes a successful JSON
 * body to parseTaskListResponse, which builds the task items and summary and clears the flag. Any
 * failure along that path writes an error message instead. checkAndClaimTask posts the task id
 * and, only if a list is already loaded, patches that task and recounts completed tasks. Every
 * update replaces the whole state through copy.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.ui.me.TaskItem
import com.telmelio.ai.ui.me.TaskListResponse
import com.telmelio.ai.ui.me.TaskListUiState
import com.telmelio.ai.utils.OkHttpUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeTaskListViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    /**
     * Resolved lazily from Koin on first access, which happens inside the coroutines' try blocks.
     */
    private val okHttpUtil: OkHttpUtil by inject()
    private val gson = Gson()

    /**
     * Only this class writes the state; callers observe it through the read-only uiState.
     */
    private val _uiState = MutableStateFlow(TaskListUiState())
    val uiState = _uiState.asStateFlow()

    companion object {
        private const val TAG = "MeTaskListViewModel"
    }

    fun loadTaskList() {
        viewModelScope.launch {
            // Clears any earlier error but keeps the previously loaded list, which stays visible
            // until a successful parse replaces it.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                // Failures reported through Result go to onFailure; exceptions thrown outside the
                // Result go to the catch below.
                val result = okHttpUtil.get("/tasks/list")

                result.fold(
                    onSuccess = { response ->
                        parseTaskListResponse(response)
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to fetch task list: ${error.message}")
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            error = "Failed to load task list: ${error.message}"
                        )
                    }
                )

            } catch (e: Exception) {
                Log.e(TAG, "Error loading task list", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "An unexpected error occurred: ${e.message}"
                )
            }
        }
    }

    /**
     * Check task completion and claim reward if completed
     * @param taskId Task ID
     * @param onComplete Callback with completion status
     */
    fun checkAndClaimTask(taskId: Int, onComplete: (Boolean) -> Unit = {}) {
        // Unlike loading, claiming sets no loading flag and leaves the state untouched on failure.
        viewModelScope.launch {
            try {
                val requestBody = JsonObject().apply {
                    addProperty("task_id", taskId)
                }

                val result = okHttpUtil.post("/tasks/check_and_claim", requestBody.toString())

                result.fold(
                    onSuccess = { response ->
                        Log.d(TAG, "Task check and claim response: $response")

                        val responseTaskId = response.get("task_id").asInt
                        val completed = response.get("completed").asBoolean

                        // Update local state with the returned completion status
                        val currentState = _uiState.value
                        val taskListResponse = currentState.taskListResponse

                        if (taskListResponse != null) {
                            // Update the specific task's completion status
                            val updatedTasks = taskListResponse.tasks.map { task ->
                                if (task.id == responseTaskId) {
                                    // Only the task whose id matches the server's task_id changes;
                                    // if no id matches, the list is unchanged.
                                    task.copy(completed = completed)
                                } else {
                                    task
                                }
                            }

                            // Update completed task count
                            val completedTaskCount = updatedTasks.count { it.completed }

                            // completedTask is recounted from the task flags rather than read from
                            // the server. For example, flags [true, false, false] with the second
                            // task now completed give 2.
                            val updatedTaskList = taskListResponse.copy(
                                tasks = updatedTasks,
                                completedTask = completedTaskCount
                            )

                            // When no list has been loaded yet, the state is left alone, but
                            // onComplete still receives the server's completed value.
                            _uiState.value = currentState.copy(taskListResponse = updatedTaskList)
                        }
                        onComplete(completed)
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to check and claim task: ${error.message}")
                        onComplete(false)
                    }
                )

            } catch (e: Exception) {
                Log.e(TAG, "Error checking and claiming task", e)
                // This also covers a response missing task_id or completed, since reading a
                // missing member gives null and then throws.
                onComplete(false)
            }
        }
    }

    private fun parseTaskListResponse(response: com.google.gson.JsonObject) {
        try {
            val tasksArray = response.getAsJsonArray("tasks")
            // A missing tasks member yields an empty list; a tasks value that is not an array
            // throws and is caught below.
            val tasks = tasksArray?.map { taskElement ->
                val taskObj = taskElement.asJsonObject
                TaskItem(
                    id = taskObj.get("id").asInt,
                    taskType = taskObj.get("task_type").asString,
                    logo = taskObj.get("logo").asString,
                    title = taskObj.get("title").asString,
                    description = taskObj.get("description").asString,
                    points = taskObj.get("points").asInt,
                    linkUrl = taskObj.get("link_url")?.let {
                        // Only link_url tolerates being absent or JSON null. Any other missing or
                        // null field throws, and the whole parse fails.
                        if (it.isJsonNull) null else it.asString
                    },
                    completed = taskObj.get("completed").asBoolean
                )
            } ?: emptyList()

            // totalTask and completedTask are taken from the server as sent, not derived from the
            // parsed tasks.
            val taskListResponse = TaskListResponse(
                userId = response.get("user_id").asLong,
                weekNumber = response.get("week_number").asString,
                weekPeriod = response.get("week_period").asString,
                totalTask = response.get("total_task").asInt,
                completedTask = response.get("completed_task").asInt,
                tasks = tasks
            )

            // Sets the new list, clears the loading flag and clears any error in one state update.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                taskListResponse = taskListResponse,
                error = null
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error parsing task list response", e)
            // The previously loaded list is kept; only the loading flag and error change.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = "Error parsing task data: ${e.message}"
            )
        }
    }
}
