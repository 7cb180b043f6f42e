/*
 * Clears the avatar updating flag and reports an unreadable image through onError.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

private fun MeViewModel.reportImageReadFailure(onError: (String) -> Unit) {
    _uiState.update { it.copy(isAvatarUpdating = false) }
    onError("Failed to read image file")
}
