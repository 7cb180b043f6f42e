/*
 * Maps a list position to its item's key through the given key function.
 */
package com.telmelio.ai.ui.me

class ItemKeyAt<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(position: Int): Any? {
        return key(items[position])
    }
}
