package com.telmelio.ai.viewmodel

import android.content.Intent
import android.net.Uri
import com.telmelio.ai.standins.StandIns
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.waitUntil
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Logs [user] in as the app does (sign-in page callback into LoginActivity), for the view models'
 * calls; by default a new user, as the servers keep their state for the whole run. Returns the name.
 */
fun signIn(user: String = "user-" + UUID.randomUUID()): String {
    val callback = Intent(Intent.ACTION_VIEW, Uri.parse(StandIns.signIn(user)))
    val login = Robolectric.buildActivity(LoginActivity::class.java, callback).setup()
    waitUntil { !MMKVManager.getVallanixAccessToken().isNullOrEmpty() && login.get().isFinishing }
    login.destroy()
    return user
}

/** Like waitUntil, but the main looper's clock also moves on, for work that waits with delay(). */
fun waitWithClock(done: () -> Boolean) = waitUntil {
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    done()
}
