// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox;

import java.nio.charset.StandardCharsets;

/**
 * Takes the generated model's calls. The stand-in reads each entity's properties from its
 * EntityInfo (the generated *_ classes); the model bytes it builds hold only what those lack, the
 * dimensions of each vector (HNSW) index, a line "Entity.property=dimensions" each.
 */
public class ModelBuilder {
    private final StringBuilder vectorIndexes = new StringBuilder();

    public ModelBuilder lastEntityId(int id, long uid) { return this; }
    public ModelBuilder lastIndexId(int id, long uid) { return this; }
    public ModelBuilder lastRelationId(int id, long uid) { return this; }
    public EntityBuilder entity(String name) { return new EntityBuilder(name); }
    public byte[] build() { return vectorIndexes.toString().getBytes(StandardCharsets.UTF_8); }

    public class EntityBuilder {
        private final String name;

        EntityBuilder(String name) { this.name = name; }
        public EntityBuilder id(int id, long uid) { return this; }
        public EntityBuilder lastPropertyId(int id, long uid) { return this; }
        public PropertyBuilder property(String name, int type) { return new PropertyBuilder(this.name + "." + name); }
        public ModelBuilder entityDone() { return ModelBuilder.this; }
    }

    public class PropertyBuilder {
        private final String name;

        PropertyBuilder(String name) { this.name = name; }
        public PropertyBuilder id(int id, long uid) { return this; }
        public PropertyBuilder flags(int flags) { return this; }
        public PropertyBuilder indexId(int id, long uid) { return this; }

        public PropertyBuilder hnswParams(long dimensions, Long neighborsPerNode, Long indexingSearchCount,
                                          Integer flags, Short distanceType, Float reparationBacklinkProbability,
                                          Long vectorCacheHintSizeKb) {
            if (distanceType != null) throw new UnsupportedOperationException("only the default distance");
            vectorIndexes.append(name).append('=').append(dimensions).append('\n');
            return this;
        }
    }
}
