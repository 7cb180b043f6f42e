/*
 * Tests question answering over stored memories and the evaluation questions, with every component
 * resolved from Koin's global context. Memories are written through ChunksUseCase or ChunksDB, and
 * then the local or remote QA use case, or GodNodeService, is asked a question. Answers arrive on
 * callbacks, so each test completes a CompletableFuture and blocks on it for at most 10 seconds.
 * The service test sets up the model directory and the pending QAItems before it creates the
 * service, then polls until the QA database reports the task complete.
 */
package com.telmelio.ai.data

import com.telmelio.ai.AppRule
import com.telmelio.ai.waitUntil
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.domain.usecase.ChunksUseCase
import com.telmelio.ai.domain.usecase.QAUseCase
import com.telmelio.ai.domain.usecase.QAUseCaseLocalLLM
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import com.telmelio.ai.mnn.download.ModelDownloadManager
import com.telmelio.ai.service.GodNodeService
import org.robolectric.Robolectric
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Answering over memories, and the evaluation questions, through the on-device runtime stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AnswersTest {
    /**
     * This is a getter, not a stored value, so each access reads whichever Koin instance is
     * current at that moment.
     */
    private val koin get() = GlobalContext.get()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rule = AppRule()

    /**
     * The callback completes the future and the test thread waits on it. If no answer arrives
     * within 10 seconds, get throws TimeoutException and the test fails.
     */
    private fun ask(query: String): QueryResult {
        val result = CompletableFuture<QueryResult>()
        koin.get<QAUseCaseLocalLLM>().getAnswer(query, "") { result.complete(it) }
        return result.get(10, TimeUnit.SECONDS)
    }


    @Test
    fun localLlmAnswersWithTheClosestMemory() {
        val chunks = koin.get<ChunksUseCase>()
        chunks.addChunk("GoogleCalendar", "Dentist appointment on Tuesday at 3 PM")
        chunks.addChunk("GoogleCalendar", "Team lunch at the harbour on Friday")

        val answer = ask("When is my dentist appointment?")

        // The reply echoes the query after a "User Query: " prefix. The context holds only the
        // dentist chunk, so the lunch memory is expected to be left out.
        assertEquals("User Query: When is my dentist appointment?", answer.response)
        assertEquals(listOf("Dentist appointment on Tuesday at 3 PM"), answer.context.map { it.context })
    }

    @Test
    fun remoteLlmAnswersWithTheClosestMemory() {
        koin.get<ChunksUseCase>().addChunk("GoogleCalendar", "Dentist appointment on Tuesday at 3 PM")
        val result = CompletableFuture<QueryResult>()
        // The template carries #CONTEXT# and #QUERY# markers. The test expects the reply to be
        // exactly the stored memory's text.
        koin.get<QAUseCase>().getAnswer("When is my dentist appointment?", "#CONTEXT#\nQuestion: #QUERY#") { result.complete(it) }
        assertEquals("Dentist appointment on Tuesday at 3 PM", result.get(10, TimeUnit.SECONDS).response)
    }

    @Test
    fun localLlmEmailFunctionOpensTheMailApp() {
        // The query is written in the function-call form the local path acts on. Instead of an
        // answer drawn from memories, the reply is expected to be "Sending email..." and a mail
        // activity is expected to start.
        val answer = ask("<nexa_9>(sam@mail.example, 'Lunch', 'See you at noon')")

        assertEquals("Sending email...", answer.response)
        // The activity can start after the answer callback has fired, so the test polls before it
        // takes the intent.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // EXTRA_EMAIL is an array, and single() also fails if more than one recipient was set.
        assertEquals("sam@mail.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("See you at noon", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun godNodeServiceAnswersPendingQuestions() {
        // Creates the directory the download manager reports for this model name and writes a
        // config.json into it before the service is created.
        val modelDir = ModelDownloadManager.getInstance(app).getDownloadedFile("taobao-mnn/Qwen2.5-0.5B-Instruct-MNN")
        modelDir.mkdirs()
        File(modelDir, "config.json").writeText("{}")
        // One Gmail chunk is stamped with the current time, so the seven-day email count asked for
        // below should be 1.
        koin.get<ChunksDB>().addChunk(Chunk(source = "Gmail", timestamp = System.currentTimeMillis().toString()))
        val qaItems = koin.get<QAItemDB>()
        // The first item is typed client_answer and has no standard answer, which the service is
        // expected to compute. The second item already carries its standard answer.
        qaItems.addQAItems(listOf(
            QAItem(questionKey = "email_count_7days", question = "How many emails this week?", type = "client_answer"),
            QAItem(questionKey = "1", question = "What is the user's Twitter handle?", standardAnswer = "smile_twitter"),
        ))

        val service = Robolectric.buildService(GodNodeService::class.java).create()
        // The service is destroyed only once the QA database reports the task complete, so it is
        // not stopped partway through.
        waitUntil { qaItems.isGodNodeTaskCompleted() }
        service.destroy()

        val counted = qaItems.findByQuestionKey("email_count_7days")!!
        assertEquals("1", counted.standardAnswer)
        // The stored llmAnswer is expected to be the question, then the computed answer, then the
        // trailing prompt text, joined exactly as shown.
        assertEquals("How many emails this week? Answer: 1, Repeat The Answer:", counted.llmAnswer)
        assertTrue(qaItems.findByQuestionKey("1")!!.llmAnswer.contains("smile_twitter"))
    }
}
