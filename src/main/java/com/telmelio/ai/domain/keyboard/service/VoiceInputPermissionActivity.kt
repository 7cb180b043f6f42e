/*
 * Asks for microphone and notification permissions when started with the request action, then
 * closes itself. onCreate checks the intent action. requestMicrophonePermission filters out
 * permissions already held and either launches the request or finishes. The launcher callback
 * reports only the microphone result, with a toast on denial. Every path ends in finish.
 */
package com.telmelio.ai.domain.keyboard.service

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class VoiceInputPermissionActivity : AppCompatActivity() {

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity starts.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val isGranted = permissions[Manifest.permission.RECORD_AUDIO]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        if (isGranted) {
            Log.d(TAG, "Microphone permission granted")
        } else {
            Log.w(TAG, "Microphone permission denied")
            Toast.makeText(
                this,
                "Microphone permission is required for voice input",
                Toast.LENGTH_LONG
            ).show()
        }
        // Finishes on grant and on denial alike.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "VoiceInputPermissionActivity created")
        
        // A touch outside the window also closes the activity.
        setFinishOnTouchOutside(true)
        
        // Any other or missing action closes the activity at once without prompting.
        if (intent?.action == ACTION_REQUEST_PERMISSIONS) {
            requestMicrophonePermission()
        } else {
            finish()
        }
    }

    private fun requestMicrophonePermission() {
        val permissions = listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS
        ).filter {
            // Keeps only permissions not yet granted, so an empty list means nothing to ask for.
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        
        if (permissions.isNotEmpty()) {
            Log.d(TAG, "Requesting permissions: ${permissions.joinToString()}")
            permissionLauncher.launch(permissions.toTypedArray())
        } else {
            Log.d(TAG, "All required permissions already granted")
            finish()
        }
    }

    companion object {
        private const val TAG = "VoiceInputPermissionActivity"
        /**
         * Callers must start the activity with this exact action, or it finishes immediately.
         */
        const val ACTION_REQUEST_PERMISSIONS = "com.telmelio.ai.input.REQUEST_PERMISSIONS"
    }
}
