// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox;

import java.util.List;

/**
 * The generated cursors pass each object's values through the collect calls; the stand-in's box
 * keeps a copy of the object itself, so the calls only settle its id. The stand-in's cursor handle
 * is the id the box gives a new object: the call that ends a write (flag 2) answers the object's
 * own id, or that one when the object has none (0).
 */
public abstract class Cursor<T> {
    protected final long cursor;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.cursor = cursor;
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    private static long id(long cursor, long key, int flags) {
        return (flags & 2) == 0 ? 0 : key != 0 ? key : cursor;
    }

    protected static long collect313311(long cursor, long key, int flags, int idStr1, String valueStr1,
            int idStr2, String valueStr2, int idStr3, String valueStr3, int idBytes4, byte[] valueBytes4,
            int idLong5, long valueLong5, int idLong6, long valueLong6, int idLong7, long valueLong7,
            int idInt8, int valueInt8, int idInt9, int valueInt9, int idInt10, int valueInt10,
            int idFloat11, float valueFloat11, int idDouble12, double valueDouble12) {
        return id(cursor, key, flags);
    }

    protected static long collect400000(long cursor, long key, int flags, int idStr1, String valueStr1,
            int idStr2, String valueStr2, int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return id(cursor, key, flags);
    }

    protected static long collect004000(long cursor, long key, int flags, int idLong1, long valueLong1,
            int idLong2, long valueLong2, int idLong3, long valueLong3, int idLong4, long valueLong4) {
        return id(cursor, key, flags);
    }

    protected static long collectStringList(long cursor, long key, int flags, int id, List<String> list) {
        return id(cursor, key, flags);
    }

    protected static long collectIntArray(long cursor, long key, int flags, int id, int[] array) {
        return id(cursor, key, flags);
    }

    protected static long collectFloatArray(long cursor, long key, int flags, int id, float[] array) {
        return id(cursor, key, flags);
    }
}
