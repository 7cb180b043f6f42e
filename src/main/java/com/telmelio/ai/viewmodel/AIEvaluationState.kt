package com.telmelio.ai.viewmodel

/**
 * Data class to represent the UI state of the AI Evaluation screen
 */
data class AIEvaluationState(
    val isLoading: Boolean = false,
    val processingStatus: String = "Initializing...",
    val runStatus: GodNodeRunStatus = GodNodeRunStatus.IDLE,
    val score: Int = 0,
    val rank: Double = 0.0,
    val lastUpdated: String = "",
    val categoryResults: List<CategoryResult> = listOf(
        CategoryResult("Social", 0),
        CategoryResult("Productivity", 0),
        CategoryResult("Daily Life", 0),
        CategoryResult("Web3", 0),
        CategoryResult("Finance", 0),
        CategoryResult("Shopping", 0),
        CategoryResult("AI Chat", 0),
    )
)
