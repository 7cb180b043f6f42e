/*
 * Keeps the campaign list screen's state in one StateFlow and fills it from the paged
 * "/campaigns/list" endpoint, fetched with OkHttpUtil on the IO dispatcher and parsed by Gson.
 * Every fetch goes through fetchCampaigns, which the isFetching flag limits to one at a time, and
 * the running coroutine is kept in fetchJob so that a refresh can cancel it and then wait on its
 * replacement. The first page is requested as soon as the ViewModel is built. Later pages use the
 * token saved in the state, and tab filtering is applied when the list is read.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.telmelio.ai.utils.OkHttpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Campaign 页面 ViewModel
 *
 * 负责管理活动数据的获取、状态管理和业务逻辑
 */
class CampaignViewModel : ViewModel(), KoinComponent {

    private val TAG = "CampaignViewModel"
    /**
     * Koin's inject is lazy, so the instance is resolved on first use inside fetchCampaigns, not
     * at construction.
     */
    private val okHttpUtil: OkHttpUtil by inject()
    private val gson = Gson()

    private val _uiState = MutableStateFlow(CampaignUiState())
    val uiState: StateFlow<CampaignUiState> = _uiState.asStateFlow()

    // 防止重复请求的标志
    private val isFetching = java.util.concurrent.atomic.AtomicBoolean(false)

    // 当前正在进行的请求
    @Volatile
    private var fetchJob: Job? = null

    /**
     * This fetch starts before any UI collects uiState, so a late collector may see the loaded
     * result directly.
     */
    init {
        // 初始化时获取活动列表
        fetchCampaigns()
    }

    /**
     * 选择标签
     */
    fun selectTab(tab: CampaignTab) {
        Log.d(TAG, "Tab selected: $tab")
        // Only the tab changes here; callers must call getFilteredCampaigns again to see the new
        // tab's list.
        _uiState.value = _uiState.value.copy(selectedTab = tab)
        // 切换Tab时不重新请求

    }

    /**
     * 刷新活动列表（清空数据后重新加载）
     */
    fun refreshCampaigns(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // 结束进行中的请求并重置防抖标志，确保刷新请求不被阻止
            fetchJob?.cancelAndJoin()
            // If the old job was cancelled before it started running, its finally block never ran,
            // so the flag could still be true and would block the fetch below.
            isFetching.set(false)
            
            // 清空数据并重置分页状态
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                campaigns = emptyList(),
                nextPageToken = null,
                hasReachedEnd = false
            )
            
            // isRefresh = true makes fetchCampaigns skip setting its loading flag, because this
            // method has already set isLoading and cleared the list.
            try {
                // 重新从接口获取
                fetchCampaigns(isRefresh = true)
                // Waiting on the new job means onComplete runs only after the page or the error
                // has been written to the state. fetchCampaigns catches its own failures, so the
                // catch below sees only exceptions raised in this coroutine.
                fetchJob?.join()
                Log.d(TAG, "Campaigns refreshed successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to refresh campaigns", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.message
                )
            } finally {
                // 无论成功失败，都调用完成回调
                onComplete?.invoke()
            }
        }
    }

    /**
     * 从后端获取活动列表
     */
    private fun fetchCampaigns(nextPageToken: String? = null, isRefresh: Boolean = false) {
        // 防止重复请求
        if (!isFetching.compareAndSet(false, true)) {
            Log.d(TAG, "Already fetching, skip duplicate request")
            return
        }
        
        fetchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Loading flags are set here only for a first page (isLoading) or a next page
                // (isLoadingMore); a refresh has already set them.
                if (!isRefresh) {
                    if (nextPageToken == null) {
                        _uiState.value = _uiState.value.copy(isLoading = true)
                    } else {
                        _uiState.value = _uiState.value.copy(isLoadingMore = true)
                    }
                }

                // For token "abc" the request path is "/campaigns/list?page_token=abc&limit=100".
                // With no token, the first 100 items are requested.
                val endpoint = if (nextPageToken != null) {
                    "/campaigns/list?page_token=$nextPageToken&limit=100"
                } else {
                    "/campaigns/list?limit=100"
                }

                // The call returns a Result, so exactly one of the onSuccess and onFailure blocks
                // below runs.
                val result = okHttpUtil.get(endpoint)

                result.onSuccess { jsonResponse ->
                    try {
                        val response = gson.fromJson(jsonResponse, CampaignApiResponse::class.java)

                        // 追加数据（如果是第一页则替换）
                        val newCampaigns = if (nextPageToken == null) {
                            // A null token means a first page, so the new items replace the list
                            // instead of being added to it.
                            emptyList<CampaignItem>() + response.campaigns
                        } else {
                            // The current list is read when the response arrives, after any reset
                            // done by a refresh.
                            _uiState.value.campaigns + response.campaigns
                        }
                        
                        // When the response carries no next token, hasReachedEnd becomes true and
                        // loadMoreCampaigns stops asking for pages.
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            campaigns = newCampaigns,
                            errorMessage = null,
                            nextPageToken = response.nextPageToken,
                            hasReachedEnd = response.nextPageToken == null  // 没有下一页token说明加载完了
                        )

                        Log.d(TAG, "Fetched ${response.campaigns.size} campaigns, total: ${newCampaigns.size}, next_page_token: ${response.nextPageToken}")
                    } catch (e: JsonSyntaxException) {
                        // Only Gson syntax errors are handled here; any other exception reaches
                        // the outer catch. The list and token are left as they were, so loading
                        // can be tried again.
                        Log.e(TAG, "Failed to parse campaign response", e)
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            errorMessage = "Failed to parse data"
                        )
                    }
                }

                result.onFailure { exception ->
                    Log.e(TAG, "Failed to fetch campaigns", exception)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorMessage = exception.message ?: "Network error"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception while fetching campaigns", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    errorMessage = e.message
                )
            } finally {
                // 无论成功失败，都释放请求锁
                isFetching.set(false)
            }
        }
    }

    /**
     * 加载更多活动
     */
    fun loadMoreCampaigns() {
        val state = _uiState.value

        // 如果已经在加载中、已经到底、或者正在请求，直接返回
        if (state.isLoadingMore || state.hasReachedEnd || isFetching.get()) {
            Log.d(
                TAG,
                "Skip loading more: isLoadingMore=${state.isLoadingMore}, hasReachedEnd=${state.hasReachedEnd}, isFetching=${isFetching.get()}"
            )
            return
        }

        // 没有下一页token时直接返回
        val nextPageToken = state.nextPageToken ?: return
        // A null token while hasReachedEnd is false, such as before the first page arrives,
        // returns without logging.
        Log.d(TAG, "Loading more campaigns with token: $nextPageToken")
        fetchCampaigns(nextPageToken)
    }

    /**
     * 获取过滤后的活动列表（根据当前选中的 Tab）
     */
    fun getFilteredCampaigns(): List<CampaignItem> {
        val currentTab = _uiState.value.selectedTab
        // Filtering uses raw status strings. For example, "active" and "coming" show under LATEST
        // and "expired" under PAST, while any other status appears in neither tab.
        return when (currentTab) {
            CampaignTab.LATEST -> {
                // 显示进行中和即将开始的活动
                _uiState.value.campaigns.filter { 
                    it.status == "active" || it.status == "coming" 
                }
            }
            CampaignTab.PAST -> {
                // 显示已过期的活动
                _uiState.value.campaigns.filter { 
                    it.status == "expired" 
                }
            }
        }
    }
}
