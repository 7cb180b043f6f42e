// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox.query;

/** A condition adds itself to the builder of the query it joins, and answers that builder. */
public interface QueryCondition<T> {
    QueryBuilder<T> applyTo(QueryBuilder<T> builder);
}
