/*
 * Writes Chunk objects to the store through a native cursor handle. put reads each field and sends
 * the arrays, the label list and the strings in separate collect calls. A final call writes the ID
 * and dataValue and returns the ID the store assigned. Property IDs are read from Chunk_, so both
 * classes must agree.
 */
package com.telmelio.ai.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.List;

public final class ChunkCursor extends Cursor<Chunk> {
    private final static Chunk_.ChunkIdGetter ID_GETTER = Chunk_.__ID_GETTER;

    /**
     * Property IDs are cached once here; each collect call uses them to name the slot a value
     * fills.
     */
    private final static int __ID_content = Chunk_.content.id;
    private final static int __ID_timestamp = Chunk_.timestamp.id;
    private final static int __ID_label = Chunk_.label.id;
    private final static int __ID_source = Chunk_.source.id;
    private final static int __ID_topic = Chunk_.topic.id;
    private final static int __ID_type = Chunk_.type.id;
    private final static int __ID_dataValue = Chunk_.dataValue.id;
    private final static int __ID_chunkEmbedding = Chunk_.chunkEmbedding.id;

    public ChunkCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Chunk_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Chunk entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(Chunk entity) {
        // A property ID of 0 makes the collect call skip that slot, so null fields are not
        // written. The first call passes flag 1 and the last passes 2, so any new call goes
        // between them.
        int[] topicArray = entity.getTopic();
        int __id5 = topicArray != null ? __ID_topic : 0;

        collectIntArray(cursor, 0, 1, __id5, topicArray);

        float[] chunkEmbeddingArray = entity.getChunkEmbedding();
        int __id8 = chunkEmbeddingArray != null ? __ID_chunkEmbedding : 0;

        collectFloatArray(cursor, 0, 0, __id8, chunkEmbeddingArray);

        List<String> labelArray = entity.getLabel();
        int __id4 = labelArray != null ? __ID_label : 0;

        collectStringList(cursor, 0, 0, __id4, labelArray);

        String content = entity.getContent();
        int __id1 = content != null ? __ID_content : 0;

        String timestamp = entity.getTimestamp();
        int __id2 = timestamp != null ? __ID_timestamp : 0;

        String source = entity.getSource();
        int __id3 = source != null ? __ID_source : 0;

        String type = entity.getType();
        int __id6 = type != null ? __ID_type : 0;

        collect400000(cursor, 0, 0,
                __id1, content, __id2, timestamp, __id3, source, __id6, type);

        // Only this call carries the ID. A chunkId of 0 gets a new one assigned, and it is set
        // back on the entity so a later put updates the same object.
        long __assignedId = collect004000(cursor, entity.getChunkId(), 2, __ID_dataValue, entity.getDataValue(), 0, 0, 0,
                0, 0, 0);
        entity.setChunkId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<Chunk> {
        @Override
        public Cursor<Chunk> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ChunkCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
