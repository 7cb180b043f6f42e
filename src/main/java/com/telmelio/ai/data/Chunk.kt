/*
 * Mutable data holder for one content chunk with its labels, topic ids and float embedding vector.
 */
package com.telmelio.ai.data

data class Chunk(
    var chunkId: Long = 0L,
    var content: String = "",
    var timestamp: String = "",
    var label: List<String>? = null,
    var source: String = "",
    var topic: IntArray = intArrayOf(),
    var type: String = "",
    var dataValue: Int = 0,
    var chunkEmbedding: FloatArray = floatArrayOf(),
)
