/*
 * Plays the Dart side of the app's method channels. Each engine from
 * FlutterEngineGroupManager.createEngine exposes a binary messenger: invokeFromDart sends calls to
 * the native handler under CHANNEL_NAME, and setDartMethodCallHandler catches calls going from
 * native code to Dart. The tests cover reading stored values, navigating once MainActivity's nav
 * controller has a destination, opening a Flutter route in PinFlutterActivity, and forwarding
 * analytics to Firebase.
 */
package com.telmelio.ai.flutter

import android.app.Application
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.telmelio.ai.AppRule
import com.telmelio.ai.MainActivity
import com.telmelio.ai.domain.keyboard.service.RecordingDatabaseHelper
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.TestEnvironmentManager
import com.telmelio.ai.waitUntil
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The Dart side is played through the engine's channel registry, as the Flutter screens would call. */
@RunWith(RobolectricTestRunner::class)
class FlutterChannelTest {
    @get:Rule
    val appRule = AppRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val native = FlutterMethodChannelHandler.CHANNEL_NAME

    /**
     * Each call creates a new engine started at the given route. The second element of the
     * returned pair is the engine, and only its messenger is kept.
     */
    private fun dart(route: String) = FlutterEngineGroupManager.createEngine(app, route).second.dartExecutor.binaryMessenger

    @Test
    fun dartReadsTokenEnvironmentAndRecordings() {
        MMKVManager.saveVallanixAccessToken("token-1")
        RecordingDatabaseHelper.getInstance(app).insertRecording("hello there", "a.wav", 1000L, 2)
        val dart = dart("/input")
        // getToken returns the token that MMKVManager stored.
        assertEquals("token-1", dart.invokeFromDart(native, "getToken", null).value)
        val env = dart.invokeFromDart(native, "getEnvironmentConfig", null).value as Map<*, *>
        assertEquals(TestEnvironmentManager.getCurrentBaseUrl(), env["baseUrl"])
        // Each recording comes back as a map, and the transcription inserted above is read from
        // it.
        val recordings = dart.invokeFromDart(native, "getImeRecordings", null).value as List<*>
        assertEquals("hello there", (recordings.single() as Map<*, *>)["transcription"])
        // An unknown method is reported as not implemented, not as an error.
        assertTrue(dart.invokeFromDart(native, "noSuchMethod", null).notImplemented)
    }

    @Test
    fun navigateToPageOpensTheNativeScreen() {
        MMKVManager.saveVallanixAccessToken("token")
        // A token is saved and MainActivity is started. The test then waits for the nav controller
        // to have a destination before it asks to navigate.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val navigation = get<NavigationManager>(NavigationManager::class.java)
        waitUntil { navigation.getNavController()?.currentDestination != null }
        val reply = dart("/ask_ai").invokeFromDart(native, "navigateToPage", mapOf("page" to "me_settings"))
        // The reply can complete after the call returns, so the test waits for done.
        waitUntil { reply.done }
        assertEquals(true, reply.value)
        assertEquals("me_settings", navigation.getNavController()!!.currentDestination!!.route)
        // An empty page name is rejected with the INVALID_PAGE error code.
        assertEquals("INVALID_PAGE", dart("/ask_ai").invokeFromDart(native, "navigateToPage", mapOf("page" to "")).errorCode)
    }

    @Test
    fun openFlutterRouteShowsThePageThatBackAndCloseFinish() {
        // The argument value contains + and =, which need encoding in a query string.
        val reply = dart("/ask_ai").invokeFromDart(native, "openFlutterRoute",
            mapOf("route" to "/card", "arguments" to mapOf("cardParamsBase64" to "a+b=")))
        assertEquals(true, reply.value)
        val intent = shadowOf(app).nextStartedActivity
        val page = Robolectric.buildActivity(PinFlutterActivity::class.java, intent).setup().get()
        // The route and arguments become a query string, with + encoded as %2B and = as %3D. The
        // page's first content child shows that text.
        assertEquals("/card?cardParamsBase64=a%2Bb%3D", (page.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text)
        val heard = mutableListOf<String>()
        // Records the calls that native code sends to Dart on this page's engine.
        page.flutterEngine!!.dartExecutor.binaryMessenger.setDartMethodCallHandler(native) { call, _ -> heard += call.method }
        // Back is forwarded to Dart as onBackPressed, and the page also finishes.
        page.onBackPressed()
        assertEquals(listOf("onBackPressed"), heard)
        assertTrue(page.isFinishing)
        // the engine outlives the page: a second page on it closes when Dart asks
        val again = Robolectric.buildActivity(PinFlutterActivity::class.java, intent).setup().get()
        // Dart's closeFlutterPage returns true and finishes the second page.
        assertEquals(true, again.flutterEngine!!.dartExecutor.binaryMessenger.invokeFromDart(native, "closeFlutterPage", null).value)
        assertTrue(again.isFinishing)
    }

    @Test
    fun nativeCallsAndAnalyticsReachTheDartSide() {
        val dart = dart("/personal_ai")
        val heard = mutableListOf<MethodCall>()
        dart.setDartMethodCallHandler(native) { call, _ -> heard += call }
        // The call is only observed after the main looper is idled, and its arguments carry the
        // current base URL.
        FlutterMethodChannelHandler.notifyEnvironmentChange()
        ShadowLooper.idleMainLooper()
        assertEquals("onEnvironmentChanged", heard.single().method)
        assertEquals(TestEnvironmentManager.getCurrentBaseUrl(), (heard.single().arguments as Map<*, *>)["baseUrl"])

        // firebase_log is a separate channel. The method name becomes the event name and the map
        // becomes its parameters, with the integer kept as an int.
        val logged = dart.invokeFromDart("firebase_log", "card_open", mapOf("card" to "news", "index" to 3))
        // Success is a completed reply with a null value.
        assertTrue(logged.done && logged.value == null)
        val event = Firebase.analytics.events.last()
        assertEquals("card_open", event.name)
        assertEquals("news", event.params!!.getString("card"))
        assertEquals(3, event.params!!.getInt("index"))
    }
}
