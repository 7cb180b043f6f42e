// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox;

import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The objects of one entity, in memory, by id. Ids are given from 1 on; like a database, the box
 * keeps a copy of each object put and answers copies, so a change to an object counts once it is put.
 */
public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    private final TreeMap<Long, T> objects = new TreeMap<>();
    private final Map<String, Integer> vectorDimensions;
    private long lastId;

    Box(BoxStore store, EntityInfo<T> info, Map<String, Integer> vectorDimensions) {
        this.store = store;
        this.info = info;
        this.vectorDimensions = vectorDimensions;
    }

    /** The dimensions of [property]'s vector index, as the model gives them. */
    public int vectorDimensions(Property<T> property) {
        Integer dimensions = vectorDimensions.get(info.getDbName() + "." + property.name);
        if (dimensions == null) throw new IllegalArgumentException(property.name + " has no vector index");
        return dimensions;
    }

    /** Puts through the generated cursor, which writes the id back to [object]. */
    public synchronized long put(T object) {
        long id = info.getCursorFactory().createCursor(null, lastId + 1, store).put(object);
        lastId = Math.max(lastId, id);
        objects.put(id, copy(object));
        return id;
    }

    public synchronized void put(Collection<T> objects) {
        for (T object : objects) put(object);
    }

    public synchronized T get(long id) {
        T object = objects.get(id);
        return object == null ? null : copy(object);
    }

    /** Every object, by id. */
    public synchronized List<T> getAll() {
        return objects.values().stream().map(this::copy).collect(Collectors.toList());
    }

    public synchronized boolean remove(long id) {
        return objects.remove(id) != null;
    }

    public synchronized void remove(Collection<T> objects) {
        for (T object : objects) this.objects.remove(info.getIdGetter().getId(object));
    }

    public synchronized void removeAll() {
        objects.clear();
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    public QueryBuilder<T> query(QueryCondition<T> condition) {
        return condition.applyTo(query());
    }

    /** The stand-in holds no per-thread resources. */
    public void closeThreadResources() {
    }

    private T copy(T object) {
        try {
            T copy = info.getEntityClass().getDeclaredConstructor().newInstance();
            for (Field field : info.getEntityClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(copy, field.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
