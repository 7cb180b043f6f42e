/*
 * Loads the user profile into the UI state. A first load shows the cached JSON at once and then
 * replaces it with the server response, which is saved back to the cache. A refresh uses its own
 * spinner flag and shows no error message when the request fails.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import com.telmelio.ai.utils.MMKVManager
import kotlinx.coroutines.flow.update

private suspend fun MeViewModel.loadProfileData(isRefresh: Boolean) {
    if (isRefresh) {
        _uiState.update { it.copy(isProfileRefreshing = true) }
    } else {
        _uiState.update { it.copy(isProfileLoading = true) }
    }
    try {
        // Only a first load shows the cached profile, while a refresh waits for the server.
        if (!isRefresh) {
            MMKVManager.getV("cache_profile_info")?.let { cachedJson ->
                updateProfileUiStateFromJson(cachedJson)
            }
        }
        val result = okHttpUtil.get(endpoint = "/user/profile")
        if (result.isSuccess) {
            val responseJson = result.getOrNull()
            val jsonString = responseJson.toString()
            MMKVManager.saveKV("cache_profile_info", jsonString)
            updateProfileUiStateFromJson(jsonString)
            _uiState.update { it.copy(isProfileLoading = false, isProfileRefreshing = false, errorMessage = null) }
        }
        result.exceptionOrNull()?.let { exception ->
            Log.e("MeViewModel", "Failed to fetch profile info: ${exception.message}")
            _uiState.update {
                it.copy(
                    isProfileLoading = false,
                    isProfileRefreshing = false,
                    errorMessage = if (!isRefresh) "Failed to load profile data: ${exception.message}" else null
                )
            }
        }
    } catch (e: Exception) {
        // Exceptions thrown outside the returned Result land here and are reported even during a
        // refresh.
        Log.e("MeViewModel", "Error loading profile data", e)
        _uiState.update {
            it.copy(
                isProfileLoading = false,
                isProfileRefreshing = false,
                errorMessage = "An unexpected error occurred: ${e.message}"
            )
        }
    }
}
