/*
 * Sends analytics events to Firebase Analytics, either from Kotlin callers through the log and set
 * methods or from Flutter through a MethodChannel whose calls this object handles itself.
 * Kotlin-side event names are built by joining an "android_" prefix, an event kind and page or
 * item names, then cut to 40 characters by truncateEventName before logging. Page enter and exit
 * share a map from page name to enter time, so an exit can report how long the page was open.
 * Flutter calls reach onMethodCall only after setMethodChannel has registered this object on the
 * channel.
 */
package com.telmelio.ai.utils

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * The private constructor means instances come only from getInstance.
 */
class AnalyticsManager private constructor() : MethodChannel.MethodCallHandler {
    companion object {
        /**
         * Stays null until the first getInstance call creates the shared instance.
         */
        private var instance: AnalyticsManager? = null

        // Common event names
        const val EVENT_PAGE_VIEW = "android_page_view"
        const val EVENT_PAGE_ENTER = "android_page_enter"
        const val EVENT_PAGE_EXIT = "android_page_exit"
        const val EVENT_BUTTON_CLICK = "android_button_click"
        const val EVENT_FEATURE_USE = "android_feature_use"

        // Common parameter keys
        const val PARAM_CONTENT_TYPE = "content_type"
        const val PARAM_ITEM_ID = "item_id"
        const val PARAM_ITEM_NAME = "item_name"
        const val PARAM_DURATION = "duration"
        const val PARAM_BUTTON_NAME = "button_name"
        const val PARAM_FEATURE_NAME = "feature_name"

        // Firebase event name length limit
        private const val MAX_EVENT_NAME_LENGTH = 40

        @JvmStatic
        fun getInstance(): AnalyticsManager {
            // The null check is repeated inside the lock so a thread that waited on the lock
            // reuses the instance built by the thread ahead of it.
            if (instance == null) {
                synchronized(AnalyticsManager::class.java) {
                    if (instance == null) {
                        instance = AnalyticsManager()
                    }
                }
            }
            // The assertion holds because the block above assigns the instance whenever it was
            // null.
            return instance!!
        }
    }

    /**
     * Only stored here; routing of Flutter calls depends on the handler registration in
     * setMethodChannel.
     */
    private var methodChannel: MethodChannel? = null
    private val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics
    private val TAG = "AnalyticsManager";

    // Track page enter timestamps for duration calculation
    private val pageStartTimeMap = ConcurrentHashMap<String, Long>()

    /**
     * Truncate event name to Firebase's maximum length limit
     */
    private fun truncateEventName(eventName: String): String {
        // For example, "android_page_enter_" is 19 characters, so a page name longer than 21
        // characters loses its tail, and two long names sharing their first 21 characters log the
        // same event.
        return if (eventName.length <= MAX_EVENT_NAME_LENGTH) {
            eventName
        } else {
            val truncated = eventName.substring(0, MAX_EVENT_NAME_LENGTH)
            Log.w(TAG, "Event name truncated from '$eventName' to '$truncated'")
            truncated
        }
    }

    /**
     * Log page view event (cross-platform compatible)
     */
    fun logPageView(pageName: String) {
        // The prefix is 18 characters, leaving room for 22 characters of page name before
        // truncation.
        val fullEventName = truncateEventName("android_page_view_$pageName")
        firebaseAnalytics.logEvent(fullEventName, null)
        Log.d(TAG, "Page view: $fullEventName")
    }

    /**
     * Log page enter event (cross-platform compatible)
     */
    fun logPageEnter(pageName: String) {
        // The start time is keyed by the raw page name, so entering the same page again before
        // exiting overwrites the earlier time.
        val fullEventName = truncateEventName("android_page_enter_$pageName")
        firebaseAnalytics.logEvent(fullEventName, null)
        // Record the enter timestamp
        pageStartTimeMap[pageName] = System.currentTimeMillis()
        Log.d(TAG, "Page enter: $fullEventName")
    }

    /**
     * Log page exit event (cross-platform compatible)
     */
    fun logPageExit(pageName: String) {
        val fullEventName = truncateEventName("android_page_exit_$pageName")
        // remove both reads and clears the start time, so a second exit without a new enter takes
        // the else branch.
        val startTime = pageStartTimeMap.remove(pageName)
        if (startTime != null) {
            // For example, an enter at 10000 ms and an exit at 12500 ms give a duration of 2500,
            // sent as a Long under "duration".
            val duration = System.currentTimeMillis() - startTime
            val bundle = Bundle().apply { putLong(PARAM_DURATION, duration) }
            firebaseAnalytics.logEvent(fullEventName, bundle)
            Log.d(TAG, "Page exit: $fullEventName, duration: $duration ms")
        } else {
            Log.w(TAG, "Page exit called without matching enter: $pageName")
            firebaseAnalytics.logEvent(fullEventName, null)
        }
    }

    /**
     * Log button click event (cross-platform compatible)
     */
    fun logButtonClick(
        buttonName: String,
        pageName: String
    ) {
        // The page name comes before the button name, so truncation cuts the button name first.
        val fullEventName = truncateEventName("android_button_click_${pageName}_$buttonName")
        firebaseAnalytics.logEvent(fullEventName, null)
        Log.d(TAG, "Button click: $fullEventName")
    }

    /**
     * Log feature use event (cross-platform compatible)
     */
    fun logFeatureUse(
        featureName: String,
        pageName: String
    ) {
        val fullEventName = truncateEventName("android_feature_use_${pageName}_$featureName")
        firebaseAnalytics.logEvent(fullEventName, null)
        Log.d(TAG, "Feature use: $fullEventName")
    }

    /**
     * Log custom event
     */
    fun logEvent(
        eventName: String,
        params: Bundle? = null
    ) {
        // Names already starting with "android_" are not prefixed twice; "signup" becomes
        // "android_signup".
        val fullEventName = truncateEventName(
            if (eventName.startsWith("android_")) {
                eventName
            } else {
                "android_$eventName"
            }
        )
        firebaseAnalytics.logEvent(fullEventName, params)

        Log.d(TAG, "Custom event: $fullEventName, params: $params")
    }

    /**
     * Set user property
     */
    fun setUserProperty(
        name: String,
        value: String
    ) {
        // Name and value go to Firebase as given, with no truncation.
        firebaseAnalytics.setUserProperty(name, value)
        Log.d(TAG, "Set user property: $name = $value")
    }

    /**
     * Set user ID (for Firebase Analytics only)
     */
    fun setUserId(userId: String) {
        firebaseAnalytics.setUserId(userId)

        Log.d(TAG, "Set user ID: $userId")
    }

    /**
     * Set Flutter MethodChannel for receiving method calls from Flutter
     */
    fun setMethodChannel(methodChannel: MethodChannel) {
        this.methodChannel = methodChannel
        // From here on, every call on this channel is delivered to onMethodCall.
        methodChannel.setMethodCallHandler(this)
    }

    /**
     * Handle method calls from Flutter
     * This allows Flutter to send analytics events to be logged to Firebase
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        try {
            val method = call.method
            // Log to Firebase with the method name as event name
            val args = call.arguments as? Map<String, Any> ?: emptyMap()
            // The Flutter method name is used as the event name directly, without the "android_"
            // prefix or truncation.
            logFirebaseEvent(method, args)

            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling method call: ${call.method}", e)
            // Any exception is reported back to Flutter with the code "ERROR" and the exception's
            // message.
            result.error("ERROR", "Error handling method call: ${call.method}", e.message)
        }
    }

    /**
     * Log event to Firebase from Flutter method calls
     */
    private fun logFirebaseEvent(
        eventName: String,
        params: Map<String, Any>
    ) {
        val bundle = Bundle()
        // Values of other types, such as lists, maps or null, are dropped without a log entry.
        params.forEach { (key, value) ->
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle)
        Log.d(TAG, "Firebase event logged: $eventName, params: $params")
    }
}
