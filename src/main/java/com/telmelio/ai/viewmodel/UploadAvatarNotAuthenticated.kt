/*
 * Clears the avatar upload flag, then reports a fixed not-authenticated error through onError.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

internal fun uploadAvatarNotAuthenticated(model: MeViewModel, onError: (String) -> Unit) {
    model._uiState.update { it.copy(isUploadingAvatar = false) }
    onError("Not authenticated")
}
