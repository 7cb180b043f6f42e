package com.telmelio.ai.utils

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone

/**
 * The device's current context for the Flutter side, as a map the method channel can encode.
 */
object DeviceContextProvider {
    fun getDeviceContext(context: Context): Map<String, Any> {
        val metrics = context.resources.displayMetrics
        return mapOf(
            "timestamp" to System.currentTimeMillis(),
            "timezone" to TimeZone.getDefault().id,
            "locale" to Locale.getDefault().toLanguageTag(),
            "device_model" to Build.MODEL,
            "os_version" to Build.VERSION.RELEASE,
            "screen_width" to metrics.widthPixels,
            "screen_height" to metrics.heightPixels,
        )
    }
}
