/*
 * Writes a debug log line naming a downloaded model and its path.
 */
package com.telmelio.ai.viewmodel

import android.util.Log

private fun logModelDownloaded(modelId: String, path: String) {
    Log.d("MyAIViewModel", "Model downloaded: $modelId at path: $path")
}
