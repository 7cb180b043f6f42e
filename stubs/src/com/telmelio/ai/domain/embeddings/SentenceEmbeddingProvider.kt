// Stand-in for the on-device sentence-embedding model (ONNX MiniLM + tokenizer, native): a hashed
// bag of words in 384 dimensions, L2-normalised, so texts that share words lie near each other
// and a text lies nearest to itself.
package com.telmelio.ai.domain.embeddings

import android.content.Context
import kotlin.math.sqrt

class SentenceEmbeddingProvider(private val context: Context) {
    fun encodeText(text: String): FloatArray = encode(text)

    companion object {
        const val DIMENSIONS = 384

        /** Needs no context, so the backend stand-in computes the same chunk embeddings with it. */
        fun encode(text: String): FloatArray {
            val v = FloatArray(DIMENSIONS)
            Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase()).forEach { v[Math.floorMod(it.value.hashCode(), DIMENSIONS)] += 1f }
            val norm = sqrt(v.fold(0f) { s, x -> s + x * x })
            if (norm > 0f) for (i in v.indices) v[i] /= norm
            return v
        }
    }
}
