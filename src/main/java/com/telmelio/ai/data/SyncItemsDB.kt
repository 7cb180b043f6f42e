/*
 * Koin singleton that tracks items awaiting sync in an ObjectBox box. A SyncItem starts at
 * syncStatus 0 by default. getNotSyncedItems returns those items, updateTaskId stamps a batch with
 * a taskId and sets status 1, and updateSyncStatus later rewrites the status of every item that
 * carries a given taskId. Lookups and updates catch and log exceptions, while addSyncItem and
 * removeAllChunks do not.
 */
package com.telmelio.ai.data

import android.util.Log
import io.objectbox.Box
import org.koin.core.annotation.Single

@Single
class SyncItemsDB {
    private val syncItemsBox: Box<SyncItem> = ObjectBoxStore.store.boxFor(SyncItem::class.java)

    fun addSyncItem(syncItem: SyncItem) {
        syncItemsBox.put(syncItem)
    }

    fun findByItemId(itemId: String): SyncItem? {
        return try {
            // Returns only the first row when several share an itemId, and null when none does.
            syncItemsBox.query(SyncItem_.itemId.eq(itemId)).build().findFirst()
        } catch (e: Exception) {
            Log.e("SyncItemsDB", "Error finding sync item by itemId: $itemId", e)
            null
        }
    }

    fun getNotSyncedItems(): List<SyncItem> {
        return try {
            // Status 0 marks items that have no taskId assigned yet.
            syncItemsBox.query(SyncItem_.syncStatus.eq(0)).build().find()
        } catch (e: Exception) {
            Log.e("SyncItemsDB", "Error getting not synced items", e)
            emptyList()
        }
    }

    /**
     * Update sync status for all items with given taskId
     */
    fun updateSyncStatus(taskId: String, status: Int) {
        try {

            // Matches by taskId regardless of current status; an unknown taskId changes nothing.
            val items = syncItemsBox.query(SyncItem_.taskId.eq(taskId)).build().find()
            items.forEach {
                it.syncStatus = status
                // Each item is put separately, so a failure midway leaves the earlier items
                // already updated.
                syncItemsBox.put(it)
            }
        } catch (e: Exception) {
            Log.e("SyncItemsDB", "Error updating sync status for taskId: $taskId", e)
        }
    }

    /**
     * 批次更新多個 items 的 taskId
     * @param items 要更新的 items 列表
     * @param taskId 要設定的 taskID
     */
    fun updateTaskId(items: List<SyncItem>, taskId: String) {
        try {
            items.forEach { item ->
                item.taskId = taskId
                // Status 1 removes the item from later getNotSyncedItems results.
                item.syncStatus = 1
                syncItemsBox.put(item)
            }
        } catch (e: Exception) {
            Log.e("SyncItemsDB", "Error updating taskId for items", e)
        }
    }

    fun removeAllChunks() {
        syncItemsBox.removeAll()
        // Reads all rows back only to log the remaining count.
        Log.i("SyncItemsDB", "current size: ${syncItemsBox.all.size}")
    }
}
