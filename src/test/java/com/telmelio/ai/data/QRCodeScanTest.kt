/*
 * Starts QRCodeScanActivity, takes the scan request it launches for a result, and answers it with
 * RESULT_OK and a SCAN_RESULT extra. The activity is expected to pass that text back under
 * "scan_result" with RESULT_OK and then finish.
 */
package com.telmelio.ai.data

import com.telmelio.ai.AppRule
import com.telmelio.ai.waitUntil
import android.app.Activity
import android.content.Intent
import com.telmelio.ai.ui.qrcode.QRCodeScanActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wallet bridge's QR scan: the scanner's text comes back as "scan_result". */
@RunWith(RobolectricTestRunner::class)
class QRCodeScanTest {
    @get:Rule
    val rule = AppRule()

    @Test
    fun scannedTextIsReturned() {
        val activity = Robolectric.buildActivity(QRCodeScanActivity::class.java).setup().get()
        // The scan request is started as the activity is set up. The test reads it here so the
        // reply can be matched to its intent.
        val scan = shadowOf(activity).nextStartedActivityForResult

        // This delivers the scanner's reply as though the user had completed a scan.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "wc:abc@2"))

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("wc:abc@2", shadowOf(activity).resultIntent.getStringExtra("scan_result"))
        assertEquals(true, activity.isFinishing)
    }
}
