package com.telmelio.ai.ui.qrcode

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity

/**
 * Scans a QR code with the device's scanner app (the camera is the host's) and returns the text
 * as the "scan_result" extra with RESULT_OK; RESULT_CANCELED when nothing was scanned.
 */
class QRCodeScanActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        try {
            startActivityForResult(Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_SCAN)
        } catch (e: ActivityNotFoundException) {
            Log.e("QRCodeScanActivity", "No QR scanner on this device", e)
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val text = data?.getStringExtra("SCAN_RESULT")
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && text != null) {
            setResult(RESULT_OK, Intent().putExtra("scan_result", text))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        private const val REQUEST_SCAN = 1
    }
}
