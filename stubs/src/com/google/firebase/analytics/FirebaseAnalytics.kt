// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): nothing is
// sent anywhere; events, user properties and the user id are kept here so they can be read back.
package com.google.firebase.analytics

import android.os.Bundle
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    data class Event(val name: String, val params: Bundle?)

    val events: MutableList<Event> = CopyOnWriteArrayList()
    val userProperties: MutableMap<String, String?> = Collections.synchronizedMap(LinkedHashMap())
    var userId: String? = null
        private set

    fun logEvent(name: String, params: Bundle?) {
        events += Event(name, params?.let(::Bundle))
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun setUserId(id: String?) {
        userId = id
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
