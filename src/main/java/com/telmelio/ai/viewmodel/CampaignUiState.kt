package com.telmelio.ai.viewmodel

/**
 * Campaign 页面 UI 状态
 */
data class CampaignUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val campaigns: List<CampaignItem> = emptyList(),
    val selectedTab: CampaignTab = CampaignTab.LATEST,
    val errorMessage: String? = null,
    val nextPageToken: String? = null,  // 分页token
    val hasReachedEnd: Boolean = false  // 是否已加载全部数据
)
