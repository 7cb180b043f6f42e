/*
 * Stores text chunks in an ObjectBox box and answers questions about them through plain put and
 * remove calls, exact-match lookups by source, a case-insensitive keyword search, a
 * nearest-neighbour search over chunk embeddings and a set of fixed statistics chosen by question
 * key. Each statistic helper loads every chunk through getAllChunks and filters in memory by
 * source, by a label substring and by a time window. It returns either a count as a decimal string
 * or the newest timestamp as an ISO-8601 instant. The source and keyword methods log and swallow
 * query errors, then release the box's thread resources in a finally block.
 */
package com.telmelio.ai.data

import android.util.Log
import io.objectbox.query.QueryBuilder
import java.time.Instant
import org.koin.core.annotation.Single

@Single
class ChunksDB {

    companion object {
        private const val TAG = "ChunksDB"
    }

    /**
     * Created once when the instance is built, so ObjectBoxStore.store must already be usable at
     * that point.
     */
    private val chunksBox = ObjectBoxStore.store.boxFor(Chunk::class.java)

    fun addChunk(chunk: Chunk) {
        chunksBox.put(chunk)
    }

    /**
     * Removes at most one chunk, the one whose id is chunkId.
     */
    fun removeChunks(chunkId: Long) {
        chunksBox.remove(chunkId)
    }

    /**
     * Loads every stored chunk into memory, and each statistic helper below calls this once, so
     * their cost grows with the whole box.
     */
    fun getAllChunks(): List<Chunk> {
        return chunksBox.all
    }

    fun getChunksBySource(source: String): List<Chunk> {
        // Guard against empty source
        if (source.isBlank()) {
            Log.w(TAG, "Attempting to query chunks with blank source")
            return emptyList()
        }

        return try {
            // eq compares the whole stored source value, not a part of it.
            val query = chunksBox.query(Chunk_.source.eq(source)).build()
            val result = query.find()
            Log.d(TAG, "Found ${result.size} chunks for source: $source")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error querying chunks for source: $source", e)
            emptyList()
        } finally {
            // Ensure thread resources are properly cleaned up
            try {
                // Runs after both the success path and the error path; a failure here is only
                // logged and never replaces the list already chosen for return.
                chunksBox.closeThreadResources()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing thread resources", e)
            }
        }
    }

    fun removeAllChunks() {
        chunksBox.removeAll()
    }

    /**
     * n defaults to 5 and must not be negative, because a negative n makes subList throw.
     */
    fun getSimilarChunks(queryEmbedding: FloatArray, n: Int = 5): List<Pair<Float, Chunk>> {
        // Only 25 candidates are requested, so at most 25 pairs come back even when n is larger.
        val searchLimit = 25

        // Perform the nearest neighbor search
        val query = chunksBox
            .query(Chunk_.chunkEmbedding.nearestNeighbors(queryEmbedding, searchLimit))
            .build()

        // Each hit becomes a (score, chunk) pair, with the double score narrowed to float, kept in
        // the order findWithScores returns.
        val results = query.findWithScores()
            .map { Pair(it.score.toFloat(), it.get()) }
        // minOf keeps the slice inside the list, so 3 hits with n = 5 return all 3, while 25 hits
        // with n = 5 return the first 5.
        return results.subList(0, minOf(results.size, n))
    }

    fun removeChunksBySource(source: String) {
        // Guard against empty source
        if (source.isBlank()) {
            Log.w(TAG, "Attempting to remove chunks with blank source")
            return
        }

        try {
            val query = chunksBox.query(Chunk_.source.eq(source)).build()
            val chunksToRemove = query.find()
            Log.d(TAG, "Removing ${chunksToRemove.size} chunks for source: $source")
            // Deletes every matching chunk in one call, and a source with no chunks deletes
            // nothing.
            chunksBox.remove(chunksToRemove)
        } catch (e: Exception) {
            Log.e(TAG, "Error removing chunks for source: $source", e)
        } finally {
            // Ensure thread resources are properly cleaned up
            try {
                chunksBox.closeThreadResources()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing thread resources", e)
            }
        }
    }

    fun searchChunksByKeyword(keyword: String): List<Chunk> {
        // Guard against empty keyword
        if (keyword.isBlank()) {
            Log.w(TAG, "Attempting to search chunks with blank keyword")
            return emptyList()
        }

        return try {
            // Matches the keyword anywhere in content regardless of case, then sorts the hits by
            // the timestamp property in descending order.
            val query = chunksBox.query()
                .contains(
                    Chunk_.content,
                    keyword,
                    QueryBuilder.StringOrder.CASE_INSENSITIVE
                )
                .orderDesc(Chunk_.timestamp)
                .build()
            val result = query.find()
            Log.d(TAG, "Found ${result.size} chunks containing keyword: $keyword")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error searching chunks for keyword: $keyword", e)
            emptyList()
        } finally {
            // Ensure thread resources are properly cleaned up
            try {
                chunksBox.closeThreadResources()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing thread resources", e)
            }
        }
    }

    /**
     * Unknown keys give "0". Every branch replaces an empty helper result with a default, "0" for
     * counts and the epoch-start instant for latest_ keys. If a helper throws, the catch picks the
     * same default by key, so callers always receive a string.
     */
    fun calculateAnswerByQuestionKey(questionKey: String): String {
        return try {
            when (questionKey) {
                "email_count_7days" -> calculateEmailCount7Days().takeIf { it.isNotEmpty() } ?: "0"
                "shopping_receipts_30days" -> calculateShoppingReceipts30Days().takeIf { it.isNotEmpty() } ?: "0"
                "latest_shopping_receipt" -> calculateLatestShoppingReceipt().takeIf { it.isNotEmpty() } ?: "1970-01-01T00:00:00Z"
                "latest_crypto_receipt" -> calculateLatestCryptoReceipt().takeIf { it.isNotEmpty() } ?: "1970-01-01T00:00:00Z"
                "latest_calendar_event" -> calculateLatestCalendarEvent().takeIf { it.isNotEmpty() } ?: "1970-01-01T00:00:00Z"
                "broker_receipts_30days" -> calculateBrokerReceipts30Days().takeIf { it.isNotEmpty() } ?: "0"
                "ride_receipts_30days" -> calculateRideReceipts30Days().takeIf { it.isNotEmpty() } ?: "0"
                "food_delivery_30days" -> calculateFoodDelivery30Days().takeIf { it.isNotEmpty() } ?: "0"
                "latest_broker_receipt" -> calculateLatestBrokerReceipt().takeIf { it.isNotEmpty() } ?: "1970-01-01T00:00:00Z"
                "calendar_events_30days" -> calculateCalendarEvents30Days().takeIf { it.isNotEmpty() } ?: "0"
                "fresh_delivery_30days" -> calculateFreshDelivery30Days().takeIf { it.isNotEmpty() } ?: "0"
                "discount_receipts_30days" -> calculateDiscountReceipts30Days().takeIf { it.isNotEmpty() } ?: "0"
                else -> "0"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating answer for question key: $questionKey", e)
            when (questionKey) {
                "latest_shopping_receipt", "latest_crypto_receipt", "latest_calendar_event", "latest_broker_receipt" -> "1970-01-01T00:00:00Z"
                else -> "0"
            }
        }
    }

    /**
     * Reads the string as epoch milliseconds, so "1000" becomes "1970-01-01T00:00:01Z"; any text
     * that does not parse as a Long gets the epoch-start string.
     */
    private fun convertTimestampToISO8601(timestamp: String): String {
        return try {
            val timestampLong = timestamp.toLong()
            Instant.ofEpochMilli(timestampLong).toString()
        } catch (e: Exception) {
            // Fallback if timestamp conversion fails
            "1970-01-01T00:00:00Z"
        }
    }

    /**
     * Non-numeric timestamps count as outside the window. The window runs back from now, or
     * forward from now when future is true; a time on the other side of now is outside.
     */
    private fun isWithinDays(timestamp: String, days: Int, future: Boolean = false): Boolean {
        return try {
            val timestampLong = timestamp.toLong()
            val currentTime = System.currentTimeMillis()
            // For days = 30 the Int part is 30*24*60*60 = 2,592,000, and the final 1000L makes it
            // 2,592,000,000 ms as a Long.
            val daysInMillis = days * 24 * 60 * 60 * 1000L
            val difference = if (future) timestampLong - currentTime else currentTime - timestampLong
            // Both ends are inclusive, so a timestamp exactly now or exactly days away counts,
            // while one on the wrong side of now gives a negative difference and fails.
            difference in 0..daysInMillis
        } catch (e: Exception) {
            false
        }
    }

    private fun calculateCalendarEvents30Days(): String {
        // The question asks for the next 30 days, measured forward from the current wall-clock
        // time, so results change as time passes.
        val count = getAllChunks()
            .filter { it.source == "GoogleCalendar" }
            .filter { isWithinDays(it.timestamp, 30, future = true) }
            .count()
        return count.toString()
    }

    /**
     * Non-numeric timestamps rank as 0; if such a chunk still wins, the conversion falls back to
     * epoch start, and with no calendar chunks the elvis gives epoch start.
     */
    private fun calculateLatestCalendarEvent(): String {
        return getAllChunks()
            .filter { it.source == "GoogleCalendar" }
            .maxByOrNull { it.timestamp.toLongOrNull() ?: 0L }
            ?.let { convertTimestampToISO8601(it.timestamp) }
            ?: "1970-01-01T00:00:00Z"
    }

    /**
     * Only chunks whose source is exactly "Gmail" and whose timestamp is between 7 days ago and
     * now are counted.
     */
    private fun calculateEmailCount7Days(): String {
        val count = getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { isWithinDays(it.timestamp, 7) }
            .count()
        return count.toString()
    }

    /**
     * The label test is a substring match, so any label containing "food_receipt" qualifies, and
     * == true drops chunks whose label is null.
     */
    private fun calculateFoodDelivery30Days(): String {
        val count = getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("food_receipt") == true }
            .filter { isWithinDays(it.timestamp, 30) }
            .count()
        return count.toString()
    }

    /**
     * Same pipeline as the food count, with the label substring "fresh_receipt".
     */
    private fun calculateFreshDelivery30Days(): String {
        val count = getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("fresh_receipt") == true }
            .filter { isWithinDays(it.timestamp, 30) }
            .count()
        return count.toString()
    }

    /**
     * Same pipeline with "ride_receipt"; the window runs back 30 days from now.
     */
    private fun calculateRideReceipts30Days(): String {
        val count = getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("ride_receipt") == true }
            .filter { isWithinDays(it.timestamp, 30) }
            .count()
        return count.toString()
    }

    /**
     * Picks the Gmail chunk with the largest numeric timestamp among crypto labels, with the same
     * fallbacks as the calendar version.
     */
    private fun calculateLatestCryptoReceipt(): String {
        return getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("crypto_exchange_receipt") == true }
            .maxByOrNull { it.timestamp.toLongOrNull() ?: 0L }
            ?.let { convertTimestampToISO8601(it.timestamp) }
            ?: "1970-01-01T00:00:00Z"
    }

    /**
     * Shares its label filter with the broker count below; this one returns the newest instant
     * instead of a count.
     */
    private fun calculateLatestBrokerReceipt(): String {
        return getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("stock_broker_receipt") == true }
            .maxByOrNull { it.timestamp.toLongOrNull() ?: 0L }
            ?.let { convertTimestampToISO8601(it.timestamp) }
            ?: "1970-01-01T00:00:00Z"
    }

    /**
     * Counts broker-labelled Gmail chunks from the last 30 days, now included.
     */
    private fun calculateBrokerReceipts30Days(): String {
        val count = getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("stock_broker_receipt") == true }
            .filter { isWithinDays(it.timestamp, 30) }
            .count()
        return count.toString()
    }

    /**
     * Any label containing "shopping_receipt" qualifies, and empty or unparseable results end at
     * epoch start.
     */
    private fun calculateLatestShoppingReceipt(): String {
        return getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("shopping_receipt") == true }
            .maxByOrNull { it.timestamp.toLongOrNull() ?: 0L }
            ?.let { convertTimestampToISO8601(it.timestamp) }
            ?: "1970-01-01T00:00:00Z"
    }

    /**
     * Uses the same label filter as the latest shopping receipt, limited to the past 30 days.
     */
    private fun calculateShoppingReceipts30Days(): String {
        val count = getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("shopping_receipt") == true }
            .filter { isWithinDays(it.timestamp, 30) }
            .count()
        return count.toString()
    }

    /**
     * Matches labels containing "shopping_discount" rather than a receipt label, within the past
     * 30 days.
     */
    private fun calculateDiscountReceipts30Days(): String {
        val count = getAllChunks()
            .filter { it.source == "Gmail" }
            .filter { it.label?.contains("shopping_discount") == true }
            .filter { isWithinDays(it.timestamp, 30) }
            .count()
        return count.toString()
    }
}
