/*
 * Returns the key computed from the list entry at an index.
 */
package com.telmelio.ai.ui.screens

internal class ItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
