/*
 * Runs a one-time background job that fetches a connector's data from the backend and stores it
 * locally. While the backend reports "processing" it polls every five seconds, and on "completed"
 * it replaces the stored chunks for that connector with the returned ones. The connector id comes
 * from the work input under KEY_CONNECTOR_ID, and progress is reported through log lines and short
 * toasts on the main thread. A request failure, a parse exception, an unknown status or running
 * out of attempts all end the work as failed.
 */
package com.telmelio.ai.data

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telmelio.ai.utils.OkHttpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class OnceDataSyncWorker(
    private val appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params), KoinComponent {
    private val chunksDB: ChunksDB by inject()
    /**
     * Lazy, so the HTTP helper is only obtained when the first request is made.
     */
    private val okHttpUtil by lazy { OkHttpUtil.getInstance(appContext) }

    companion object {
        private const val TAG = "OnceDataSyncWorker"
        private const val RETRY_DELAY_MS = 5000L
        /**
         * With RETRY_DELAY_MS this allows about 100 × 5 s = 500 s of "processing" responses, plus
         * request time, before the work gives up.
         */
        private const val MAX_RETRIES = 100
        const val KEY_CONNECTOR_ID = "connector_id"

        /**
         * Only finds work that was tagged with the connector id when it was enqueued. Both
         * ENQUEUED and RUNNING count as active, so a caller can avoid starting a second sync for
         * the same connector.
         */
        suspend fun hasRunningSyncTask(context: Context, connectorId: String): Boolean {
            val workManager = WorkManager.getInstance(context)
            val workInfos = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // get() blocks until the query finishes, which is why it runs on the IO
                // dispatcher.
                workManager.getWorkInfosByTag(connectorId).get()
            }
            return workInfos.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
        }
    }

    override suspend fun doWork(): Result {
        // Without a connector id the work fails at once, with no toast and no request.
        val connectorId = inputData.getString(KEY_CONNECTOR_ID) ?: return Result.failure()
        try {
            Log.d(TAG, "Starting sync work for connector: $connectorId")
            showToast("Starting $connectorId sync...")

            var retryCount = 0
            var done = false
            // Poll the backend until the data is ready or the retry limit is reached
            while (!done && retryCount < MAX_RETRIES) {
                try {
                    Log.d(TAG, "Attempting sync (attempt ${retryCount + 1})")

                    // The onSuccess and onFailure lambdas are inlined, which lets delay run inside
                    // them and makes their return statements exit doWork itself.
                    okHttpUtil.get("data/$connectorId").onSuccess { response ->
                        Log.d(TAG, "Received response: $response")
                        // A response with no "status" field throws here, and the catch below turns
                        // that into failure.
                        val status = response.get("status").asString
                        Log.d(TAG, "Sync status: $status")

                        when (status) {
                            "completed" -> {
                                val data = response.getAsJsonArray("result")
                                // If "result" is absent the list is empty, yet the removal below
                                // still clears this connector's stored chunks and the count is 0.
                                // "label" is optional, but a missing "topic" or "embedding" array
                                // throws.
                                val chunks = data?.map {
                                    val obj = it.asJsonObject
                                        Chunk(
                                            content = obj.get("content").asString,
                                            timestamp = obj.get("timestamp").asString,
                                            label = obj.getAsJsonArray("label")?.map { elem -> elem.asString }
                                                ?: emptyList(),
                                            source = obj.get("source").asString,
                                            topic = obj.getAsJsonArray("topic").let { arr ->
                                                IntArray(arr.size()) { i -> arr[i].asInt }
                                            },
                                            type = obj.get("type").asString,
                                            dataValue = obj.get("data_value").asInt,
                                            chunkEmbedding = obj.getAsJsonArray("embedding").let { arr ->
                                                FloatArray(arr.size()) { i -> arr[i].asFloat }
                                            }
                                        )
                                } ?: emptyList()
                                // All chunks are parsed before this delete. A parse error
                                // therefore leaves the old data in place, and a success replaces
                                // it rather than merging.
                                chunksDB.removeChunksBySource(connectorId)
                                chunks.forEach { chunksDB.addChunk(it) }
                                val count = data?.size() ?: 0
                                Log.d(TAG, "Sync completed successfully: $count items synced")
                                showToast("Sync completed: $count items from $connectorId")
                                done = true
                            }

                            "processing" -> {
                                showToast("$connectorId sync in progress...")
                                Log.d(TAG, "Still in backend progress, waiting ${RETRY_DELAY_MS}ms before next check")
                                // Every "processing" reply uses up one attempt, counted after the
                                // wait.
                                delay(RETRY_DELAY_MS)
                                retryCount++
                            }

                            else -> {
                                Log.e(TAG, "Unknown status: $status")
                                showToast("Unknown sync status: $status")
                                done = true
                                return Result.failure()
                            }
                        }
                    }.onFailure { error ->
                        Log.e(TAG, "Sync error", error)
                        showToast("Sync error: ${error.message}")
                        done = true
                        return Result.failure()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception during sync", e)
                    showToast("Sync error: ${e.message}")
                    done = true
                    return Result.failure()
                }
            }

            // done is still false only when the loop ran out of attempts.
            if (!done) {
                Log.e(TAG, "Sync failed after $MAX_RETRIES retries")
                showToast("Sync failed after $MAX_RETRIES retries")
                return Result.failure()
            }

            return Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Fatal error in sync worker", e)
            return Result.failure()
        }
    }

    private suspend fun showToast(message: String) {
        Log.d(TAG, "Showing toast: $message")
        // Toasts must be created on the main thread, while doWork runs on a background dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
        }
    }
}
