/*
 * Fires an image capture intent and only logs if no app handles it.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.util.Log

/**
 * Opens the device's camera app to take a photo.
 */
class TakePhotoUtil(private val context: Context) {
    fun takePhoto() {
        try {
            // No photo or result returns here; NEW_TASK allows a non-activity Context.
            context.startActivity(Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.e("TakePhotoUtil", "No camera app to take a photo", e)
        }
    }
}
