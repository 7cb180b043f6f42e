// Stand-in for MNN's LLM chat session (native). load() needs the model's config file to exist, as
// the native loader does; generate() is an echo model: it streams the prompt's words back, then
// null to mark the end. A listener that returns true stops the stream.
package com.telmelio.ai

import java.io.File

class ChatSession(val modelId: String, private val configPath: String) {
    fun interface GenerateProgressListener {
        fun onProgress(progress: String?): Boolean
    }

    private var loaded = false

    fun load() {
        check(File(configPath).isFile) { "model config not found: $configPath" }
        loaded = true
    }

    fun generate(input: String, listener: GenerateProgressListener) {
        check(loaded) { "model not loaded" }
        for ((i, word) in input.trim().split(Regex("\\s+")).withIndex()) {
            if (listener.onProgress(if (i == 0) word else " $word")) return
        }
        listener.onProgress(null)
    }

    fun reset() {}

    fun release() {
        loaded = false
    }
}
