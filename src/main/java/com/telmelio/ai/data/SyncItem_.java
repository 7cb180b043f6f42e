/*
 * Describes the SyncItem entity to the store as static constants: its names, entity ID 2, five
 * properties whose IDs run 1 to 5 in declaration order, the ID property, the cursor factory and
 * the ID getter. The interface methods return these constants, and SyncItemCursor reads its
 * property IDs from them.
 */
package com.telmelio.ai.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class SyncItem_ implements EntityInfo<SyncItem> {

    public final static String __DB_NAME = "SyncItem";
    public final static int __ENTITY_ID = 2;
    public final static String __ENTITY_NAME = "SyncItem";
    public final static Class<SyncItem> __ENTITY_CLASS = SyncItem.class;
    public final static CursorFactory<SyncItem> __CURSOR_FACTORY = new SyncItemCursor.Factory();
    final static SyncItemIdGetter __ID_GETTER = new SyncItemIdGetter();
    /**
     * Created before the properties, which pass it to their constructors. Static fields initialise
     * in the order written, so moving this below them would give them null.
     */
    public final static SyncItem_ __INSTANCE = new SyncItem_();
    public final static Property<SyncItem> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<SyncItem> itemId = new Property<>(__INSTANCE, 1, 2, String.class, "itemId");
    public final static Property<SyncItem> source = new Property<>(__INSTANCE, 2, 3, String.class, "source");
    public final static Property<SyncItem> taskId = new Property<>(__INSTANCE, 3, 4, String.class, "taskId");
    /**
     * syncStatus is an int; its ID 5 is the entity's last property ID in MyObjectBox.
     */
    public final static Property<SyncItem> syncStatus = new Property<>(__INSTANCE, 4, 5, int.class, "syncStatus");
    /**
     * The order equals each property's position argument, 0 to 4.
     */
    @SuppressWarnings("unchecked")
    public final static Property<SyncItem>[] __ALL_PROPERTIES = new Property[]{
            id,
            itemId,
            source,
            taskId,
            syncStatus
    };
    public final static Property<SyncItem> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<SyncItem> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<SyncItem>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<SyncItem> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<SyncItem> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<SyncItem> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the entity's id field; SyncItemCursor.getId relies on it.
     */
    static final class SyncItemIdGetter implements IdGetter<SyncItem> {
        @Override
        public long getId(SyncItem object) {
            return object.getId();
        }
    }

}
