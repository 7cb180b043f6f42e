/*
 * Routes sync requests by connector ID down one of two paths. The ID "Gmail" runs
 * GmailSyncManager.syncGmailData in a new IO coroutine. Any other ID gets a one-time
 * OnceDataSyncWorker job in WorkManager, unless one is already running for that connector. Both
 * paths return at once and the work finishes in the background. Koin provides the class as a
 * singleton.
 */
package com.telmelio.ai.data

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.TimeUnit

@Single
class DataSyncManager(private val context: Context) : KoinComponent {

  companion object {
    private const val TAG = "DataSyncManager"
    private const val MIN_BACKOFF_MILLIS = 1000L
    private const val GMAIL = "Gmail"
  }

  /**
   * Koin resolves this on first use, so GmailSyncManager must be registered before the first Gmail
   * sync.
   */
  private val gmailSyncManager: GmailSyncManager by inject()

  /**
   * Start sync for the given connectors
   */
  fun startSync(connectorIds: List<String>) {
    Log.i(TAG, "startSync for connectors: $connectorIds")

    // Gmail syncs message by message through GmailSyncManager; every other connector's data
    // comes whole from the OnceDataSyncWorker.
    for (connectorId in connectorIds) {
      // The match is case-sensitive, so "gmail" takes the worker path.
      if (connectorId == GMAIL) {
        // Each Gmail entry starts its own coroutine, which is not bound to any lifecycle, and
        // startSync does not wait for it.
        CoroutineScope(Dispatchers.IO).launch { gmailSyncManager.syncGmailData() }
      } else {
        startOnceDataSync(connectorId)
      }
    }
  }

  /**
   * Start sync for a single connector
   */
  fun startSync(connectorId: String) {
    startSync(listOf(connectorId))
  }

  /**
   * Start the once data sync worker
   */
  private fun startOnceDataSync(connectorId: String) {
    val scope = CoroutineScope(Dispatchers.Main)
    scope.launch {
      // Check if sync is already in progress for this connector
      if (OnceDataSyncWorker.hasRunningSyncTask(context, connectorId)) {
        Log.d(TAG, "Sync already in progress for connector: $connectorId, skipping new request")
        return@launch
      }

      Log.d(TAG, "Starting sync for connector: $connectorId")
      // The connector ID is passed to the worker as input data under the key connector_id.
      val inputData = workDataOf("connector_id" to connectorId)
      val workRequest =
        OneTimeWorkRequestBuilder<OnceDataSyncWorker>()
          .setBackoffCriteria(
            BackoffPolicy.LINEAR,
            MIN_BACKOFF_MILLIS,
            TimeUnit.MILLISECONDS,
          )
          .setInputData(inputData)
          .addTag(connectorId)
          .build()
      WorkManager.getInstance(context).enqueue(workRequest)
      Log.d(TAG, "Sync work enqueued for $connectorId with ID: ${workRequest.id}")
    }
  }
}
