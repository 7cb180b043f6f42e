/*
 * Tests the input method's keys and buttons against an EditText in a host activity. field and ime
 * are lazy, so the host activity and the service are built on first use inside each test, after
 * the rule has been applied. edit binds the service through its InputMethod interface and shows
 * the input view, and qwerty also switches to the letters page. press clicks a view and then idles
 * the main looper so that posted UI work runs before the assertions. The tests cover letters,
 * shift and caps lock, held backspace, the return key, the clipboard preview, microphone
 * permission and settings.
 */
package com.telmelio.ai.keyboard

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.telmelio.ai.AppRule
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.service.PinVoiceInputService
import com.telmelio.ai.domain.keyboard.service.VoiceInputPermissionActivity
import com.telmelio.ai.utils.MMKVManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The input method in its host: Robolectric starts the service over a text field being edited. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    @get:Rule
    val app = AppRule()

    private val field by lazy {
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        // Requesting focus and reporting window focus make the field the focused editor for the
        // input connection.
        EditText(host.get()).also { host.get().setContentView(it); it.requestFocus(); host.windowFocusChanged(true) }
    }
    private val ime by lazy { Robolectric.buildService(PinVoiceInputService::class.java).create().get() }

    /** Starts input on [field] as the system would, shows the keyboard and returns its view. */
    private fun edit(configure: EditText.() -> Unit = {}): View {
        field.configure()
        val info = EditorInfo()
        // onCreateInputConnection fills info with the field's input type and IME options, which
        // are then passed to startInput and onStartInputView.
        val connection = field.onCreateInputConnection(info)
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        ime.setInputView(ime.onCreateInputView())
        ime.onStartInputView(info, false)
        // The input view sits inside the service window's decor view, which is where the tests
        // look up key ids.
        return ime.window.window!!.decorView
    }

    /** The letters page: the voice keyboard's keyboard button switches to it. */
    private fun qwerty(configure: EditText.() -> Unit = {}): View {
        val view = edit(configure)
        view.press(R.id.btn_keyboard_mode)
        // Advances the main looper by 700 ms so that delayed work posted by the mode switch has
        // run before keys are looked up.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS)
        return view
    }

    private fun View.press(id: Int) {
        requireViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun inputViewIsTheVoiceKeyboard() {
        val view = ime.onCreateInputView()
        assertNotNull(view.requireViewById<View>(R.id.btn_microphone))
        assertNotNull(view.requireViewById<View>(R.id.recommendation_row_1_container))
    }

    @Test
    fun qwertyKeyCommitsItsLetterToTheField() {
        val keys = qwerty()
        // The q key's label confirms that the letters page is showing.
        assertEquals("q", keys.requireViewById<Button>(R.id.key_q).text.toString())
        keys.press(R.id.key_h)
        keys.press(R.id.key_i)
        keys.press(R.id.key_space)
        assertEquals("hi ", field.text.toString())
    }

    @Test
    fun shiftUppercasesOneLetterAndDoubleTapLocksCaps() {
        val keys = qwerty()
        // Two quick shift presses lock caps, so both c and d come out uppercase and the d key's
        // label reads "D".
        keys.press(R.id.key_shift)
        keys.press(R.id.key_shift)
        keys.press(R.id.key_c)
        keys.press(R.id.key_d)
        assertEquals("D", keys.requireViewById<Button>(R.id.key_d).text.toString())
        // One shift press while caps is locked returns to lower case, so e is typed lowercase.
        keys.press(R.id.key_shift)
        keys.press(R.id.key_e)
        // Waits 350 ms of real time so that the next shift press is not read as a double tap.
        Thread.sleep(350)
        keys.press(R.id.key_shift)
        // This shift applies to one letter only: F is uppercase and g is not.
        keys.press(R.id.key_f)
        keys.press(R.id.key_g)
        assertEquals("CDeFg", field.text.toString())
    }

    @Test
    fun backspaceDeletesOnceThenRepeatsWhileHeld() {
        // The caret is placed at 11, the end of "hello world".
        val keys = qwerty { setText("hello world"); setSelection(11) }
        val delete = keys.requireViewById<View>(R.id.key_delete)
        fun touch(action: Int) = delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        // A short press deletes one character.
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        ShadowLooper.idleMainLooper()
        assertEquals("hello worl", field.text.toString())
        touch(MotionEvent.ACTION_DOWN)
        // Holding the key for 850 ms of looper time makes it repeat, removing " worl" (5
        // characters) to leave "hello".
        ShadowLooper.idleMainLooper(850, TimeUnit.MILLISECONDS)
        touch(MotionEvent.ACTION_UP)
        ShadowLooper.idleMainLooper()
        assertEquals("hello", field.text.toString())
    }

    @Test
    fun enterRunsTheFieldsActionOrBreaksTheLine() {
        var action = -1
        val keys = qwerty {
            // For a single-line field with IME_ACTION_SEND, the return key is expected to be
            // labelled "Send" and to pass that action id to the listener.
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEND
            setOnEditorActionListener { _, id, _ -> action = id; true }
        }
        assertEquals("Send", keys.requireViewById<Button>(R.id.key_return).text.toString())
        keys.press(R.id.key_return)
        assertEquals(EditorInfo.IME_ACTION_SEND, action)

        // The listener is cleared and input is rebound as multi-line, so return is expected to
        // insert a newline.
        field.setOnEditorActionListener(null)
        val lines = edit { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        lines.press(R.id.key_a)
        lines.press(R.id.key_return)
        lines.press(R.id.key_b)
        assertEquals("a\nb", field.text.toString())
    }

    @Test
    fun copiedTextIsOfferedAndTappingItTypesIt() {
        val keys = qwerty()
        val clipboard = field.context.getSystemService(ClipboardManager::class.java)!!
        // Setting the primary clip is expected to update the preview with no extra idling.
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", "meet at noon"))
        val preview = keys.requireViewById<TextView>(R.id.toolbar_clipboard_preview_text)
        assertEquals("meet at noon", preview.text.toString())
        // Tapping the preview types its text into the field and hides the preview container.
        keys.press(R.id.toolbar_clipboard_preview_text)
        assertEquals("meet at noon", field.text.toString())
        assertEquals(View.GONE, keys.requireViewById<View>(R.id.toolbar_clipboard_preview_container).visibility)

        // Once another text was copied, the first one is offered again when it is copied again
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", "see you"))
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", "meet at noon"))
        assertEquals("meet at noon", preview.text.toString())
    }

    @Test
    fun voiceWithoutMicrophonePermissionOpensThePermissionActivity() {
        // With a token saved and RECORD_AUDIO not granted, pressing the realtime voice button is
        // expected to start VoiceInputPermissionActivity with the request action.
        MMKVManager.saveVallanixAccessToken("token")
        qwerty().press(R.id.btn_realtime_vioce)
        val started = shadowOf(ime.application).nextStartedActivity
        assertEquals(VoiceInputPermissionActivity::class.java.name, started.component?.className)
        assertEquals(VoiceInputPermissionActivity.ACTION_REQUEST_PERMISSIONS, started.action)
    }

    @Test
    fun microphoneGrantedBeforeIsNotReportedMissing() {
        // With the microphone already granted, the activity is expected to ask only for
        // POST_NOTIFICATIONS.
        shadowOf(ime.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val intent = Intent(ime, VoiceInputPermissionActivity::class.java).setAction(VoiceInputPermissionActivity.ACTION_REQUEST_PERMISSIONS)
        val activity = Robolectric.buildActivity(VoiceInputPermissionActivity::class.java, intent).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Denying notifications is expected to show no toast, so the latest toast stays null.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun settingsButtonOpensTheVoiceInputSettings() {
        edit().press(R.id.btn_settings)
        val started = shadowOf(ime.application).nextStartedActivity
        // Settings starts MainActivity with navigate_to set to voice_input_settings.
        assertEquals("com.telmelio.ai.MainActivity", started.component?.className)
        assertEquals("voice_input_settings", started.getStringExtra("navigate_to"))
    }
}
