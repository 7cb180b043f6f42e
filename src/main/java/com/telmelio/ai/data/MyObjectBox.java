/*
 * Assembles the store's schema for Chunk, QAItem and SyncItem. getModel feeds each entity's
 * properties, IDs and indexes into a ModelBuilder and returns the encoded bytes. builder then
 * wraps those bytes in a BoxStoreBuilder with the three metadata instances registered. The small
 * numeric IDs here must match those in the Chunk_, QAItem_ and SyncItem_ property definitions.
 */
package com.telmelio.ai.data;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // Each EntityInfo registered here supplies the cursor factory the store uses to write that
        // entity.
        builder.entity(Chunk_.__INSTANCE);
        builder.entity(QAItem_.__INSTANCE);
        builder.entity(SyncItem_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity and index IDs are the highest in use: QAItem is entity 3 and its
        // questionKey index is 12, each paired with the long value written beside it. No relations
        // are defined, so the relation marker is 0.
        modelBuilder.lastEntityId(3, 4581962720326008307L);
        modelBuilder.lastIndexId(12, 8176654772565576316L);
        modelBuilder.lastRelationId(0, 0L);
        buildEntityChunk(modelBuilder);
        buildEntityQAItem(modelBuilder);
        buildEntitySyncItem(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityChunk(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Chunk");
        // lastPropertyId 10 matches chunkEmbedding, the highest property ID; no property here uses
        // 9.
        entityBuilder.id(1, 4581401144792103315L).lastPropertyId(10, 3090719088350010000L);
        entityBuilder.property("chunkId", 6).id(1, 2559848376732172966L).flags(1);
        entityBuilder.property("content", 9).id(2, 8465596563247813525L);
        entityBuilder.property("timestamp", 9).id(3, 5156637087078809585L).flags(2048).indexId(1, 2357126423820195701L);
        entityBuilder.property("label", 30).id(4, 7096438533110694722L).flags(2);
        entityBuilder.property("source", 9).id(5, 3359153048147201357L);
        entityBuilder.property("topic", 26).id(6, 284019994295799761L);
        entityBuilder.property("type", 9).id(7, 8340276280024637379L);
        entityBuilder.property("dataValue", 5).id(8, 7948279747549166833L);
        // The embedding gets an HNSW index; only the first parameter is given, and the nulls leave
        // the rest unspecified.
        entityBuilder.property("chunkEmbedding", 28).id(10, 3090719088350010000L).flags(8).indexId(3, 2045249253480839609L).hnswParams(384L, null, null, null, null, null, null);
        entityBuilder.entityDone();
    }

    private static void buildEntityQAItem(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("QAItem");
        // Property IDs are not in declaration order: questionKey is 6 and type is 7, so
        // lastPropertyId is 7.
        entityBuilder.id(3, 4581962720326008307L).lastPropertyId(7, 7193526408159976697L);
        entityBuilder.property("id", 6).id(1, 6803691411187861104L).flags(1);
        entityBuilder.property("questionKey", 9).id(6, 5942864436704342043L).flags(2048).indexId(12, 8176654772565576316L);
        entityBuilder.property("question", 9).id(2, 489239388129182011L).flags(2048).indexId(8, 6555026782305127893L);
        entityBuilder.property("standardAnswer", 9).id(3, 7714019842923109734L);
        entityBuilder.property("llmAnswer", 9).id(4, 3579337695554978103L);
        entityBuilder.property("category", 9).id(5, 304662875924620886L);
        entityBuilder.property("type", 9).id(7, 7193526408159976697L);
        entityBuilder.entityDone();
    }

    private static void buildEntitySyncItem(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SyncItem");
        entityBuilder.id(2, 6043160464925068335L).lastPropertyId(5, 7165772355571622132L);
        entityBuilder.property("id", 6).id(1, 3786457816845827025L).flags(1);
        entityBuilder.property("itemId", 9).id(2, 4240517905281651103L).flags(2048).indexId(4, 5064951350718709882L);
        entityBuilder.property("source", 9).id(3, 7921621034859627512L).flags(2048).indexId(5, 531459594630923021L);
        entityBuilder.property("taskId", 9).id(4, 3302912872349503576L).flags(2048).indexId(6, 1919597327798162889L);
        entityBuilder.property("syncStatus", 5).id(5, 7165772355571622132L).flags(8).indexId(7, 2284742076790385542L);
        entityBuilder.entityDone();
    }
}
