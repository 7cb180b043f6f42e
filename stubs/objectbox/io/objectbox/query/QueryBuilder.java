// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class QueryBuilder<T> {
    public enum StringOrder { CASE_INSENSITIVE, CASE_SENSITIVE }

    final Box<T> box;
    final List<Predicate<T>> filters = new ArrayList<>();
    Comparator<T> order;
    Property<T> vectorProperty;
    float[] queryVector;
    int maxResultCount;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    /** Keeps the objects that pass [filter]. */
    public QueryBuilder<T> where(Predicate<T> filter) {
        filters.add(filter);
        return this;
    }

    public QueryBuilder<T> nearestNeighbors(Property<T> property, float[] queryVector, int maxResultCount) {
        vectorProperty = property;
        this.queryVector = queryVector;
        this.maxResultCount = maxResultCount;
        return this;
    }

    public QueryBuilder<T> contains(Property<T> property, String value, StringOrder order) {
        return where(object -> {
            Object v = property.valueOf(object);
            return v instanceof String && (order == StringOrder.CASE_SENSITIVE ? ((String) v).contains(value)
                    : ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)));
        });
    }

    /** Descending by [property]; strings compare case-insensitively, null values come last. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public QueryBuilder<T> orderDesc(Property<T> property) {
        Comparator<Object> values = (a, b) -> a instanceof String && b instanceof String
                ? String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b) : ((Comparable) a).compareTo(b);
        // Each call replaces any earlier order in this stub. In ObjectBox, chained order calls add
        // lower-priority orders that apply only when the earlier ones tie.
        order = Comparator.comparing(property::valueOf, Comparator.nullsFirst(values)).reversed();
        return this;
    }

    public Query<T> build() {
        return new Query<>(this);
    }
}
