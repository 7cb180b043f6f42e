// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Runs its builder's conditions (the builder is done with once built) over the box's objects as they are then. */
public class Query<T> {
    private final QueryBuilder<T> q;

    Query(QueryBuilder<T> builder) {
        q = builder;
    }

    public List<T> find() {
        return findWithScores().stream().map(ObjectWithScore::get).collect(Collectors.toList());
    }

    public T findFirst() {
        return find().stream().findFirst().orElse(null);
    }

    public long count() {
        return find().size();
    }

    /**
     * With nearestNeighbors, the nearest objects first, each scored by its vector's squared
     * euclidean distance to the query vector (the HNSW index's default distance, the one the app's
     * model keeps) over the index's dimensions; a vector with fewer dimensions is not in the index.
     * Otherwise by id, or in the order asked for, scored 0.
     */
    public List<ObjectWithScore<T>> findWithScores() {
        int dimensions = q.queryVector == null ? 0 : q.box.vectorDimensions(q.vectorProperty);
        List<ObjectWithScore<T>> results = new ArrayList<>();
        for (T object : q.box.getAll()) {
            if (!q.filters.stream().allMatch(filter -> filter.test(object))) continue;
            if (q.queryVector == null) {
                results.add(new ObjectWithScore<>(object, 0));
            } else if (q.vectorProperty.valueOf(object) instanceof float[] vector && vector.length >= dimensions
                    && q.queryVector.length >= dimensions) {
                double distance = 0;
                for (int i = 0; i < dimensions; i++) distance += Math.pow(vector[i] - q.queryVector[i], 2);
                results.add(new ObjectWithScore<>(object, distance));
            }
        }
        if (q.queryVector != null) {
            results.sort(Comparator.comparingDouble(ObjectWithScore::getScore));
            return new ArrayList<>(results.subList(0, Math.min(results.size(), q.maxResultCount)));
        }
        if (q.order != null) results.sort((a, b) -> q.order.compare(a.get(), b.get()));
        return results;
    }
}
