/*
 * Checks that DataSyncManager.startSync enqueues WorkManager work for each connector it is given.
 * Each connector's work must be tagged with the connector name and with the OnceDataSyncWorker
 * class name. The test polls for the second connector's tag, then reads the work for both.
 */
package com.telmelio.ai.data

import com.telmelio.ai.AppRule
import com.telmelio.ai.waitUntil
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Data sync: connectors start their sync work through DataSyncManager. */
@RunWith(RobolectricTestRunner::class)
class DataSyncTest {
    private val koin get() = GlobalContext.get()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rule = AppRule()


    @Test
    fun startSyncEnqueuesOneWorkerPerConnector() {
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        app.contentResolver.acquireContentProviderClient("com.telmelio.ai.androidx-startup")!!.close()
        // Both connectors are passed in a single call.
        koin.get<DataSyncManager>().startSync(listOf("Twitter", "Discord"))
        val workManager = WorkManager.getInstance(app)
        waitUntil { workManager.getWorkInfosByTag("Discord").get().isNotEmpty() }
        for (connector in listOf("Twitter", "Discord")) {
            // single() fails if a connector got no work or more than one request, so this checks
            // for exactly one request per tag.
            val work = workManager.getWorkInfosByTag(connector).get().single()
            assertTrue(work.tags.contains(OnceDataSyncWorker::class.java.name))
        }
    }
}
