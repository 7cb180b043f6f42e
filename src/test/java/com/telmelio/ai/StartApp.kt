package com.telmelio.ai

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.standins.StandIns
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app in its host (README: `mvn -B test -Dtest=StartApp`): Robolectric creates the
 * Application, then the manifest's launcher activity, and follows each activity that one hands over
 * to, as Android would; the servers are the stand-ins in stubs/server. With -Dsigned.in=true the
 * sign-in page stand-in logs a user in first. What the screen shows is saved to
 * target/start/screen.txt (its text) and target/start/screen.png (drawn by Robolectric's native
 * graphics).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (System.getProperty("signed.in") == "true") {
            val callback = Intent(Intent.ACTION_VIEW, Uri.parse(StandIns.signIn()))
            val login = Robolectric.buildActivity(LoginActivity::class.java, callback).setup()
            waitUntil { !MMKVManager.getVallanixAccessToken().isNullOrEmpty() && login.get().isFinishing }
            login.destroy()
            shadowOf(app).clearNextStartedActivities()
        }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            activity = controller.get()
            intent = if (activity.isFinishing) shadowOf(app).nextStartedActivity else null
            if (intent != null) controller.destroy()
        }
        // Let the first screen's calls to the stand-ins come back and draw
        ShadowLooper.idleMainLooper()
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        val shown = activity!!
        val lines = mutableListOf("activity: ${shown.javaClass.name}")
        fun views(v: View) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) lines += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(shown.window.decorView)
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(lines.joinToString("\n") + "\n")
        val view = shown.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(lines.joinToString("\n", "SCREEN\n"))
    }
}
