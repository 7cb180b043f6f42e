// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox;

import io.objectbox.query.QueryCondition;
import java.lang.reflect.Field;
import java.util.Objects;

/** A property of an entity; conditions read the value of the entity's field of the same name. */
public class Property<ENTITY> {
    public final EntityInfo<ENTITY> entity;
    public final int id;
    public final String name;

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
        this.entity = entity;
        this.id = id;
        this.name = name;
    }

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName) {
        this(entity, ordinal, id, type, name);
    }

    /** The value of this property in [object]. */
    public Object valueOf(ENTITY object) {
        try {
            Field field = entity.getEntityClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers match by value whatever their boxed type, strings case-sensitively. */
    public QueryCondition<ENTITY> eq(Object value) {
        return builder -> builder.where(object -> {
            Object v = valueOf(object);
            return v instanceof Number && value instanceof Number
                    ? ((Number) v).doubleValue() == ((Number) value).doubleValue() : Objects.equals(v, value);
        });
    }

    public QueryCondition<ENTITY> equal(String value) {
        return eq(value);
    }

    /** The [maxResultCount] objects whose vector lies nearest to [queryVector], nearest first. */
    public QueryCondition<ENTITY> nearestNeighbors(float[] queryVector, int maxResultCount) {
        return builder -> builder.nearestNeighbors(this, queryVector, maxResultCount);
    }
}
