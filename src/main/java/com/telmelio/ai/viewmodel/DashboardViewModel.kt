/*
 * Loads dashboard data for a screen and keeps a loading flag in a StateFlow and the latest
 * dashboard JsonObject in LiveData. refreshData requests "/data/dashboard" through the injected
 * OkHttpUtil, parses the body with Gson, publishes it, caches the raw text in MMKV under
 * "dashboard_cache" and toggles refreshTrigger. If the request fails, it parses and publishes the
 * cached text instead. The loading flag is set before the request and cleared in a finally block.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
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

class DashboardViewModel : ViewModel(), KoinComponent {
    private val TAG = "DashboardViewModel"
    /**
     * Koin's inject() is lazy, so the client is resolved on first use inside refreshData.
     */
    private val okHttpUtil: OkHttpUtil by inject()

    private val _uiState = MutableStateFlow(MiningUiState())
    val uiState: StateFlow<MiningUiState> = _uiState.asStateFlow()

    // 数据状态 - 使用LiveData直接持有JsonObject
    private val _dashboardData = MutableLiveData<JsonObject>()
    val dashboardData: LiveData<JsonObject> = _dashboardData

    // 设置数据方法
    fun setDashboardData(data: JsonObject) {
        // Uses value rather than postValue, so callers must be on the main thread; refreshData
        // calls it from viewModelScope, which runs on the main dispatcher by default.
        _dashboardData.value = data
    }

    // 手动刷新数据
    private val _refreshTrigger = MutableLiveData<Boolean>(false)
    /**
     * Its value carries no meaning; each successful refresh flips it (false to true to false), so
     * observers see a change every time.
     */
    val refreshTrigger: LiveData<Boolean> = _refreshTrigger

    fun refreshData(onComplete: () -> Unit) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            try {
                okHttpUtil.get("/data/dashboard", emptyMap()).apply {
                    onSuccess {
                        try {
                            // 直接从API获取并更新数据
                            val dashboardDataJson = Gson().fromJson(it, JsonObject::class.java)

                            // 更新数据状态
                            setDashboardData(dashboardDataJson)

                            // 缓存数据
                            MMKVManager.saveKV("dashboard_cache", it.toString())

                            // 触发刷新完成通知
                            _refreshTrigger.postValue(!(_refreshTrigger.value == true))
                        } catch (e: Exception) {
                            // A parse failure publishes nothing and leaves the trigger unchanged,
                            // but the finally block still runs.
                            Log.e(TAG, "Error parsing response: ", e)
                        }
                    }

                    onFailure {
                        Log.e(TAG, "Failed to refresh data: ", it)

                        // 如果网络请求失败，尝试从缓存获取
                        val cachedData = MMKVManager.getV("dashboard_cache")
                        // A missing or empty cache is skipped, so the previously shown data stays
                        // in place.
                        if (!cachedData.isNullOrEmpty()) {
                            try {
                                val dashboardDataJson = Gson().fromJson(
                                    cachedData,
                                    JsonObject::class.java
                                )
                                setDashboardData(dashboardDataJson)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to parse cached data: ", e)
                            }
                        }
                    }
                }
            } finally {
                // 通知刷新完成
                onComplete()
                // onComplete runs before the loading flag is cleared.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }
}
