/*
 * Answers a query with a local model, retrieval-augmented. It fetches similar chunks, builds a
 * prompt that tells the model to emit `<nexa_6>` for a photo or `<nexa_9>(...)` for an email, and
 * runs the model on an IO coroutine. `getAnswer` returns at once, and results arrive later through
 * `onResponse` on a background thread. A tokened response is parsed by `FunctionParser` into a
 * function name and arguments, which start `TakePhotoUtil` or `SendEmailUtil` after a status
 * message. Each delivered `QueryResult` carries the retrieved chunks' source and content.
 */
package com.telmelio.ai.domain.usecase

import android.content.Context
import android.util.Log

import com.telmelio.ai.data.QueryResult
import com.telmelio.ai.data.RetrievedContext
import com.telmelio.ai.domain.llm.LocalLLMAPI
import com.telmelio.ai.utils.FunctionParser
import com.telmelio.ai.utils.SendEmailUtil
import com.telmelio.ai.utils.TakePhotoUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.annotation.Single

@Single
class QAUseCaseLocalLLM(
    private val chunksUseCase: ChunksUseCase,
    private val localLLMAPI: LocalLLMAPI,
    private val context: Context
) {
    /**
     * Both start their activity in a new task, so the injected Application context serves.
     */
    private val takePhotoUtil by lazy { TakePhotoUtil(context) }
    /**
     * Lazy delegates build each util on first use, so a query that triggers neither action creates
     * neither.
     */
    private val sendEmailUtil by lazy { SendEmailUtil(context) }

    @Throws(InterruptedException::class)
    fun getAnswer(query: String, prompt: String, onResponse: (QueryResult) -> Unit) {
        var context = ""
        val retrievedContexts = mutableListOf<RetrievedContext>()

        // This class passes 1 as the second argument, and `QAUseCaseLocalMLC` passes 2.
        val similarChunks = chunksUseCase.getSimilarChunks(query, 1)
        // The first pair component is ignored. Chunks "a" and "b" give the context "\n- a\n- b",
        // and no chunks leave it empty.
        similarChunks.forEach { (_, chunk) ->
            context += "\n- ${chunk.content}"
            retrievedContexts.add(RetrievedContext(chunk.source, chunk.content))
        }
        Log.d("VALLANIX", "RAG Result: $context")

        val inputPrompt = "You are a helpful AI assistant. When responding:\n" +
            "1. If the user wants to take a photo, use the token <nexa_6>\n" +
            "2. If the user wants to send an email, use the token <nexa_9> followed by arguments in parentheses\n" +
            "   Format: <nexa_9>(recipient_email, subject, body)\n" +
            "3. For all ollmther queries, provide a concise and helpful response.\n" +
            "4. Use the provided context when relevant.\n" +
            "- sam email is sam@mail.example\n" +
            "\n" +
            "Context: $context\n" +
            "\n" +
            "User Query: $query"
        Log.d("VALLANIX", "Prompt: $inputPrompt")


        // A fresh scope is made per call and no handle is kept, so the caller cannot wait for or
        // cancel the work.
        CoroutineScope(Dispatchers.IO).launch {
            // Partial responses passed to the lambda are ignored. Only the returned value is used,
            // and `?.let` skips a null result.
            localLLMAPI.getResponse(inputPrompt) { response ->
            }?.let { result ->
                Log.d("VALLANIX", "Final response: $result")

                // Parse the response for function calls
                if (result.contains("<nexa_6>") || result.contains("<nexa_9>")) {
                    // The parsed result is used only through its `functionName` and
                    // `functionArguments`.
                    when (val parsedResult = FunctionParser.parseFunctionAndArguments(result)) {
                        else -> {
                            // Any other function name is answered with the model's text as it is.
                            when (parsedResult.functionName) {
                                "take_a_photo" -> {
                                    Log.d("VALLANIX", "Taking photo...")
                                    // The status text is delivered before the action starts, so
                                    // the caller gets a reply even if the action does nothing
                                    // visible.
                                    onResponse(QueryResult("Taking a photo for you...", retrievedContexts))
                                    takePhotoUtil.takePhoto()
                                }
                                "send_email" -> {
                                    Log.d("VALLANIX", "Sending email with args: ${parsedResult.functionArguments}")
                                    onResponse(QueryResult("Sending email...", retrievedContexts))
                                    sendEmailUtil.sendEmail(parsedResult.functionArguments)
                                }
                                else -> onResponse(QueryResult(result, retrievedContexts))

                            }
                        }
                    }
                } else {
                    // Regular text response
                    onResponse(QueryResult(result, retrievedContexts))
                }
            }
        }
    }
}
