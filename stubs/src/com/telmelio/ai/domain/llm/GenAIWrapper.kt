// Stand-in for the onnxruntime-genai Android wrapper (native JNI model runner). No model runs
// here: run() answers with the last line of the prompt that is not a cue ending in ':' (the
// user's own words), streamed word by word to the listener.
package com.telmelio.ai.domain.llm

import java.io.File

class GenAIException(message: String) : Exception(message)

class GenAIWrapper(modelPath: String) {
    interface TokenUpdateListener {
        fun onTokenUpdate(token: String)
    }

    private var listener: TokenUpdateListener? = null
    private var closed = false

    init {
        if (!File(modelPath).isDirectory) throw GenAIException("model folder not found: $modelPath")
    }

    fun setTokenUpdateListener(listener: TokenUpdateListener) {
        this.listener = listener
    }

    @Throws(GenAIException::class)
    fun run(prompt: String) {
        if (closed) throw GenAIException("closed")
        val line = prompt.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() && !it.endsWith(":") } ?: ""
        line.split(Regex("\\s+")).filter { it.isNotEmpty() }.forEachIndexed { i, word ->
            listener?.onTokenUpdate(if (i == 0) word else " $word")
        }
    }

    fun close() {
        closed = true
    }
}
