/*
 * Loads a group's connector details from the backend, parses the JSON into AccountDetailUiState,
 * and lets the screen delete a connector. Every change goes through one MutableStateFlow, exposed
 * read-only as uiState, by copying the current state inside update. loadAccountDetail sends a GET
 * and hands the response to parseAccountDetailResponse, which publishes the parsed data.
 * deleteConnector sends a POST and, on success, calls loadAccountDetail again, so the list on
 * screen is refreshed from the server rather than edited locally.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.safeGetJsonArray
import com.telmelio.ai.utils.safeGetString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AccountDetailViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    /**
     * Resolved through Koin on first access, not when the view model is built.
     */
    private val okHttpUtil: OkHttpUtil by inject()
    private val gson = Gson()

    /**
     * Callers only see uiState; updating through update swaps in a copied state atomically, so
     * concurrent coroutines do not lose each other's field changes.
     */
    private val _uiState = MutableStateFlow(AccountDetailUiState())
    val uiState: StateFlow<AccountDetailUiState> = _uiState.asStateFlow()

    companion object {
        private const val TAG = "AccountDetailViewModel"
    }

    /**
     * isLoading stays true until the parse step or one of the failure branches clears it; no other
     * path resets it.
     */
    fun loadAccountDetail(groupName: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            
            try {
                // Build query parameters
                val params = mapOf("group_name" to groupName)

                // The call returns a Result, so HTTP failures arrive in onFailure, while
                // exceptions thrown outside the Result are caught below.
                val result = okHttpUtil.get("data/connector/detail", params)

                result.onSuccess { response ->
                    parseAccountDetailResponse(response.toString())
                }.onFailure { error ->
                    Log.e(TAG, "Failed to fetch account detail: ${error.message}")
                    // Only the flags and error change here, so the previously loaded authUrl,
                    // codeVerifier and connector list remain visible.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isDeletingConnector = false,
                            error = "Failed to load account detail: ${error.message}"
                        )
                    }
                }
            } catch (e: Exception) {
                // Also clears isDeletingConnector, because deleteConnector reaches this method on
                // success.
                Log.e(TAG, "Error loading account detail", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isDeletingConnector = false,
                        error = "An unexpected error occurred: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Replaces authUrl, codeVerifier and the whole connector list in one update, so the screen
     * never shows a partly parsed response.
     */
    private fun parseAccountDetailResponse(responseString: String) {
        try {
            val jsonObject = gson.fromJson(responseString, JsonObject::class.java)
            
            val authUrl = jsonObject.safeGetString("auth_url")
            val codeVerifier = jsonObject.safeGetString("code_verifier")
            
            // Parse connector info list
            val connectorInfoList = mutableListOf<ConnectorInfo>()
            // When the key is absent, connectorArray is null and an empty list is published, which
            // clears any earlier connectors.
            val connectorArray = jsonObject.safeGetJsonArray("connector_info_list")
            // An element that is not a JSON object throws, sending the whole parse to the catch
            // branch with the earlier state kept.
            connectorArray?.forEach { element ->
                val connectorObj = element.asJsonObject
                val connector = ConnectorInfo(
                    id = connectorObj.safeGetString("id"),
                    logo = connectorObj.safeGetString("logo"),
                    name = connectorObj.safeGetString("name"),
                    status = connectorObj.get("status")?.asInt ?: 0,
                    account = connectorObj.safeGetString("account"),
                    lastSynced = connectorObj.safeGetString("last_synced")
                )
                connectorInfoList.add(connector)
            }
            
            // On success both busy flags drop and any earlier error is cleared.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isDeletingConnector = false,
                    error = null,
                    authUrl = authUrl,
                    codeVerifier = codeVerifier,
                    connectorInfoList = connectorInfoList
                )
            }
            
        } catch (e: Exception) {
            // Keeps the previously shown data and reports the parse error instead.
            Log.e(TAG, "Error parsing account detail response", e)
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isDeletingConnector = false,
                    error = "Error parsing response: ${e.message}"
                )
            }
        }
    }

    /**
     * Leaves the loading flags and loaded data untouched.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Starts a fresh load with the same flag handling as the first load.
     */
    fun refreshData(groupName: String) {
        loadAccountDetail(groupName)
    }

    /**
     * Example: a successful delete sets isDeletingConnector true, then loadAccountDetail sets
     * isLoading true, and the parse step later sets both false.
     */
    fun deleteConnector(connectorId: String, groupName: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isDeletingConnector = true) }

            try {
                // The connector id goes into the path, and the request body is an empty map.
                val result = okHttpUtil.post("data/connector/$connectorId/delete", emptyMap<String, Any>())

                result.onSuccess { response ->
                    Log.d(TAG, "Connector deleted successfully")
                    // Refresh the data after successful deletion
                    loadAccountDetail(groupName)
                }.onFailure { error ->
                    Log.e(TAG, "Failed to delete connector: ${error.message}")
                    // isLoading is not touched here, because this path never started a load.
                    _uiState.update {
                        it.copy(
                            isDeletingConnector = false,
                            error = "Failed to delete connector: ${error.message}"
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting connector", e)
                _uiState.update {
                    it.copy(
                        isDeletingConnector = false,
                        error = "An unexpected error occurred: ${e.message}"
                    )
                }
            }
        }
    }
}
