/*
 * Sends a single-message chat completion request and returns the reply text, or null. getResponse
 * builds the JSON body and adds a bearer header when the key property is set. It runs the blocking
 * OkHttp call on the IO dispatcher. On a failed status, a missing body or an exception, it logs
 * and returns null instead of throwing.
 */
package com.telmelio.ai.domain.llm

import android.content.Context
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telmelio.ai.utils.TestEnvironmentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.annotation.Single

/**
 * One chat completion over HTTP to the remote LLM (OpenAI-style API): the prompt goes as the user
 * message, the reply is the first choice's message content, or null on any failure. The API key is
 * the setting telmelio.llm.key (a system property, like telmelio.server).
 */
@Single
class OpenaiRemoteAPI(private val context: Context) {
    private val client = OkHttpClient()

    suspend fun getResponse(prompt: String): String? = withContext(Dispatchers.IO) {
        // The body has the shape {"model": MODEL, "messages": [{"role": "user", "content":
        // prompt}]}, and Gson escapes the prompt text.
        val body = JsonObject().apply {
            addProperty("model", MODEL)
            add("messages", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("role", "user")
                    addProperty("content", prompt)
                })
            })
        }
        // When the property is unset, the request goes out with no Authorization header at all.
        val request = Request.Builder()
            .url(TestEnvironmentManager.local(URL))
            .apply { System.getProperty("telmelio.llm.key")?.let { header("Authorization", "Bearer $it") } }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string()
                // A non-2xx status or a missing body returns null from the whole call, and use
                // closes the response either way.
                if (!response.isSuccessful || text == null) {
                    Log.e("OpenaiRemoteAPI", "LLM request failed: ${response.code}")
                    return@withContext null
                }
                // A missing field, an empty choices array or non-JSON text throws here, and the
                // catch below turns it into null.
                JsonParser.parseString(text).asJsonObject.getAsJsonArray("choices")[0]
                    .asJsonObject.getAsJsonObject("message").get("content").asString
            }
        } catch (e: Exception) {
            Log.e("OpenaiRemoteAPI", "LLM request error", e)
            null
        }
    }

    companion object {
        private const val URL = "https://api.openai.com/v1/chat/completions"
        private const val MODEL = "gpt-4o-mini"
    }
}
