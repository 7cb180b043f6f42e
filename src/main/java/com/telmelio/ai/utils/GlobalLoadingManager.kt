package com.telmelio.ai.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app-wide loading indicator: its message while shown, null while hidden.
 */
object GlobalLoadingManager {
    private val _loading = MutableStateFlow<String?>(null)
    val loading: StateFlow<String?> = _loading

    fun showLoading(message: String) {
        _loading.value = message
    }

    fun hideLoading() {
        _loading.value = null
    }
}
