/*
 * Clears the loading flag and stores an unexpected-error message built from the exception.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

private fun MyAIViewModel.showUnexpectedError(e: Exception) {
    _uiState.update {
        it.copy(
            isLoading = false,
            errorMessage = "An unexpected error occurred: ${e.message}"
        )
    }
}
