/*
 * Writes QAItem objects to the store. put collects the six string fields in two calls and passes
 * the ID only in the second. That call returns the assigned ID, which is set on the entity.
 * Property IDs come from QAItem_.
 */
package com.telmelio.ai.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class QAItemCursor extends Cursor<QAItem> {
    private final static QAItem_.QAItemIdGetter ID_GETTER = QAItem_.__ID_GETTER;

    private final static int __ID_questionKey = QAItem_.questionKey.id;
    private final static int __ID_question = QAItem_.question.id;
    private final static int __ID_standardAnswer = QAItem_.standardAnswer.id;
    private final static int __ID_llmAnswer = QAItem_.llmAnswer.id;
    private final static int __ID_category = QAItem_.category.id;
    private final static int __ID_type = QAItem_.type.id;

    public QAItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, QAItem_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(QAItem entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(QAItem entity) {
        String questionKey = entity.getQuestionKey();
        // A null string gets property ID 0, so its slot is skipped and nothing is written for it.
        int __id6 = questionKey != null ? __ID_questionKey : 0;
        String question = entity.getQuestion();
        int __id2 = question != null ? __ID_question : 0;
        String standardAnswer = entity.getStandardAnswer();
        int __id3 = standardAnswer != null ? __ID_standardAnswer : 0;
        String llmAnswer = entity.getLlmAnswer();
        int __id4 = llmAnswer != null ? __ID_llmAnswer : 0;

        String category = entity.getCategory();
        int __id5 = category != null ? __ID_category : 0;
        String type = entity.getType();
        int __id7 = type != null ? __ID_type : 0;

        // This first call, with flag 1, carries four strings and no ID; it must run before the
        // final one.
        collect400000(cursor, 0, 1,
                __id6, questionKey, __id2, question, __id3, standardAnswer, __id4, llmAnswer);
        // The final call, with flag 2, writes category and type, and the remaining slots get ID 0
        // and stay empty. An entity ID of 0 gets a new one assigned, which setId stores so a later
        // put updates the same row.
        long __assignedId = collect313311(cursor, entity.getId(), 2,
                __id5, category, __id7, type, 0, null, 0, null,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<QAItem> {
        @Override
        public Cursor<QAItem> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new QAItemCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
