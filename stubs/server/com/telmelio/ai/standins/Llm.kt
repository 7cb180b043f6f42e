// Stand-ins for the remote LLM and the taxi intent matcher.
// - Remote LLM (domain/llm OpenaiRemoteAPI): an OpenAI-style POST .../chat/completions (also with
//   "stream": true), for the bearer key StandIns.llmKey. It answers from the input messages: a ride
//   request ("taxi/cab/ride/uber/lyft ... to X") becomes
//   `FUNCTION_CALL: nameOrNull=request_taxi argumentsOrNull={...}` as QAUseCase parses it; any other
//   question is answered with the context line sharing the most words with it.
// - Taxi intent matcher (QAUseCase.matchTransportIntent): POST /match_intent picks the ride app whose
//   price, rating and response time, computed from the trip, score best under the request's weights.
package com.telmelio.ai.standins

import com.google.gson.JsonElement
import okhttp3.mockwebserver.MockResponse

object Llm {
    private val STOP = setOf("the", "and", "for", "you", "your", "what", "when", "how", "many", "did", "was", "are", "with",
        "have", "has", "that", "this", "from", "who", "which", "where", "does", "answer", "question", "context", "query")
    private val LABEL = Regex("^(question|query|user)\\s*:\\s*", RegexOption.IGNORE_CASE)

    fun chat(r: Req): MockResponse {
        if (r.method != "POST") fail(405, "Use POST")
        if (r.header("Authorization") != "Bearer ${StandIns.llmKey}") fail(401, "Invalid API key")
        val messages = (r.json.getAsJsonArray("messages") ?: fail(400, "messages is required")).map { it.asJsonObject }
        // The OpenAI API accepts a conversation with no user message, but this stub rejects it
        // with 400.
        val user = messages.lastOrNull { it.str("role") == "user" }?.let { text(it.get("content")) } ?: fail(400, "A user message is required")
        val content = answer(user, messages.joinToString("\n") { text(it.get("content")) })
        val id = "chatcmpl-" + hex(sha256(user + System.nanoTime())).take(16)
        val model = r.json.str("model").ifEmpty { "stand-in" }
        val created = System.currentTimeMillis() / 1000
        if (r.json.get("stream")?.asBoolean == true) {
            // Each chunk's delta carries only content, whereas the OpenAI API also sends role
            // assistant in the first chunk's delta.
            val events = content.split(Regex("(?<= )")).map { mapOf("delta" to mapOf("content" to it), "finish_reason" to null) } +
                listOf(mapOf("delta" to emptyMap<String, Any>(), "finish_reason" to "stop"))
            return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.joinToString("") {
                "data: " + gson.toJson(mapOf("id" to id, "object" to "chat.completion.chunk", "created" to created, "model" to model,
                    "choices" to listOf(it + ("index" to 0)))) + "\n\n"
            } + "data: [DONE]\n\n")
        }
        // Token counts here are counts of whitespace-separated words, unlike the OpenAI API, whose
        // usage fields count model tokens.
        val promptTokens = messages.sumOf { text(it.get("content")).split(Regex("\\s+")).size }
        val outTokens = content.split(Regex("\\s+")).size
        return json(mapOf("id" to id, "object" to "chat.completion", "created" to created, "model" to model,
            "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop")),
            "usage" to mapOf("prompt_tokens" to promptTokens, "completion_tokens" to outTokens, "total_tokens" to promptTokens + outTokens)))
    }

    private fun text(e: JsonElement?): String = when {
        e == null || e.isJsonNull -> ""
        e.isJsonArray -> e.asJsonArray.joinToString("\n") { p -> p.asJsonObject.str("text") }
        else -> e.asString
    }

    private fun words(s: String) = Regex("[a-z0-9]+").findAll(s.lowercase()).map { it.value }.filter { it.length > 2 && it !in STOP }.toSet()

    /** The reply to the user message [user], with every message's text as [all]. */
    fun answer(user: String, all: String): String {
        val lines = user.lines().map(String::trim).filter(String::isNotEmpty)
        val query = (lines.lastOrNull { it.endsWith("?") || LABEL.containsMatchIn(it) } ?: lines.lastOrNull { !Regex("^\\w+\\s*:$").matches(it) } ?: "")
            .replace(LABEL, "")
        if (Regex("\\b(taxi|cab|ride|uber|lyft)\\b", RegexOption.IGNORE_CASE).containsMatchIn(query)) {
            val to = Regex("\\bto ([^.,?!]+)", RegexOption.IGNORE_CASE).find(query)?.groupValues?.get(1)?.trim()
            val from = Regex("\\bfrom (.+?)(?= to |[.,?!]|$)", RegexOption.IGNORE_CASE).find(query)?.groupValues?.get(1)?.trim()
            if (to != null) return "FUNCTION_CALL: nameOrNull=request_taxi argumentsOrNull=" +
                gson.toJson(mapOf("pickup_location" to (from ?: "my_location"), "destination_location" to to))
        }
        val q = words(query)
        val best = all.lines().map(String::trim).filter { it.isNotEmpty() && !it.contains(query) }.maxByOrNull { (words(it) intersect q).size }
        return if (best == null || (words(best) intersect q).isEmpty()) "I could not find that in your data." else best
    }

    fun matchIntent(r: Req): MockResponse {
        val b = r.json
        if (b.str("category") != "TRANSPORT") fail(404, "No agent serves the category ${b.str("category")}")
        val origin = b.str("origin")
        val destination = b.str("destination").ifEmpty { fail(400, "destination is required") }
        val km = 2 + Math.floorMod(seedOf("$origin>$destination"), 280L) / 10.0
        val prefs = b.getAsJsonObject("preferences")
        val (wPrice, wRating, wTime) = listOf("price", "rating", "response_time").map { prefs?.get(it)?.asDouble ?: (1 / 3.0) }
        val offers = listOf(Triple("Uber", 2.5, 1.6), Triple("Lyft", 2.0, 1.75)).map { (name, base, perKm) ->
            Triple(name, Math.round((base + perKm * km) * 100) / 100.0, 2 + Math.floorMod(seedOf("$name:$origin"), 9L).toInt())
        }
        val ratings = mapOf("Uber" to 4.8, "Lyft" to 4.7)
        val minPrice = offers.minOf { it.second }
        val minEta = offers.minOf { it.third }
        val scored = offers.map { (name, price, eta) ->
            name to wPrice * minPrice / price + wRating * ratings.getValue(name) / 5 + wTime * minEta.toDouble() / eta
        }
        val agent = offers.find { it.first.equals(b.str("app_preference"), true) }?.first ?: scored.maxBy { it.second }.first
        return json(mapOf("agent_name" to agent, "category" to "TRANSPORT", "distance_km" to km,
            "candidates" to offers.map { (name, price, eta) -> mapOf("agent_name" to name, "price" to price, "rating" to ratings[name],
                "response_time_min" to eta, "score" to Math.round(scored.toMap().getValue(name) * 1000) / 1000.0) }))
    }
}
