/*
 * Clears the avatar upload flag and reports that the file format is not supported.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

internal fun uploadAvatarUnsupportedFormat(model: MeViewModel, onError: (String) -> Unit) {
    model._uiState.update { it.copy(isUploadingAvatar = false) }
    onError("Unsupported file format. Use jpg, png, gif, or webp")
}
