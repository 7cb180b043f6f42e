package com.telmelio.ai.ui.me

/** Default item key: no key for any item. */
object NullItemKey : Function1<Any, Any?> {
    /**
     * Returning null makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any) = null
}
