// Stand-in for MNN's LLM chat service (native libMNN/libllm, Android arm64 only): hands out
// ChatSession stand-ins; no model runs here.
package com.telmelio.ai

class ChatService private constructor() {
    fun createSession(modelId: String, configPath: String, useTmpPath: Boolean, sessionId: String?): ChatSession =
        ChatSession(modelId, configPath)

    companion object {
        private val instance = ChatService()

        @JvmStatic
        fun provide(): ChatService = instance
    }
}
