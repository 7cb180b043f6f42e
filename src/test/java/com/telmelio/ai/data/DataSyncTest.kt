package com.telmelio.ai.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Data sync (job 28): connectors start their sync work through DataSyncManager. */
@RunWith(RobolectricTestRunner::class)
class DataSyncTest {
    private val koin get() = GlobalContext.get()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        stopKoin()
        ObjectBoxStore.store.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun startSyncEnqueuesOneWorkerPerConnector() {
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        app.contentResolver.acquireContentProviderClient("com.telmelio.ai.androidx-startup")!!.close()
        koin.get<DataSyncManager>().startSync(listOf("Twitter", "Discord"))
        val workManager = WorkManager.getInstance(app)
        waitFor { workManager.getWorkInfosByTag("Discord").get().isNotEmpty() }
        for (connector in listOf("Twitter", "Discord")) {
            val work = workManager.getWorkInfosByTag(connector).get().single()
            assertTrue(work.tags.contains(OnceDataSyncWorker::class.java.name))
        }
    }
}
