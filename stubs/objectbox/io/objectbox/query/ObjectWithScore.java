// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox.query;

public class ObjectWithScore<T> {
    private final T object;
    private final double score;

    public ObjectWithScore(T object, double score) {
        this.object = object;
        this.score = score;
    }

    public T get() {
        return object;
    }

    public double getScore() {
        return score;
    }
}
