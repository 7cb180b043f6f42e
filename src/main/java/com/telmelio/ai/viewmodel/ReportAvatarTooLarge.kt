/*
 * Clears the avatar updating flag and reports the 5MB size limit through onError.
 */
package com.telmelio.ai.viewmodel

import kotlinx.coroutines.flow.update

private fun MeViewModel.reportAvatarTooLarge(onError: (String) -> Unit) {
    _uiState.update { it.copy(isAvatarUpdating = false) }
    onError("File size exceeds 5MB limit")
}
