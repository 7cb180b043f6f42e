/*
 * Runs on-device text generation through a GenAIWrapper and gathers its streamed tokens into one
 * reply. At construction the class registers itself as the wrapper's token listener. getResponse
 * clears the shared buffer, stores the caller's callback and runs the formatted prompt on the IO
 * dispatcher. It then returns whatever onTokenUpdate appended, and close releases the wrapper.
 */
package com.telmelio.ai.domain.llm

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single

@Single
class LocalLLMAPI(private val context: Context) : GenAIWrapper.TokenUpdateListener {
    private var genAIWrapper: GenAIWrapper? = null
    private var currentResponse = StringBuilder()
    private var responseCallback: ((String) -> Unit)? = null

    /**
     * If initialization throws GenAIException, genAIWrapper stays null, so later calls return an
     * empty string rather than null.
     */
    init {
        try {
            initializeModel()
        } catch (e: GenAIException) {
            Log.e("LocalLLMAPI", "Error initializing model", e)
        }
    }

    private fun initializeModel() {
        // The model is loaded from the app's files directory
        genAIWrapper = GenAIWrapper(context.filesDir.path).apply {
            setTokenUpdateListener(this@LocalLLMAPI)
        }
    }

    suspend fun getResponse(
        prompt: String,
        onTokenUpdate: ((String) -> Unit)? = null
    ): String? = withContext(Dispatchers.IO) {
        try {
            // Clearing first keeps tokens from an earlier reply out of this one.
            currentResponse.clear()
            responseCallback = onTokenUpdate

            // Format prompt for the model
            val formattedPrompt = "<bos>$prompt\n\nResponse:"
            Log.d("VALLANIX", "Sending prompt: $formattedPrompt")
            
            // With no wrapper this is skipped and the result is "".
            genAIWrapper?.run(formattedPrompt)
            
            val response = currentResponse.toString()
            Log.d("VALLANIX", "Full response: $response")
            response
        } catch (e: Exception) {
            Log.e("VALLANIX", "Error in local model inference", e)
            null
        }
    }

    override fun onTokenUpdate(token: String) {
        // Fills the buffer that getResponse returns, then forwards the token to the caller's
        // callback, if one was given.
        currentResponse.append(token)
        responseCallback?.invoke(token)
    }

    fun close() {
        try {
            genAIWrapper?.close()
            // Reset only when close succeeds.
            genAIWrapper = null
        } catch (e: Exception) {
            Log.e("LocalLLMAPI", "Error closing model", e)
        }
    }
}
