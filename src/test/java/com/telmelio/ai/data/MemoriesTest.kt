/*
 * Checks the memory store held in Koin in two ways: similarity search over chunks added through
 * ChunksUseCase, and the answers ChunksDB computes for fixed question keys. Chunk timestamps are
 * epoch milliseconds stored as strings. They are placed in whole days around the current time, so
 * each counting window picks a known set of chunks.
 */
package com.telmelio.ai.data

import com.telmelio.ai.AppRule
import com.telmelio.ai.waitUntil
import com.telmelio.ai.domain.usecase.ChunksUseCase
import com.telmelio.ai.domain.usecase.QAUseCase
import com.telmelio.ai.domain.usecase.QAUseCaseLocalLLM
import com.telmelio.ai.domain.usecase.QAUseCaseLocalMLC
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Memories in the app's Koin container as HIPINApplication starts it. */
@RunWith(RobolectricTestRunner::class)
class MemoriesTest {
    private val koin get() = GlobalContext.get()

    @get:Rule
    val rule = AppRule()

    @Test
    fun addedChunkIsFirstForItsOwnText() {
        // The three QA use cases are resolved before any chunk is added. The test only requests
        // them and never uses them afterwards.
        koin.get<QAUseCase>()
        koin.get<QAUseCaseLocalLLM>()
        koin.get<QAUseCaseLocalMLC>()
        val chunks = koin.get<ChunksUseCase>()
        val texts = listOf(
            "Weekly AI model training review at 10 AM",
            "Dinner with Sam on Friday at the harbour",
            "Flight to Tokyo departs Monday morning",
        )
        texts.forEach { chunks.addChunk("GoogleCalendar", it) }
        for (text in texts) {
            // Each text, when queried against itself, must come back as the top hit. The chunk is
            // the second element of each returned pair.
            assertEquals(text, chunks.getSimilarChunks(text, limit = 3).first().second.content)
        }
    }

    @Test
    fun answersByQuestionKeyCountAndDateTheRightChunks() {
        val db = koin.get<ChunksDB>()
        // The time is read once, so every timestamp and the expected latest date share the same
        // base.
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        fun add(source: String, daysFromNow: Long, vararg labels: String) =
            db.addChunk(Chunk(source = source, timestamp = (now + daysFromNow * day).toString(), label = labels.toList()))
        add("Gmail", -2, "shopping_receipt")
        add("Gmail", -10, "shopping_receipt")
        add("Gmail", -40, "shopping_receipt")
        add("GoogleCalendar", 5)
        add("GoogleCalendar", -5)
        add("GoogleCalendar", 60)

        // Of the Gmail chunks at 2, 10 and 40 days back, only the one 2 days old falls within 7
        // days, which gives "1".
        assertEquals("1", db.calculateAnswerByQuestionKey("email_count_7days"))
        // The receipts 2 and 10 days old fall within 30 days and the one 40 days old does not,
        // which gives "2".
        assertEquals("2", db.calculateAnswerByQuestionKey("shopping_receipts_30days"))
        // The latest receipt is returned as the ISO-8601 instant of its timestamp, here the one 2
        // days back.
        assertEquals(Instant.ofEpochMilli(now - 2 * day).toString(), db.calculateAnswerByQuestionKey("latest_shopping_receipt"))
        // "next 30 days": neither the past event nor the one 60 days ahead
        assertEquals("1", db.calculateAnswerByQuestionKey("calendar_events_30days"))
        // With no matching chunk, the date answer is the epoch start. An unknown key gives "0".
        assertEquals("1970-01-01T00:00:00Z", db.calculateAnswerByQuestionKey("latest_crypto_receipt"))
        assertEquals("0", db.calculateAnswerByQuestionKey("no_such_question"))
    }
}
