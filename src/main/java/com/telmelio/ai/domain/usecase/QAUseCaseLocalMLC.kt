/*
 * Retrieves the chunks most similar to a query and returns them in a `QueryResult` whose text is
 * constant. The prompt is assembled only for logging. Two nested catches turn failures into
 * error-message results instead of throwing.
 */
package com.telmelio.ai.domain.usecase

import android.app.Application
import android.util.Log

import com.telmelio.ai.data.QueryResult
import com.telmelio.ai.data.RetrievedContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

import org.koin.core.annotation.Single

@Single
class QAUseCaseLocalMLC(
    private val chunksUseCase: ChunksUseCase,
    application: Application
) {
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val TAG = "VALLANIX"
    private val SYSTEM_PROMPT = "Provide your answer in under 10 words. If the answer is purely numerical, respond with only the number(s). " +
                "No additional text or explanation.\n\nExample responses:\n" +
                "User Query:: What is 5+3?\n" +
                "A: 8\n"
    /**
     * This is a suspend function that switches to `Dispatchers.IO`, so a main-thread caller
     * suspends rather than blocks.
     */
    suspend fun getAnswer(query: String,answer: String): QueryResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "[RAG Question]: $query")

            var context = ""
            val retrievedContexts = mutableListOf<RetrievedContext>()
            // An exception from retrieval reaches the outer catch, which returns an empty context
            // list.
            val similarChunks = chunksUseCase.getSimilarChunks(query, 2)
            similarChunks.forEach { (_, chunk) ->
                context += "\n- ${chunk.content}"
                retrievedContexts.add(RetrievedContext(chunk.source, chunk.content))
            }
            Log.d(TAG, "[RAG Search Result]: $context")

            // For query "What is 5+3?" and answer "8", the prompt ends "# User Query: What is
            // 5+3?. (Answer is: 8)".
            val prompt = "$SYSTEM_PROMPT\n\n  # User Query: $query. (Answer is: ${answer})"
            Log.d(TAG, "[RAG Prompt]: $prompt")

            try {
                // No model is queried here; a fixed placeholder response is returned
                Log.d(TAG, "[RAG Response]: " + "resutl")

                return@withContext QueryResult("resutl", retrievedContexts)
            } catch (e: Exception) {
                Log.e(TAG, "Error during chat", e)
                // The inner catch keeps the contexts already retrieved in its error result.
                return@withContext QueryResult("Error during chat: ${e.message}", retrievedContexts)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error in getAnswer", e)
            return@withContext QueryResult("An error occurred while processing your query: ${e.message}", emptyList())
        }
    }
}
