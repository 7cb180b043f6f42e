/*
 * ObjectBox entity for one item's sync state; id 0 makes ObjectBox assign an id on first put.
 */
package com.telmelio.ai.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class SyncItem(
    @Id var id: Long = 0,
    var itemId: String = "",
    var source: String = "",
    var taskId: String = "",
    var syncStatus: Int = 0 // 0: waiting for taskId, 1: taskId assigned
)
