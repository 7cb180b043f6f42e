/*
 * Fetches AI command suggestions for the keyboard from the context the caller passes in: typed
 * text, app, package, page content and clipboard. getRecommendations hashes those five inputs into
 * a key. It first checks a single cached entry held in MMKVManager, then posts to the API, then
 * falls back to a fixed built-in list. Only a successful, non-empty server reply is sorted, cached
 * and returned. Every other path ends in the defaults, so callers always receive Result.success.
 * The cache holds one slot (commands JSON, timestamp, key), written together by
 * cacheRecommendations and checked together by getCachedRecommendations.
 */
package com.telmelio.ai.domain.keyboard.service

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.TestEnvironmentManager
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecommendationService(private val context: Context) {

    private val okHttpUtil = OkHttpUtil.getInstance(context)
    private val gson = Gson()

    companion object {
        private const val TAG = "RecommendationService"
        // Relative path handed to okHttpUtil.post.
        private const val API_PATH = "personal_ai/ime/commands/recommended"
        // Cache for 10 days
        private const val CACHE_DURATION_MS = 10 * 24 * 60 * 60 * 1000L // 10 days in milliseconds
    }

    /**
     * Get recommended commands based on context information
     * @param originalContent Original typed content
     * @param appName App name
     * @param packageName App package name
     * @param fullContent Full content extracted from page
     * @param clipboardText Content from clipboard
     * @param forceRefresh Force refresh and bypass cache
     * @return List of recommended commands, or the default recommendations if the request fails
     */
    suspend fun getRecommendations(
        originalContent: String? = null,
        appName: String? = null,
        packageName: String? = null,
        fullContent: String? = null,
        clipboardText: String? = null,
        forceRefresh: Boolean = false
    ): Result<List<RecommendationCommand>> = withContext(Dispatchers.IO) {
        // Wraps key hashing, cache reads and the network call, so that any exception still
        // resolves to the default list and never to a failed Result.
        try {
            // Generate cache key based on content
            val cacheKey = generateCacheKey(originalContent, appName, packageName, fullContent, clipboardText)

            // Check cache first (unless force refresh)
            if (!forceRefresh) {
                // A hit skips the network entirely and returns the list in its stored order, which
                // was already sorted by sortOrder before caching.
                val cachedRecommendations = getCachedRecommendations(cacheKey)
                if (cachedRecommendations != null) {
                    Log.d(TAG, "Returning cached recommendations, count: ${cachedRecommendations.size}")
                    return@withContext Result.success(cachedRecommendations)
                }
            } else {
                Log.d(TAG, "Force refresh requested, skipping cache")
            }

            // Null inputs become empty strings, so the server always sees all five keys.
            val requestBody = mapOf(
                "original_content" to (originalContent ?: ""),
                "app_name" to (appName ?: ""),
                "package" to (packageName ?: ""),
                "full_content" to (fullContent ?: ""),
                "clipboard_text" to (clipboardText ?: "")
            )

            Log.d(TAG, "Requesting AI recommendations")

            val result = okHttpUtil.post(API_PATH, requestBody)
            // Both branches wrap their outcome in Result.success, so a network error surfaces to
            // the caller only as the default list, not as a failure.
            result.fold(
                onSuccess = { json ->
                    try {
                        // A parse error here falls into the inner catch below and yields the
                        // defaults.
                        val response = gson.fromJson(json, RecommendationResponse::class.java)

                        // Store remaining duration if available
                        response.remainingDuration?.let { duration ->
                            MMKVManager.saveRemainingDuration(duration)
                            // The remaining duration is saved whenever present, before the success
                            // check, so even a failed or empty reply updates it.
                            Log.d(TAG, "Stored remaining duration: $duration seconds")
                        }

                        // Only this branch writes the cache, so default lists are never cached and
                        // the next call retries the network.
                        if (response.success && response.commands.isNotEmpty()) {
                            // sortedBy is stable and ascending, so commands with equal sortOrder
                            // keep the server's relative order.
                            val sortedCommands = response.commands.sortedBy { it.sortOrder }

                            // Cache the successful response
                            cacheRecommendations(sortedCommands, cacheKey)

                            Log.d(TAG, "Successfully got ${sortedCommands.size} recommendations")
                            Result.success(sortedCommands)
                        } else {
                            // An empty command list is treated like success=false and replaced by
                            // the defaults.
                            Log.w(TAG, "API returned empty or failed response: ${response.message}")
                            // Return default recommendations
                            Result.success(getDefaultRecommendations())
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse recommendations response", e)
                        // Return default recommendations
                        Result.success(getDefaultRecommendations())
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "Failed to get recommendations from API", error)
                    // Return default recommendations
                    Result.success(getDefaultRecommendations())
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error getting recommendations", e)
            // Return default recommendations
            Result.success(getDefaultRecommendations())
        }
    }

    /**
     * Get cached recommendations if they exist and are still valid
     */
    private fun getCachedRecommendations(cacheKey: String): List<RecommendationCommand>? {
        return try {
            // Expiry uses wall-clock millis, so a device clock change can shorten or extend the
            // window.
            val cachedTimestamp = MMKVManager.getRecommendationTimestamp()
            val currentTime = System.currentTimeMillis()

            // Check if cache has expired
            if (currentTime - cachedTimestamp > CACHE_DURATION_MS) {
                // Ten days is 864,000,000 ms, and the comparison is strict: an entry exactly that
                // old is still valid, one millisecond older is not.
                Log.d(TAG, "Cache expired, timestamp: $cachedTimestamp, current: $currentTime")
                return null
            }

            // Check if cache key matches
            val storedCacheKey = MMKVManager.getRecommendationCacheKey()
            // Only one key is stored, so a request with different context invalidates the lookup,
            // and caching its reply replaces the previous entry.
            if (storedCacheKey != cacheKey) {
                Log.d(TAG, "Cache key mismatch, cached: $storedCacheKey, requested: $cacheKey")
                return null
            }

            // Try to get cached commands
            val cachedCommandsJson = MMKVManager.getRecommendationCommands()
            if (!cachedCommandsJson.isNullOrEmpty()) {
                // Deserializes as an array, matching how cacheRecommendations serialized the list;
                // malformed JSON is caught below and treated as a miss.
                val recommendations = gson.fromJson(cachedCommandsJson, Array<RecommendationCommand>::class.java).toList()
                Log.d(TAG, "Found valid cache with ${recommendations.size} commands")
                return recommendations
            }

            // Reached when the timestamp and key match but the stored commands are null or empty.
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error reading cached recommendations", e)
            null
        }
    }

    /**
     * Cache the recommendations with timestamp and cache key
     */
    private fun cacheRecommendations(recommendations: List<RecommendationCommand>, cacheKey: String) {
        // Commands, timestamp and key are written as one entry. A failure partway is only logged,
        // and the caller still returns the fresh list.
        try {
            val commandsJson = gson.toJson(recommendations)
            MMKVManager.saveRecommendationCommands(commandsJson)
            MMKVManager.saveRecommendationTimestamp(System.currentTimeMillis())
            MMKVManager.saveRecommendationCacheKey(cacheKey)
            Log.d(TAG, "Cached ${recommendations.size} recommendations")
        } catch (e: Exception) {
            Log.e(TAG, "Error caching recommendations", e)
        }
    }

    /**
     * Generate a cache key based on content parameters
     */
    private fun generateCacheKey(
        originalContent: String?,
        appName: String?,
        packageName: String?,
        fullContent: String?,
        clipboardText: String?
    ): String {
        // Nulls are joined as empty fields, e.g. ("hi", null, "com.x", null, null) becomes
        // "hi||com.x||", so null and "" produce the same key.
        val contentString = listOf(originalContent, appName, packageName, fullContent, clipboardText)
            .joinToString("|") { it ?: "" }

        // Use MD5 hash for consistent cache key
        return try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(contentString.toByteArray())
            // Each of the 16 digest bytes is formatted as two lowercase hex digits, giving a
            // 32-character key.
            digest.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            // Used only if MD5 is unavailable. It gives a shorter decimal key that can collide
            // more readily.
            contentString.hashCode().toString()
        }
    }

    /**
     * Get default recommendations as fallback
     */
    private fun getDefaultRecommendations(): List<RecommendationCommand> {
        // Built fresh on each call and never cached. Entries are already in ascending sortOrder
        // (1, 2, 4), so no sorting is applied.
        return listOf(
            RecommendationCommand(
                commandId = "refine",
                name = "Refine",
                description = "Optimize content for better engagement",
                icon = TestEnvironmentManager.local("https://static.keyboard-app.example/ime/ai-command-logo.png"),
                prompt = "Please refine and optimize the following content to make it more engaging and suitable for the target platform. Keep the original meaning but improve clarity, tone, and impact.",
                commandType = "builtin",
                sortOrder = 1,
                isActive = true
            ),
            RecommendationCommand(
                commandId = "translate_en",
                name = "Translate to English",
                description = "Translate content to English",
                icon = TestEnvironmentManager.local("https://static.keyboard-app.example/ime/ai-command-logo.png"),
                prompt = "Please translate the following content to English. Maintain the original tone and meaning while making it natural in the target language.",
                commandType = "builtin",
                sortOrder = 2,
                isActive = true
            ),
            RecommendationCommand(
                commandId = "expand",
                name = "Expand",
                description = "Add more details and context",
                icon = TestEnvironmentManager.local("https://static.keyboard-app.example/ime/ai-command-logo.png"),
                prompt = "Please expand the following content by adding relevant details, examples, or supporting information. Keep the original perspective, voice, and intent unchanged. Do not introduce new viewpoints or change the author's stance. Simply provide more substance around the same topic.",
                commandType = "builtin",
                sortOrder = 4,
                isActive = true
            )
        )
    }
}
