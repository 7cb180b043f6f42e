package com.telmelio.ai.viewmodel

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.telmelio.ai.standins.StandIns
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.waitUntil
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Logs [user] in as the app does (sign-in page callback into LoginActivity), for the view models' calls. */
fun signIn(user: String = "alice") {
    // The OkHttpUtil singleton outlives a test's Application: point it at this test's server as the
    // app's environment switch does.
    OkHttpUtil.getInstance(ApplicationProvider.getApplicationContext()).init()
    val callback = Intent(Intent.ACTION_VIEW, Uri.parse(StandIns.signIn(user)))
    val login = Robolectric.buildActivity(LoginActivity::class.java, callback).setup()
    waitUntil { !MMKVManager.getVallanixAccessToken().isNullOrEmpty() && login.get().isFinishing }
    login.destroy()
}

/** Like waitUntil, but the main looper's clock also moves on, for work that waits with delay(). */
fun waitWithClock(done: () -> Boolean) = waitUntil {
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    done()
}
