/*
 * Mirrors Gmail messages into local storage through a backend: it gathers every message ID page by
 * page, records unseen IDs as sync items, then sends pending items to the server in batches and
 * polls each resulting task until it ends. syncGmailData is the entry point and runs these steps
 * in order. A completed task becomes Chunk records and a status update keyed by its task ID, while
 * a failed or timed-out task resets that status. Network and database work runs on Dispatchers.IO,
 * and toasts are shown on the main dispatcher. Batches are handled one at a time because
 * monitoring a task suspends until that task ends.
 */
package com.telmelio.ai.data

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.telmelio.ai.utils.OkHttpUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Its dependencies are resolved lazily through Koin, and the context is used only to show toasts.
 */
class GmailSyncManager(private val context: Context) : KoinComponent {
    private val syncItemsDB: SyncItemsDB by inject()
    private val chunksDB: ChunksDB by inject()
    private val okHttpUtil: OkHttpUtil by inject()

    companion object {
        private const val TAG = "GmailSyncManager"
        // Sent as page_size on every ID page request.
        private const val PAGE_SIZE = 500
        // Sets how many message IDs go into one content request and so into one server task.
        private const val BATCH_SIZE = 50
        // With a five-second wait after each unfinished or failed check, one task is polled for
        // about 500 seconds of waiting at most.
        private const val MAX_STATUS_CHECKS = 100
    }

    /**
     * Errors thrown by any step end the whole run with a failure toast, but fetchAllMessageIds
     * catches its own errors, so the later steps still run on whatever IDs it gathered.
     */
    suspend fun syncGmailData() = withContext(Dispatchers.IO) {
        try {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Starting Gmail sync...", Toast.LENGTH_SHORT).show()
            }

            // 1. 获取所有消息ID
            val messageIds = fetchAllMessageIds()
            Log.d(TAG, "Fetched ${messageIds.size} message IDs")

            // 2. 创建同步项目
            messageIds.forEach { messageId ->
                Log.d(TAG, "syncItemsDB.findByItemId(messageId) : ${syncItemsDB.findByItemId(messageId)}")
                // Only IDs with no existing record are added, so running the sync again leaves the
                // status of known items untouched.
                if (syncItemsDB.findByItemId(messageId) == null) {
                    Log.d(TAG, "Adding sync item for message ID: $messageId")
                    syncItemsDB.addSyncItem(
                        SyncItem(
                            itemId = messageId,
                            source = "Gmail",
                            syncStatus = 0,
                        ),
                    )
                }
            }

            // 3. 处理未同步的项目
            processPendingSyncItems()
        } catch (e: Exception) {
            Log.e(TAG, "Error during Gmail sync", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Gmail sync failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun fetchAllMessageIds(): List<String> =
        withContext(Dispatchers.IO) {
            val messageIds = mutableListOf<String>()
            var pageToken: String? = null

            try {
                do {
                    val params =
                        buildMap<String, String> {
                            put("page_size", PAGE_SIZE.toString())
                            // The first request carries no token, and each later request sends the
                            // token from the page before.
                            pageToken?.let { put("page_token", it) }
                        }

                    val response = okHttpUtil.get("/data/google/gmail/messages", params)

                    if (response.isSuccess) {
                        val responseData = response.getOrThrow()
                        // If the array is missing, the null assertion throws, the outer catch
                        // stops paging, and the IDs gathered so far are still returned.
                        val messages = responseData.getAsJsonArray("messages")!!
                        messages.forEach { message ->
                            messageIds.add(message.asJsonObject.get("id").asString)
                        }
                        val nextPageToken = responseData.get("next_page_token")
                        // An absent or JSON-null token ends the loop after this page.
                        pageToken =
                            if (nextPageToken != null && !nextPageToken.isJsonNull) nextPageToken.asString else null
                    }
                    response.onFailure { exception ->
                        Log.e(TAG, "Error fetching message IDs: ${exception.message}")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                "Failed to fetch emails: ${exception.message}",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                        // Clearing the token stops the loop instead of requesting the same page
                        // again.
                        pageToken = null
                    }
                } while (pageToken != null)
            } catch (e: Exception) {
                Log.e(TAG, "Error in fetchAllMessageIds", e)
            }

            messageIds
        }

    private suspend fun processPendingSyncItems() =
        withContext(Dispatchers.IO) {
            val pendingItems = syncItemsDB.getNotSyncedItems()
            Log.d(TAG, "Pending items: ${pendingItems.size}")

            // When nothing is pending, it shows a completion toast and returns without sending any
            // request.
            if (pendingItems.isEmpty()) {
                Log.i(TAG, "No pending items to sync")
                return@withContext CoroutineScope(Dispatchers.Main).launch {
                    Toast.makeText(
                        context,
                        "Syncing completed",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }

            // For example, 120 pending items become batches of 50, 50 and 20, so three requests
            // are sent one after another.
            pendingItems.chunked(BATCH_SIZE).forEach { batch ->
                val messageIds = batch.map { it.itemId }
                val taskId = requestContentSync(messageIds)

                // When no task ID comes back, the batch is left unchanged and is not monitored.
                if (taskId != null) {
                    // The task ID is stored before monitoring so that the later status updates,
                    // which are keyed only by taskId, reach exactly these items.
                    syncItemsDB.updateTaskId(batch, taskId)
                    monitorSyncStatus(taskId)
                }
            }
        }

    private suspend fun requestContentSync(messageIds: List<String>): String? =
        withContext(Dispatchers.IO) {
            try {
                val body =
                    JsonObject().apply {
                        add(
                            "ids",
                            JsonArray().apply {
                                messageIds.forEach { add(it) }
                            },
                        )
                    }
                val response =
                    okHttpUtil.post(
                        "/data/google/gmail/content",
                        body,
                    )

                if (response.isSuccess) {
                    val responseData = response.getOrThrow()
                    // If task_id is absent, get returns null and asString throws, so the catch
                    // below returns null.
                    responseData.get("task_id").asString
                } else {
                    response.onFailure { exception ->
                        Log.e(TAG, "Error requesting content sync: ${exception.message}")
                    }
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in requestContentSync", e)
                null
            }
        }

    private suspend fun monitorSyncStatus(taskId: String) =
        withContext(Dispatchers.IO) {
            var isCompleted = false
            var checks = 0

            // Polls until the server reports "completed" or "failed". Any other status, a failed
            // request or a thrown error waits five seconds and asks again, up to
            // MAX_STATUS_CHECKS times; a task that never finishes counts as failed.
            while (!isCompleted && checks++ < MAX_STATUS_CHECKS) {
                try {
                    val response =
                        okHttpUtil.get(
                            "/data/$taskId/status",
                            emptyMap(),
                        )
                    // A successful response whose status is neither value below waits and polls
                    // again.
                    if (response.isSuccess) {
                        val responseData = response.getOrThrow()
                        when (responseData.get("status").asString) {
                            "completed" -> {
                                handleCompletedSync(responseData, taskId)
                                isCompleted = true
                            }
                            "failed" -> {
                                handleFailedSync(taskId)
                                isCompleted = true
                            }
                            else -> {
                                delay(5000) // 等待5秒后再次检查
                            }
                        }
                    }
                    // A failed request waits the same five seconds, so network errors also use up
                    // checks.
                    response.onFailure { exception ->
                        Log.e(TAG, "Error monitoring sync status: ${exception.message}")
                        delay(5000)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error in monitorSyncStatus", e)
                    delay(5000)
                }
            }
            // Running out of checks without a final status is handled the same way as a reported
            // failure.
            if (!isCompleted) handleFailedSync(taskId)
        }

    private fun handleCompletedSync(response: JsonObject, taskId: String) {
        // Every result must carry all the fields read below. Any missing field throws, and the
        // exception reaches the catch in monitorSyncStatus, which waits and polls the task again.
        val results = response.getAsJsonArray("result")!!

        // 保存每个消息的详细信息
        val chunks = results.map { element ->
            val message = element.asJsonObject
            Chunk(
                content = message.get("content").asString,
                timestamp = message.get("timestamp").asString,
                label = message.getAsJsonArray("label").map { it.asString }.toMutableList(),
                source = message.get("source").asString,
                topic = message.getAsJsonArray("topic").map { it.asInt }.toIntArray(),
                type = message.get("type").asString,
                dataValue = message.get("data_value").asInt,
                chunkEmbedding = message.getAsJsonArray("embedding").map { it.asFloat }.toFloatArray(),
            )
        }
        // All chunks are added before the status update, so the items are marked only after their
        // content is stored.
        chunks.forEach { chunksDB.addChunk(it) }

        // 更新同步状态
        syncItemsDB.updateSyncStatus(taskId, 2)

        // This runs on an IO thread, so the toast is posted through a new main-dispatcher scope.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(
                context,
                "Gmail(${results.size()} items) sync completed successfully",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * Status 0 is the same value new items are created with.
     */
    private fun handleFailedSync(taskId: String) {
        // 重置同步状态
        syncItemsDB.updateSyncStatus(taskId, 0)

        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(
                context,
                "Gmail sync failed, will retry later",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
