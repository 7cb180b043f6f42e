/*
 * Describes the Chunk entity to the store as static constants: its names, its numeric entity and
 * property IDs, the ID property, the cursor factory and the ID getter. The interface methods
 * return these constants, and ChunkCursor reads its property IDs from them.
 */
package com.telmelio.ai.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.List;

public final class Chunk_ implements EntityInfo<Chunk> {

    public final static String __DB_NAME = "Chunk";
    public final static int __ENTITY_ID = 1;
    public final static String __ENTITY_NAME = "Chunk";
    public final static Class<Chunk> __ENTITY_CLASS = Chunk.class;
    public final static CursorFactory<Chunk> __CURSOR_FACTORY = new ChunkCursor.Factory();
    final static ChunkIdGetter __ID_GETTER = new ChunkIdGetter();
    /**
     * Static fields initialise in the order written. __INSTANCE must be assigned before the
     * properties below, which pass it to their constructors and would otherwise get null.
     */
    public final static Chunk_ __INSTANCE = new Chunk_();
    public final static Property<Chunk> chunkId = new Property<>(__INSTANCE, 0, 1, long.class, "chunkId", true, "chunkId");

    /**
     * The second argument is the position in __ALL_PROPERTIES and the third is the property ID
     * stored in the model. They can differ: chunkEmbedding sits at position 8 with ID 10.
     */
    public final static Property<Chunk> content = new Property<>(__INSTANCE, 1, 2, String.class, "content");
    public final static Property<Chunk> timestamp = new Property<>(__INSTANCE, 2, 3, String.class, "timestamp");
    public final static Property<Chunk> label = new Property<>(__INSTANCE, 3, 4, List.class, "label");
    public final static Property<Chunk> source = new Property<>(__INSTANCE, 4, 5, String.class, "source");
    public final static Property<Chunk> topic = new Property<>(__INSTANCE, 5, 6, int[].class, "topic");
    public final static Property<Chunk> type = new Property<>(__INSTANCE, 6, 7, String.class, "type");
    public final static Property<Chunk> dataValue = new Property<>(__INSTANCE, 7, 8, int.class, "dataValue");
    public final static Property<Chunk> chunkEmbedding = new Property<>(__INSTANCE, 8, 10, float[].class, "chunkEmbedding");
    /**
     * The order must match each property's position argument, starting with chunkId at 0.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Chunk>[] __ALL_PROPERTIES = new Property[]{
        chunkId,
        content,
        timestamp,
        label,
        source,
        topic,
        type,
        dataValue,
        chunkEmbedding
    };
    public final static Property<Chunk> __ID_PROPERTY = chunkId;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Chunk> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Chunk>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Chunk> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Chunk> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Chunk> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the ID from the entity's chunkId field; ChunkCursor uses it for getId.
     */
    static final class ChunkIdGetter implements IdGetter<Chunk> {
        @Override
        public long getId(Chunk object) {
            return object.getChunkId();
        }
    }

}
