/*
 * Answers a user query by fetching similar stored text chunks, filling them and the query into a
 * prompt template, and sending that prompt to a language model on a background coroutine. The
 * model's reply goes to the caller's callback as is, unless it starts with FUNCTION_CALL:, in
 * which case a function name and JSON arguments are pulled from it and looked up in a
 * name-to-function map. The one registered function asks a remote intent-matching endpoint which
 * ride app fits the trip, then opens that app by deep link through the injected Context. Failures
 * on the function-call path come back as strings rather than exceptions, and getAnswer turns them
 * into one fixed reply.
 */
package com.telmelio.ai.domain.usecase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.telmelio.ai.data.QueryResult
import com.telmelio.ai.data.RetrievedContext
import com.telmelio.ai.domain.llm.OpenaiRemoteAPI
import com.telmelio.ai.utils.TestEnvironmentManager
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.annotation.Single

/**
 * Koin's Single annotation makes this one shared instance, so the held Context is the one used for
 * every app launch.
 */
@Single
class QAUseCase(
    private val chunksUseCase: ChunksUseCase,
    private val openaiRemoteAPI: OpenaiRemoteAPI,
    private val context: Context
) {
    /**
     * Each fixed entry is stored as a chunk tagged with the source "GoogleCalendar", which makes
     * it a candidate for getSimilarChunks in getAnswer.
     */
    private fun initializeTestData() {
        // Hardcoded calendar data
        val hardcodedCalendarEvents = listOf(
            "2024-12-19 10:00 AM: Next Event:VALLANIX Weekly AI Model Training Review - Discussion on latest LLM optimization results and deployment strategy | Location: 350 S Grand Ave, Los Angeles, CA 90071",
            "2024-12-20 2:00 PM: Next Event:Web3 Integration Planning - Smart contract implementation for AI model marketplace | Location: 800 W Olympic Blvd, Los Angeles, CA 90015",
            "2024-12-21 11:00 AM: Next Event:VALLANIX AI Security Protocol Meeting - Review of federated learning security measures | Location: 633 W 5th St, Los Angeles, CA 90071",
            "2024-12-22 3:00 PM: Next Event:Cross-chain AI Assets Discussion - Planning for multi-chain support in VALLANIX ecosystem | Location: 515 S Flower St, Los Angeles, CA 90071",
            "2024-12-23 9:30 AM: Next Event: VALLANIX Product Roadmap 2025 - AI features prioritization and Web3 integration timeline | Location: 900 W Olympic Blvd, Los Angeles, CA 90015",
            "2024-12-24 1:30 PM: Next Event:Tokenomics Strategy Meeting - AI utility token distribution and staking mechanism review | Location: 707 Wilshire Blvd, Los Angeles, CA 90017",
            "2024-12-25 10:30 AM: Next Event: Technical Architecture Review - Scalability solutions for AI inference on blockchain | Location: 333 S Grand Ave, Los Angeles, CA 90071",
            "2024-12-26 4:00 PM: Next Event:Community Governance Planning - DAO structure for AI model validation and rewards | Location: 555 W 5th St, Los Angeles, CA 90013",
            "2024-12-27 2:30 PM: Next Event: AI Model Marketplace Demo - Beta testing of decentralized AI model trading platform | Location: 725 S Figueroa St, Los Angeles, CA 90017",
            "2024-12-28 11:30 AM: Next Event: Q1 2025 Strategy Alignment - Integration of AI capabilities with Web3 infrastructure | Location: 1111 S Figueroa St, Los Angeles, CA 90015"
        )

        // Add hardcoded calendar data
        hardcodedCalendarEvents.forEach { event ->
            chunksUseCase.addChunk(
                source = "GoogleCalendar",
                content = event
            )
        }
    }

    /**
     * Keys must match the name the model writes after nameOrNull=, and each value takes the parsed
     * JsonObject arguments and returns a result string; requestTaxi is the only entry.
     */
    private val availableFunctions = mapOf(
        "request_taxi" to ::requestTaxi
    )

    /**
     * Returns right away; onResponse is called later, once, on a Dispatchers.IO thread, so a
     * caller that updates UI must switch threads itself.
     */
    fun getAnswer(query: String, prompt: String, onResponse: (QueryResult) -> Unit) {
        Log.d("VALLANIX", "InitializeTestData:")

        val relevantContexts = mutableListOf<RetrievedContext>()
        var ragContext = ""
        // Each result is a pair whose second element carries the chunk's source and content.
        val res = chunksUseCase.getSimilarChunks(query, limit = 10)
        res.forEach {
            // Every chunk is prefixed with a newline, so chunks "A" and "B" give "\nA\nB".
            ragContext += "\n" + it.second.content
            relevantContexts.add(RetrievedContext(it.second.source, it.second.content))
        }
        // Log retrieved contexts
        Log.d("VALLANIX", "RAG Result: $ragContext")

        // Construct RAG prompt
        val ragPrompt = prompt
            .replace("#CONTEXT#", ragContext)
            .replace("#QUERY#", query)

        // #CONTEXT# is replaced first, so any #QUERY# text inside a retrieved chunk is also
        // replaced by the query.
        Log.d("VALLANIX", "Prompt: $ragPrompt")
        CoroutineScope(Dispatchers.IO).launch {
            // Get response from OpenAI
            val response = openaiRemoteAPI.getResponse(ragPrompt)
            // When the request fails, the response is null and onResponse gets an error message.
            if (response == null) {
                // The retrieved contexts are still passed back, so the caller can show what was
                // found even when the model gave no answer.
                onResponse.invoke(QueryResult("Error: No response received", relevantContexts))
                return@launch
            }
            response.let {
                Log.d("VALLANIX", "LLM Response: $it")
                // The prefix check is case-sensitive and only matches at the very start of the
                // reply.
                if (it.startsWith("FUNCTION_CALL:")) {
                    var str = handleFunctionCall(it, context)
                    // Both fallbacks return "unknown": here when no function ran, and in
                    // requestTaxi when no app matched; a failed call returns an error. The check
                    // ignores case and maps each of them to the no-service reply.
                    if (str.contains("unknown", true) || str.contains("error", true)) {
                        onResponse.invoke(QueryResult("No suitable hi pin service found", relevantContexts))
                    } else {
                        // The success JSON from either launch method carries the app name in its
                        // message, which is what these case-insensitive checks find; the first
                        // name is tested before the second.
                        val appName = if (str.contains("uber", true)) {
                            "Uber"
                        } else if (str.contains("lyft", true)) {
                            "Lyft"
                        } else {
                            "taxi"
                        }
                        onResponse.invoke(QueryResult("Calling $appName for you.", relevantContexts))
                    }
                } else {
                    // Replies without the prefix are passed through as the answer text.
                    onResponse.invoke(QueryResult(it, relevantContexts))
                }
            }
        }
    }

    // Matches the transport intent through POST /match_intent, then launches the matched app
    fun requestTaxi(args: JsonObject): String {
        // A missing pickup falls back to "my_location", but a missing destination ends the call at
        // once with an "Error" string, which getAnswer's case-insensitive check maps to the
        // no-service reply.
        val pickupLocation = args["pickup_location"]?.jsonPrimitive?.content ?: "my_location"
        val destinationLocation = args["destination_location"]?.jsonPrimitive?.content
            ?: return "Error: No destination provided"

        return try {
            // This makes a blocking network call, so requestTaxi must run off the main thread, as
            // it does when reached from getAnswer's IO coroutine.
            val appMatched = matchTransportIntent(pickupLocation, destinationLocation)
            Log.d("VALLANIX", "Match result: $appMatched")
            // If the matched name contains both app names, the first branch wins.
            if (appMatched.contains("uber", ignoreCase = true)) {
                callUberTaxi(args)
            } else if (appMatched.contains("lyft", ignoreCase = true)) {
                callLyftTaxi(args)
            } else {
                "unknown"
            }
        } catch (e: Exception) {
            """{"status": "error", "message": "${e.message}"}"""
        }
    }

    /**
     * Reads the arguments again rather than taking them from requestTaxi, so it keeps the same
     * defaults and the same early return.
     */
    private fun callUberTaxi(args: JsonObject): String {
        val pickupLocation = args["pickup_location"]?.jsonPrimitive?.content ?: "my_location"
        val destinationLocation = args["destination_location"]?.jsonPrimitive?.content
            ?: return "Error: No destination provided"

        return try {
            // Launch Uber app
            val uri =
                "uber://?action=setPickup&pickup=${URLEncoder.encode(pickupLocation, "UTF-8")}&dropoff[formatted_address]=${
                    URLEncoder.encode(
                        destinationLocation,
                        "UTF-8"
                    )
                }"
            // Both locations are URL-encoded as UTF-8 before going into the link, so "Main St"
            // becomes "Main+St".
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // NEW_TASK is needed to start an activity from a Context that is not an Activity; if
            // no installed app handles the scheme, startActivity throws and the catch returns the
            // error JSON.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            // Return success response
            """{"status": "success", "message": "Uber ride requested", "pickup": "$pickupLocation", "destination": "$destinationLocation"}"""
        } catch (e: Exception) {
            """{"status": "error", "message": "${e.message}"}"""
        }
    }

    private fun callLyftTaxi(args: JsonObject): String {
        val pickupLocation = args["pickup_location"]?.jsonPrimitive?.content ?: "my_location"
        val destinationLocation = args["destination_location"]?.jsonPrimitive?.content
            ?: return "Error: No destination provided"

        return try {
            URLEncoder.encode(destinationLocation, "UTF-8")
            // Launch Lyft app
            val uri =
                "lyft://ridetype?id=lyft&pickup[latitude]=default&pickup[longitude]=default&destination[latitude]=default&destination[longitude]=default"
            // This link carries no pickup or destination; the two locations only appear in the
            // JSON returned below.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            // Return success response
            """{"status": "success", "message": "Lyft ride requested", "pickup": "$pickupLocation", "destination": "$destinationLocation"}"""
        } catch (e: Exception) {
            """{"status": "error", "message": "${e.message}"}"""
        }
    }

    private fun matchTransportIntent(pickup: String, destination: String): String {
        // A new client and Json parser are built on each call; ignoreUnknownKeys lets the parser
        // accept any extra fields in the response.
        val client = OkHttpClient()
        val json = Json { ignoreUnknownKeys = true }

        // Create JSON payload using kotlinx.serialization
        val requestBody = buildJsonObject {
            put("category", "TRANSPORT")
            put("user_id", "user123")
            putJsonObject("preferences") {
                // The three preference weights add up to 1.0.
                put("price", 0.6)
                put("rating", 0.3)
                put("response_time", 0.1)
            }
            put("origin", pickup)
            put("destination", destination)
            put("pickup_time", "15:00")
            put("app_preference", "default")
            put("cost_level", "default")
        }.let { json.encodeToString(JsonObject.serializer(), it) }

        // The endpoint string is passed through TestEnvironmentManager.local before it is used as
        // the request URL.
        val request = Request.Builder()
            .url(TestEnvironmentManager.local("https://intent-matcher.example/match_intent"))
            .post(requestBody.toRequestBody("application/json".toMediaType()))
            .build()

        return try {
            // execute blocks until the reply arrives, and use closes the response on every path,
            // including the throws below.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                val responseBody = response.body?.string() ?: throw IOException("Empty response")

                // Parse response using kotlinx.serialization
                val appName = json.parseToJsonElement(responseBody)
                    .jsonObject["agent_name"]?.jsonPrimitive?.content
                // A body with no agent_name field gives "unknown", the same value the catch
                // returns, so requestTaxi cannot tell a network failure from an unmatched intent.
                appName ?: "unknown"
            }
        } catch (e: Exception) {
            // Any failure, from a non-2xx status or empty body to a body that is not a JSON
            // object, is logged and turned into the fallback instead of being thrown.
            Log.e("APP", "Error matching intent", e)
            "unknown" // Fallback to default
        }
    }

    private fun handleFunctionCall(functionCall: String, context: Context): String {
        try {
            // Given FUNCTION_CALL: nameOrNull=request_taxi
            // argumentsOrNull={"destination_location":"Airport"}, the patterns below yield
            // request_taxi and the braced JSON, which then becomes requestTaxi's argument object.
            var alternateCall = functionCall.substringAfter("FUNCTION_CALL:")

            // Look for known formats like 'nameOrNull=xxx argumentsOrNull={...}'
            val namePattern = Regex("nameOrNull=(\\w+)")
            // The arguments stop at the first closing brace, so they must be a flat JSON object
            // with no nested braces.
            val argsPattern = Regex("argumentsOrNull=(\\{[^}]+\\})")

            // Find the function name and arguments in the string
            val functionNameAlt = namePattern.find(alternateCall)?.groupValues?.get(1)
            val functionArgsAlt = argsPattern.find(alternateCall)?.groupValues?.get(1)

            // Log the extracted values for debugging
            Log.d("VALLANIX", "Function name: $functionNameAlt")
            Log.d("VALLANIX", "Arguments: $functionArgsAlt")

            // If either part is missing, no function runs and the method falls through to
            // "unknown".
            if (!functionNameAlt.isNullOrEmpty() && !functionArgsAlt.isNullOrEmpty()) {
                // Retrieve the function from the map
                val function = availableFunctions[functionNameAlt]
                    ?: throw Exception("Unknown function: $functionNameAlt")

                // Parse the arguments into a JsonObject
                val args = Json.parseToJsonElement(functionArgsAlt).jsonObject

                // Execute the function with the parsed arguments
                return function(args)
            }
        } catch (e: Exception) {
            // Log the exception with detailed information
            Log.e("APP", "Error handling function call", e)
        }
        // Unknown names and unparseable arguments also land here through the catch, so every
        // failure to dispatch returns this same value.
        return "unknown"
    }
}
