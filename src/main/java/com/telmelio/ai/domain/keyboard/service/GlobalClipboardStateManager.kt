package com.telmelio.ai.domain.keyboard.service

/**
 * Clipboard preview state shared by every keyboard view: a clip that was inserted or dismissed
 * is not offered again until the system clipboard holds a different text.
 */
object GlobalClipboardStateManager {
    private var currentContent = ""
    private val handled = mutableSetOf<String>()

    @Synchronized
    fun shouldShowClipboard(content: String): Boolean {
        if (content.isBlank() || content in handled) return false
        handled.clear()
        currentContent = content
        return true
    }

    @Synchronized
    fun useClipboard(content: String) = markHandled(content)

    @Synchronized
    fun dismissClipboard(content: String) = markHandled(content)

    @Synchronized
    fun getCurrentClipboardContent(): String = currentContent

    private fun markHandled(content: String) {
        handled.add(content)
        if (content == currentContent) currentContent = ""
    }
}
