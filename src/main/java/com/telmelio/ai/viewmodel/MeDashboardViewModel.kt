/*
 * Loads the personal dashboard from a locally cached JSON string and then from the network, and
 * publishes each result through one read-only state flow. Construction runs both steps in that
 * order, so cached data can show before the request finishes. A good response is parsed, put into
 * state, written back to the cache and signalled by flipping a boolean flow. A failed one records
 * the error text and falls back to the cache.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeDashboardViewModel : ViewModel(), KoinComponent {

    private val TAG = "MeDashboardViewModel"
    /**
     * Koin resolves this lazily on first access, which happens inside the first fetch.
     */
    private val okHttpUtil: OkHttpUtil by inject()
    private val gson = Gson()

    private val _uiState = MutableStateFlow(MeDashboardUiState())
    /**
     * Each update swaps in a whole new state via copy, so fields that are not named keep their
     * previous values.
     */
    val uiState: StateFlow<MeDashboardUiState> = _uiState.asStateFlow()

    // Toggled after every successful fetch so observers can refresh
    private val _refreshTrigger = MutableStateFlow(false)
    val refreshTrigger: StateFlow<Boolean> = _refreshTrigger.asStateFlow()

    init {
        loadCachedData()
        fetchDashboardData()
    }

    fun fetchDashboardData(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            // Clears any earlier error but keeps the dashboardData already shown while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            try {
                okHttpUtil.get("/data/v2/dashboard",emptyMap())
                    .onSuccess { jsonObject ->
                        val dashboardResponse = jsonObject as JsonObject
                        try {
                            // The JsonObject is turned back into a string and parsed into
                            // DashboardApiResponse; a shape mismatch lands in the catch below.
                            val parsedData = gson.fromJson(
                                dashboardResponse.toString(),
                                DashboardApiResponse::class.java
                            )

                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                dashboardData = parsedData,
                                errorMessage = null
                            )

                            // Cache the data
                            MMKVManager.saveKV("me_dashboard_cache", dashboardResponse.toString())

                            // The value is flipped rather than set to true because StateFlow skips
                            // values equal to the current one, and repeated trues would not reach
                            // collectors.
                            _refreshTrigger.value = !_refreshTrigger.value

                            Log.d(TAG, "Dashboard data fetched successfully")
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing dashboard data: ", e)
                            // A parse failure keeps the previously shown dashboardData; only the
                            // flag and the message change.
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                errorMessage = "Failed to parse dashboard data"
                            )
                        }
                    }
                    .onFailure { error ->
                        Log.e(TAG, "Failed to fetch dashboard data: ", error)
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Network error"
                        )
                        // Shows the last stored response; the error set just above stays, since
                        // loadCachedData only replaces dashboardData.
                        loadCachedData()
                    }
            } finally {
                // Placed in finally so the callback runs on success, failure or a thrown
                // exception.
                onComplete?.invoke()
            }
        }
    }

    /**
     * A null or empty value under this key means nothing was cached, and state is left untouched.
     */
    private fun loadCachedData() {
        try {
            val cachedData = MMKVManager.getV("me_dashboard_cache")
            if (!cachedData.isNullOrEmpty()) {
                // Gson may return null here, hence the safe-call copy below.
                val parsedData = gson.fromJson(cachedData, DashboardApiResponse::class.java)
                // Fill in missing metrics
                val adjustedData = parsedData?.copy(
                    pinPoints = parsedData.pinPoints
                        ?: DashboardMetricItem("PIN Points", "0", "", "", null, null, null),
                    referralRewards = parsedData.referralRewards
                        ?: DashboardMetricItem("Referral Rewards", "0", "", "", null, null, null),
                    hipinPoints = parsedData.hipinPoints
                        ?: DashboardMetricItem("Hi PIN Points", "100", "", "", null, "(Lv.1)", "#D58BF9")
                )
                _uiState.value = _uiState.value.copy(dashboardData = adjustedData)
                Log.d(TAG, "Loaded cached dashboard data")
            }
        } catch (e: Exception) {
            // Read and parse errors are only logged, leaving state unchanged.
            Log.e(TAG, "Failed to load cached data: ", e)
        }
    }

    fun retry() {
        fetchDashboardData()
    }
}
