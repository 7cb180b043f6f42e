/*
 * Runs the keyboard's AI features end to end. Before each test, a user signs in through
 * LoginActivity, a host activity shows a focused EditText, RECORD_AUDIO is granted, and
 * PinVoiceInputService is created. The keyboard helper binds the service to the field as the
 * system would, and speak feeds ShadowAudioRecord a synthetic voice. The tests drive the UI by
 * taps and clicks, waiting first for the recommendation row and the stored remaining duration.
 * Because speech and AI replies arrive asynchronously, results are awaited with waitUntil on the
 * field text or the views.
 */
package com.telmelio.ai.keyboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.AppRule
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.service.PinVoiceInputService
import com.telmelio.ai.domain.keyboard.speech.TranscriberManager
import com.telmelio.ai.standins.StandIns
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.waitUntil
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

/**
 * The keyboard's AI jobs against the stand-ins: dictation over the speech websocket, the spoken AI
 * command, recommendations with a rewrite and its undo and redo. A signed-in user types in a field.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardAiTest {
    @get:Rule
    val app = AppRule()

    private lateinit var field: EditText
    private lateinit var ime: PinVoiceInputService

    @Before
    fun signedInUserEditsAField() {
        // OkHttpUtil is a process singleton that keeps the base URL it first saw; each test's
        // stand-in server has a new port.
        OkHttpUtil.getInstance(ApplicationProvider.getApplicationContext()).init()
        // LoginActivity is launched with a view intent carrying the URI from StandIns.signIn().
        // Once it finishes, it is destroyed before the host is built.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(StandIns.signIn()))).setup()
        waitUntil { login.get().isFinishing }
        login.destroy()
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        // RECORD_AUDIO is granted on the application before the service is created, so the voice
        // features here do not open the permission activity.
        shadowOf(host.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Requesting focus and reporting window focus make this field the editor that the input
        // connection targets.
        field = EditText(host.get()).also { host.get().setContentView(it); it.requestFocus(); host.windowFocusChanged(true) }
        ime = Robolectric.buildService(PinVoiceInputService::class.java).create().get()
    }

    /**
     * Resets the field with the caret at its end, binds a fresh input connection, and shows the
     * input view. It returns the window's decor view so the keyboard's ids can be found.
     */
    private fun keyboard(text: String): View {
        field.setText(text)
        field.setSelection(text.length)
        val info = EditorInfo()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        ime.setInputView(ime.onCreateInputView())
        ime.onStartInputView(info, false)
        return ime.window.window!!.decorView
    }

    /** A microphone that hears a voice: a tone whose pitch changes every 200 ms, in real time. */
    private fun speak() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // The sample counter persists across reads, so the waveform stays continuous from one
        // buffer to the next.
        var sample = 0L
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            // Sleeping size/32 ms paces the source at real time. A read of size bytes holds size/2
            // 16-bit samples, which works out to 16 samples per millisecond, or 16 kHz. For
            // example, a 3200-byte read sleeps 100 ms.
            Thread.sleep(size / 32L)
            for (i in 0 until size / 2) {
                // The frequency term steps every 3200 samples, which is 200 ms at 16 kHz, and
                // cycles through 7 steps. An amplitude of 9000 stays inside the 16-bit range.
                val t = sample++
                val v = (9000 * sin(t * (0.05 + (t / 3200 % 7) * 0.04))).toInt()
                // Each sample is written little-endian: the low byte first, then the high byte.
                data[offset + 2 * i] = v.toByte()
                data[offset + 2 * i + 1] = (v shr 8).toByte()
            }
            // Only whole samples are reported, so an odd size drops its last byte.
            return size - size % 2
        }
    })

    /**
     * Sends a press and a release as raw touch events; the microphone button is driven this way.
     */
    private fun View.tap(id: Int) {
        val v = requireViewById<View>(id)
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    private fun recommendations(view: View): ViewGroup {
        val row = view.requireViewById<ViewGroup>(R.id.recommendation_row_1_container)
        // Waits until the row has children and MMKVManager's remaining duration is above 2.
        waitUntil { row.childCount > 0 && MMKVManager.getRemainingDuration() > 2 }
        return row
    }

    /** Opens the command page (the logo) over [text] and speaks until the recogniser's words show. */
    private fun speakCommand(text: String): View {
        val view = keyboard(text)
        recommendations(view)
        speak()
        // The logo opens the command page, and speech is already flowing when it does.
        view.requireViewById<View>(R.id.cartoon_logo).performClick()
        val spoken = view.requireViewById<TextView>(R.id.transcription_text)
        waitUntil { spoken.text.isNotBlank() }
        return view
    }

    @Test
    fun dictationTypesWhatTheRecogniserHeard() {
        val view = keyboard("")
        recommendations(view)
        speak()
        view.tap(R.id.btn_microphone)
        // Speaks for 1.5 seconds of wall time between the two taps, because the audio source only
        // produces data in real time.
        val talking = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > talking }
        view.tap(R.id.btn_microphone)
        // The second tap ends dictation. The recogniser's text reaches the field asynchronously,
        // so the test polls for it.
        waitUntil { field.text.isNotBlank() }
    }

    @Test
    fun recommendedCommandRewritesTheFieldAndUndoRedoRestoreItExactly() {
        // The double space is part of the input, and undo must restore it character for character.
        val original = "hello there  i think we should meet on friday"
        val view = keyboard(original)
        // Clicks the first recommendation, then waits until the field changes.
        recommendations(view).getChildAt(0).performClick()
        waitUntil { field.text.toString() != original }
        val rewritten = field.text.toString()
        view.requireViewById<View>(R.id.btn_undo).performClick()
        // Undo and redo are each checked only after idling the main looper.
        ShadowLooper.idleMainLooper()
        assertEquals(original, field.text.toString())
        view.requireViewById<View>(R.id.btn_redo).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(rewritten, field.text.toString())
    }

    @Test
    fun spokenCommandIsAppliedToTheField() {
        val view = speakCommand("see you at noon")
        view.requireViewById<View>(R.id.btn_confirm).performClick()
        waitUntil { field.text.toString() != "see you at noon" }
        assertNotEquals("", field.text.toString())
        // After the command is confirmed, the microphone button is visible again.
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.btn_microphone).visibility)
    }

    @Test
    fun cancelledCommandLeavesTheFieldUnchanged() {
        val view = speakCommand("see you at seven")
        view.requireViewById<View>(R.id.btn_cancel).performClick()
        // Waits for the transcriber to report no active session before checking that the field is
        // untouched.
        waitUntil { !TranscriberManager.getInstance().isTranscriptionActive() }
        ShadowLooper.idleMainLooper()
        assertEquals("see you at seven", field.text.toString())
    }

    @Test
    fun doneBeforeTheSessionOpensEndsItQuietly() {
        val view = keyboard("see you at noon")
        recommendations(view)
        // There is no speak() here: the command page is opened and confirmed at once, before any
        // transcription has arrived.
        view.requireViewById<View>(R.id.cartoon_logo).performClick()
        view.requireViewById<View>(R.id.btn_confirm).performClick()
        val later = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > later }
        // After a second, no error text is expected, the field must be unchanged, and the
        // microphone button must be back.
        assertFalse(view.requireViewById<TextView>(R.id.ai_command_text).text.contains("Error"))
        assertEquals("see you at noon", field.text.toString())
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.btn_microphone).visibility)
    }
}
