package com.telmelio.ai.bridge

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonObject
import com.telmelio.ai.ui.qrcode.QRCodeScanActivity
import com.telmelio.ai.utils.VALLANIXBridgeHandler

/**
 * Handles QR code scanning bridge from H5 to native
 */
class QRCodeScanHandler(
    private val context: Context,
    private val activity: FragmentActivity
) {

    /**
     * pendingCallback lives in the companion, so every handler instance shares it; a new scan
     * silently replaces an earlier callback.
     */
    companion object {
        private const val TAG = "QRCodeScanBridge"
        const val METHOD_SCAN_QR_CODE = "scanQRCode"
        
        // Store pending callback (single listener pattern - only one scan at a time)
        private var pendingCallback: VALLANIXBridgeHandler.BridgeCallback? = null
    }

    /**
     * Register QR code scanning handlers
     */
    fun registerHandlers(bridge: VALLANIXBridgeHandler) {
        // Register scanQRCode handler
        bridge.registerHandler(
            METHOD_SCAN_QR_CODE,
            createScanQRCodeHandler()
        )
        Log.d(TAG, "QR code scan handler registered ($METHOD_SCAN_QR_CODE)")
    }

    /**
     * Create scan QR code handler
     * Uses single listener pattern - only one scan operation at a time
     */
    private fun createScanQRCodeHandler(): VALLANIXBridgeHandler.BridgeHandler {
        return object : VALLANIXBridgeHandler.BridgeHandler {
            override fun handle(params: JsonObject, callback: VALLANIXBridgeHandler.BridgeCallback) {
                try {
                    Log.d(TAG, "Starting QR code scan")
                    
                    // Store callback for when scan completes (replaces any existing callback)
                    pendingCallback = callback
                    
                    // Launch custom QR code scanner activity
                    val intent = Intent(context, QRCodeScanActivity::class.java)
                    // The host activity must forward results for request code 1001 to
                    // handleScanResult, which does not check the code.
                    activity.startActivityForResult(intent, 1001)
                    
                } catch (e: Exception) {
                    Log.e(TAG, "$METHOD_SCAN_QR_CODE error", e)
                    callback.onError(-1, e.message ?: "Failed to start QR code scanner")
                    // Cleared after onError so a stray later result finds no callback and is
                    // ignored.
                    pendingCallback = null
                }
            }
        }
    }

    /**
     * Handle activity result for QR code scanning
     */
    fun handleScanResult(resultCode: Int, data: Intent?) {
        // Read once into a local so the callback used below stays fixed if pendingCallback is
        // reassigned.
        val callback = pendingCallback
        if (callback == null) {
            Log.w(TAG, "No pending callback for scan result")
            return
        }

        try {
            when (resultCode) {
                android.app.Activity.RESULT_OK -> {
                    // Expects QRCodeScanActivity to return the text under the "scan_result" extra.
                    val rawValue = data?.getStringExtra("scan_result")
                    if (rawValue != null) {
                        Log.d(TAG, "QR code scanned successfully: $rawValue")
                        
                        // Return the scanned value in callback data
                        callback.onSuccess(mapOf("text" to rawValue))
                    } else {
                        Log.w(TAG, "Scan result is null")
                        callback.onError(-1, "No QR code data received")
                    }
                }
                else -> {
                    // Any code other than RESULT_OK, including RESULT_CANCELED, is reported as a
                    // cancellation.
                    Log.d(TAG, "QR code scan cancelled or failed")
                    callback.onError(-1, "QR code scan was cancelled")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling scan result", e)
            callback.onError(-1, "Failed to process scan result: ${e.message}")
        } finally {
            // Clear pending callback after completion
            pendingCallback = null
        }
    }

    /**
     * Cancel pending scan operation
     */
    fun cancelPendingScan() {
        // Every error path uses code -1, so callers can tell failures apart only by message.
        pendingCallback?.onError(-1, "Scan operation cancelled")
        pendingCallback = null
    }
}
