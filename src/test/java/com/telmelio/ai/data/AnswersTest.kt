package com.telmelio.ai.data

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.domain.usecase.ChunksUseCase
import com.telmelio.ai.domain.usecase.QAUseCaseLocalLLM
import com.telmelio.ai.mnn.download.ModelDownloadManager
import com.telmelio.ai.service.GodNodeService
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Answering over memories (jobs 29 and 11) through the on-device runtime stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AnswersTest {
    private val koin get() = GlobalContext.get()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        stopKoin()
        ObjectBoxStore.store.close()
    }

    private fun ask(query: String): QueryResult {
        val result = CompletableFuture<QueryResult>()
        koin.get<QAUseCaseLocalLLM>().getAnswer(query, "") { result.complete(it) }
        return result.get(10, TimeUnit.SECONDS)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun localLlmAnswersWithTheClosestMemory() {
        val chunks = koin.get<ChunksUseCase>()
        chunks.addChunk("GoogleCalendar", "Dentist appointment on Tuesday at 3 PM")
        chunks.addChunk("GoogleCalendar", "Team lunch at the harbour on Friday")

        val answer = ask("When is my dentist appointment?")

        assertEquals("User Query: When is my dentist appointment?", answer.response)
        assertEquals(listOf("Dentist appointment on Tuesday at 3 PM"), answer.context.map { it.context })
    }

    @Test
    fun localLlmEmailFunctionOpensTheMailApp() {
        val answer = ask("<nexa_9>(sam@mail.example, 'Lunch', 'See you at noon')")

        assertEquals("Sending email...", answer.response)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("sam@mail.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("See you at noon", intent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
