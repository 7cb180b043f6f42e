/*
 * Describes the QAItem entity to the store as static constants: its names, entity ID 3, seven
 * properties with their model IDs, the ID property, the cursor factory and the ID getter. The
 * interface methods return these constants unchanged, and QAItemCursor reads its property IDs from
 * them.
 */
package com.telmelio.ai.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class QAItem_ implements EntityInfo<QAItem> {

    public final static String __DB_NAME = "QAItem";
    public final static int __ENTITY_ID = 3;
    public final static String __ENTITY_NAME = "QAItem";
    public final static Class<QAItem> __ENTITY_CLASS = QAItem.class;
    public final static CursorFactory<QAItem> __CURSOR_FACTORY = new QAItemCursor.Factory();
    final static QAItemIdGetter __ID_GETTER = new QAItemIdGetter();
    /**
     * Static fields run in the order written, so this must be initialised before the properties
     * below, which pass it to their constructors.
     */
    public final static QAItem_ __INSTANCE = new QAItem_();
    public final static Property<QAItem> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Position in __ALL_PROPERTIES and model property ID differ here: questionKey sits at position
     * 1 but has ID 6, and type at 6 has ID 7. The IDs must match MyObjectBox.
     */
    public final static Property<QAItem> questionKey = new Property<>(__INSTANCE, 1, 6, String.class, "questionKey");
    public final static Property<QAItem> question = new Property<>(__INSTANCE, 2, 2, String.class, "question");
    public final static Property<QAItem> standardAnswer = new Property<>(__INSTANCE, 3, 3, String.class, "standardAnswer");
    public final static Property<QAItem> llmAnswer = new Property<>(__INSTANCE, 4, 4, String.class, "llmAnswer");
    public final static Property<QAItem> category = new Property<>(__INSTANCE, 5, 5, String.class, "category");
    public final static Property<QAItem> type = new Property<>(__INSTANCE, 6, 7, String.class, "type");
    /**
     * Listed in position order with id first at 0, so each entry's index equals its position
     * argument.
     */
    @SuppressWarnings("unchecked")
    public final static Property<QAItem>[] __ALL_PROPERTIES = new Property[]{
            id,
            questionKey,
            question,
            standardAnswer,
            llmAnswer,
            category,
            type
    };
    public final static Property<QAItem> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<QAItem> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<QAItem>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<QAItem> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<QAItem> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<QAItem> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Returns the entity's id field; QAItemCursor.getId goes through it.
     */
    static final class QAItemIdGetter implements IdGetter<QAItem> {
        @Override
        public long getId(QAItem object) {
            return object.getId();
        }
    }

}
