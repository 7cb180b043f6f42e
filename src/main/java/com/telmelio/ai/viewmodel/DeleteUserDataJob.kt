/*
 * Sends the data deletion request and shows the outcome in the UI state. Success sets the deleted
 * flag and shows a confirmation toast. Failure clears the loading and deleted flags and shows the
 * error message. The Result is handed back unchanged.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import android.widget.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.update

/**
 * POST /connector/delete - Delete user data
 * No parameters required
 */
private suspend fun MeViewModel.deleteUserDataJob(): Result<JsonObject> {
    val result = okHttpUtil.post(endpoint = "/connector/delete", body = emptyMap<String, Any>())
    if (result.isSuccess) {
        Log.d("MeViewModel", "Data deletion successful: ${result.getOrNull()}")
        _uiState.update {
            it.copy(
                isDataDeletionLoading = false,
                isDataDeleted = true
            )
        }
        Toast.makeText(application, "Your data has been successfully deleted", Toast.LENGTH_SHORT)
            .show()
    }
    // Only one branch runs, because a Result is either a success or a failure.
    result.exceptionOrNull()?.let { exception ->
        Log.e("MeViewModel", "Failed to delete data: ${exception.message}")
        _uiState.update { it.copy(isDataDeletionLoading = false, isDataDeleted = false) }
        Toast.makeText(application, "Failed to delete data: ${exception.message}", Toast.LENGTH_SHORT).show()
    }
    return result
}
