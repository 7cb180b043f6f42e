/*
 * Checks that AnalyticsManager events reach Firebase Analytics as recorded in the test: a page
 * exit is logged under a prefixed name cut to 40 characters with a non-negative duration, and a
 * firebase_log call sent from Dart over a MethodChannel becomes an event with its map as
 * parameters.
 */
package com.telmelio.ai.utils

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.telmelio.ai.AppRule
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Analytics: native page events and the Flutter side's firebase_log calls reach Firebase. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    @get:Rule
    val app = AppRule()

    private val analytics = AnalyticsManager.getInstance()

    @Test
    fun pageExitCarriesTheTimeSinceEnterAndLongNamesAreCut() {
        analytics.logPageEnter("data_connector_list_screen")
        analytics.logPageExit("data_connector_list_screen")
        val exit = Firebase.analytics.events.last()
        // android_page_exit_ (18 characters) plus data_connector_list_screen (26) makes 44, cut to
        // 40, Firebase's limit for event names.
        assertEquals("android_page_exit_data_connector_list_sc", exit.name)
        assertTrue(exit.params!!.getLong(AnalyticsManager.PARAM_DURATION) >= 0)
    }

    @Test
    fun flutterCallsOnFirebaseLogBecomeEvents() {
        // This messenger lets the test send a call as if it came from Dart and read back whether a
        // reply came and its error code.
        val dart = BinaryMessenger()
        analytics.setMethodChannel(MethodChannel(dart, "firebase_log"))
        val reply = dart.invokeFromDart("firebase_log", "ask_ai_send", mapOf("length" to 12, "route" to "/ask_ai"))
        // done with a null errorCode means the handler answered with success rather than an error
        // or not-implemented.
        assertTrue(reply.done && reply.errorCode == null)
        val event = Firebase.analytics.events.last()
        assertEquals("ask_ai_send", event.name)
        assertEquals(12, event.params!!.getInt("length"))
        assertEquals("/ask_ai", event.params!!.getString("route"))
    }
}
