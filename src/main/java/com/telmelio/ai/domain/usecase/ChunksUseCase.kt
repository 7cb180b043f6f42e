package com.telmelio.ai.domain.usecase

import com.telmelio.ai.data.Chunk
import com.telmelio.ai.data.ChunksDB
import com.telmelio.ai.domain.embeddings.SentenceEmbeddingProvider
import org.koin.core.annotation.Single

/**
 * Memories as chunks: each chunk is stored with its text's embedding, and similar chunks are found
 * by nearest neighbours of the query's embedding.
 */
@Single
class ChunksUseCase(
    private val chunksDB: ChunksDB,
    private val sentenceEmbeddingProvider: SentenceEmbeddingProvider,
) {
    fun addChunk(source: String, content: String) {
        chunksDB.addChunk(
            Chunk(
                content = content,
                timestamp = System.currentTimeMillis().toString(),
                source = source,
                chunkEmbedding = sentenceEmbeddingProvider.encodeText(content),
            )
        )
    }

    fun getSimilarChunks(query: String, limit: Int): List<Pair<Float, Chunk>> =
        chunksDB.getSimilarChunks(sentenceEmbeddingProvider.encodeText(query), n = limit)
}
