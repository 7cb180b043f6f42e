/*
 * Returns the content type computed from the list entry at an index.
 */
package com.telmelio.ai.ui.screens

internal class ItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
