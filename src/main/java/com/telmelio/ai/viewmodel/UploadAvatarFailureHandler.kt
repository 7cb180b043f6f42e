/*
 * Clears the avatar upload flag in MeViewModel state, then passes the exception message to
 * onError.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

internal fun uploadAvatarFailureHandler(model: MeViewModel, onError: (String) -> Unit, e: Exception) {
    model._uiState.update { it.copy(isUploadingAvatar = false) }
    onError("An error occurred: ${e.message}")
}
