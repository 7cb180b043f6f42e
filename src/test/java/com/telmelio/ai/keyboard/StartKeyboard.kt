package com.telmelio.ai.keyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import com.telmelio.ai.AppRule
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.service.PinVoiceInputService
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the keyboard in its host (README: `mvn -B test -Dtest=StartKeyboard`): Robolectric starts
 * the input method service over a text field being edited and shows its input view; with
 * -Dkeyboard.page=letters the keyboard's own button switches to the letters page first. The text
 * it shows goes to target/start/keyboard.txt and its drawing to target/start/keyboard.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartKeyboard {
    @get:Rule
    val app = AppRule()

    @Test
    fun start() {
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val field = EditText(host.get()).also { host.get().setContentView(it); it.requestFocus() }
        val ime = Robolectric.buildService(PinVoiceInputService::class.java).create().get()
        val info = EditorInfo()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        ime.setInputView(ime.onCreateInputView())
        ime.onStartInputView(info, false)
        val window = ime.window.window!!.decorView
        if (System.getProperty("keyboard.page") == "letters") window.requireViewById<View>(R.id.btn_keyboard_mode).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val keyboard = window.requireViewById<ViewGroup>(android.R.id.inputArea).getChildAt(0)
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        keyboard.layout(0, 0, keyboard.measuredWidth, keyboard.measuredHeight)
        val lines = mutableListOf<String>()
        fun views(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) lines += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(keyboard)
        val out = File("target/start").apply { mkdirs() }
        File(out, "keyboard.txt").writeText(lines.joinToString("\n") + "\n")
        val bitmap = Bitmap.createBitmap(keyboard.width.coerceAtLeast(1), keyboard.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        keyboard.draw(Canvas(bitmap))
        File(out, "keyboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(lines.joinToString(" | ", "KEYBOARD\n"))
    }
}
