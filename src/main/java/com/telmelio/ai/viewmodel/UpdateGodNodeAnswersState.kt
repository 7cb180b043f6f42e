/*
 * Writes an evaluation result into the UI state, with score as pinCreditScore and rank as
 * communityRank, and ends loading.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

private fun MyAIViewModel.updateGodNodeAnswersState(
    score: Int,
    rank: Double,
    lastUpdated: String,
    categoryResults: List<CategoryResult>
) {
    _uiState.update {
        it.copy(
            pinCreditScore = score,
            communityRank = rank,
            lastUpdated = lastUpdated,
            categoryResults = categoryResults,
            isLoading = false
        )
    }
}
