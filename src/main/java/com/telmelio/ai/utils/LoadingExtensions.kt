/*
 * Wraps GlobalLoadingManager so that a suspend block, or a coroutine launched through
 * launchWithLoading, shows the global loading indicator while it runs.
 */
package com.telmelio.ai.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun showGlobalLoading(message: String = "") {
    GlobalLoadingManager.showLoading(message)
}

/**
 * Global Loading 隐藏扩展
 */
fun hideGlobalLoading() {
    GlobalLoadingManager.hideLoading()
}

suspend fun <T> withGlobalLoading(
    message: String = "",
    block: suspend () -> T
): T {
    // The finally hides the indicator even when the block throws or its coroutine is cancelled.
    return try {
        showGlobalLoading(message)
        block()
    } finally {
        hideGlobalLoading()
    }
}

/**
 * CoroutineScope 扩展：启动带 Loading 的协程
 */
fun CoroutineScope.launchWithLoading(
    message: String = "",
    block: suspend CoroutineScope.() -> Unit
) {
    launch {
        withGlobalLoading(message) {
            block()
        }
    }
}
