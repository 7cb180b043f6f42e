/*
 * Writes SyncItem objects to the store in a single collect call. That call carries the three
 * string fields, the syncStatus int and the ID, and returns the ID the store assigned.
 */
package com.telmelio.ai.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class SyncItemCursor extends Cursor<SyncItem> {
    private final static SyncItem_.SyncItemIdGetter ID_GETTER = SyncItem_.__ID_GETTER;

    private final static int __ID_itemId = SyncItem_.itemId.id;
    private final static int __ID_source = SyncItem_.source.id;
    private final static int __ID_taskId = SyncItem_.taskId.id;
    private final static int __ID_syncStatus = SyncItem_.syncStatus.id;

    public SyncItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SyncItem_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(SyncItem entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(SyncItem entity) {
        String itemId = entity.getItemId();
        // Null strings get property ID 0 so their slots are skipped; syncStatus is an int and is
        // always written.
        int __id2 = itemId != null ? __ID_itemId : 0;
        String source = entity.getSource();
        int __id3 = source != null ? __ID_source : 0;
        String taskId = entity.getTaskId();
        int __id4 = taskId != null ? __ID_taskId : 0;

        // One call both begins and ends the put, hence flag 3 where the other cursors pass 1 and
        // then 2; the fourth string slot is unused. An entity ID of 0 gets a new one, which setId
        // stores back.
        long __assignedId = collect313311(cursor, entity.getId(), 3, __id2,
                itemId, __id3, source, __id4, taskId, 0, null,
                __ID_syncStatus, entity.getSyncStatus(), 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<SyncItem> {
        @Override
        public Cursor<SyncItem> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SyncItemCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
