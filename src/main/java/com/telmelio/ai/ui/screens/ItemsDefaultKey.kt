/*
 * Key function that ignores its argument and always returns null.
 */
package com.telmelio.ai.ui.screens

internal object ItemsDefaultKey : (Any?) -> Nothing?  {
    override fun invoke(idx: Any?): Nothing? = null
}
