/*
 * Removes a lifecycle event observer from its owner when the Compose DisposableEffect returning
 * this result is disposed, so it stops receiving events.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: androidx.lifecycle.LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
