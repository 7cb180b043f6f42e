/*
 * Holds one immutable snapshot of screen state; every field has a default, so a bare instance
 * starts idle, not loading, error-free and with zero scores.
 */
package com.telmelio.ai.viewmodel

/**
 * As a data class it gets copy(), so new states can be built by changing single fields, and
 * categoryResults starts as seven named categories at 0 instead of an empty list.
 */
data class MyAIUiState(
    val score: Int = 0,
    val rank: Double = 0.0,
    val lastUpdated: String = "",
    val categories: List<CategoryGroup> = emptyList(),
    val categoriesInfo: Map<String, CategoryInfo> = emptyMap(),
    val categoryResults: List<CategoryResult> = listOf(
        CategoryResult("Social", 0),
        CategoryResult("Productivity", 0),
        CategoryResult("Daily Life", 0),
        CategoryResult("Web3", 0),
        CategoryResult("Finance", 0),
        CategoryResult("Shopping", 0),
        CategoryResult("AI Chat", 0)
    ),
    val profileSummary: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val status: AIStatus? = null,
    val idInfo: IdInfo? = null,
    val godNodeRunStatus: GodNodeRunStatus = GodNodeRunStatus.IDLE,
    val isCreatingPinId: Boolean = false,
    val showCreatePinIdAnimation: Boolean = false,
    val createPinIdProgress: Float = 0f,
    val showDataSyncingReminderModal: Boolean = false
)
