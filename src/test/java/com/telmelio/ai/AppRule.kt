package com.telmelio.ai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.data.ObjectBoxStore
import com.telmelio.ai.standins.AndroidKeyStoreStandIn
import com.telmelio.ai.standins.StandIns
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowLooper

/**
 * The host around a test: the server stand-ins on 127.0.0.1 and the AndroidKeyStore stand-in before
 * the Application starts, and after the test the Koin container and the ObjectBox store that its
 * onCreate opened. The servers keep one port for the whole run, since the app's singletons
 * (OkHttpUtil) keep the base URL they first read.
 */
class AppRule : ExternalResource() {
    override fun before() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        // As on a device, the manifest's androidx.startup provider starts WorkManager with the app.
        ApplicationProvider.getApplicationContext<Application>().contentResolver
            .acquireContentProviderClient("com.telmelio.ai.androidx-startup")?.close()
    }

    override fun after() {
        // What the app posted to the main thread runs within its test: Robolectric empties the queue
        // before the next one, and Compose's dispatcher would then wait for its lost post for good.
        ShadowLooper.idleMainLooper()
        stopKoin()
        runCatching { ObjectBoxStore.store.close() }
    }
}

/** Runs the main looper until [done] holds; work on other threads (HTTP calls) gets up to 10 s. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
