// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The boxes of one store directory. They live in memory for as long as the process, so a store
 * opened again on the same directory finds what was put before, as the database files would hold it.
 */
public class BoxStore {
    private static final Map<String, Map<Class<?>, Box<?>>> DIRECTORIES = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes;

    BoxStore(File directory, List<EntityInfo<?>> entities, Map<String, Integer> vectorDimensions) {
        synchronized (DIRECTORIES) {
            boxes = DIRECTORIES.computeIfAbsent(directory.getAbsolutePath(), d -> new HashMap<>());
            for (EntityInfo<?> info : entities) {
                boxes.computeIfAbsent(info.getEntityClass(), c -> new Box<>(this, info, vectorDimensions));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) throw new IllegalArgumentException(entityClass + " is not a known entity");
        return box;
    }

    public void close() {
    }
}
