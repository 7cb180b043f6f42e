/*
 * Clears the loading flag and stores an evaluation failure message built from the error.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

private fun MyAIViewModel.showAiEvaluationError(error: Throwable) {
    _uiState.update {
        it.copy(
            isLoading = false,
            errorMessage = "Failed to run AI evaluation: ${error.message}"
        )
    }
}
