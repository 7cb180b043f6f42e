/*
 * Asks the server's /app/config endpoint whether a newer app version exists and turns the outcome
 * into an UpdateState for callers. One shared instance, built lazily, holds the HTTP helper and a
 * Gson parser. checkForUpdate runs the request on the IO dispatcher, parses the JSON into an
 * UpdateResponse, passes any features block to FeatureConfigManager, and maps need_update to
 * UpdateAvailable or Idle. Failures come back as Error values instead of being thrown.
 * openDownloadUrl hands a link to whichever app handles ACTION_VIEW.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.telmelio.ai.data.UpdateInfo
import com.telmelio.ai.data.UpdateResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateManager private constructor(private val context: Context) {
    
    private val okHttpUtil = OkHttpUtil.getInstance(context)
    private val gson = Gson()
    
    companion object {
        private const val TAG = "UpdateManager"
        
        @Volatile
        private var instance: UpdateManager? = null
        
        fun getInstance(context: Context): UpdateManager {
            return instance ?: synchronized(this) {
                // Double-checked locking with the @Volatile field ensures only one instance is
                // built. Storing the application context means the singleton never keeps an
                // Activity alive.
                instance ?: UpdateManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    sealed class UpdateState {
        object Checking : UpdateState()
        object Idle : UpdateState()
        data class UpdateAvailable(val updateInfo: UpdateInfo) : UpdateState()
        data class Error(val message: String) : UpdateState()
    }
    
    /**
     * Check for app updates from server
     * @return UpdateState
     */
    suspend fun checkForUpdate(): UpdateState = withContext(Dispatchers.IO) {
        // This outer catch covers exceptions thrown by the request itself, outside the Result
        // wrapper.
        try {
            val result = okHttpUtil.get("/app/config")
            
            if (result.isSuccess) {
                val jsonObj = result.getOrNull()
                if (jsonObj == null) {
                    return@withContext UpdateState.Error("Empty response")
                }
                
                // Everything in this block, including the features hand-off, reports as a parse
                // error if it throws.
                try {
                    val response = gson.fromJson(jsonObj.toString(), UpdateResponse::class.java)
                    val updateInfo = response.update
                    
                    // Handle features config
                    response.features?.let { features ->
                        Log.d(TAG, "Received features config: prediction=${features.prediction}")
                        FeatureConfigManager.updatePredictionConfig(features.prediction)
                    }
                    
                    // The server's need_update flag alone decides the state. Version numbers are
                    // not compared here.
                    if (updateInfo.need_update) {
                        UpdateState.UpdateAvailable(updateInfo)
                    } else {
                        UpdateState.Idle
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Parse error", e)
                    UpdateState.Error("Parse error: ${e.message}")
                }
            } else {
                // A failed Result with no exception or message falls back to the generic "Network
                // error" text.
                val error = result.exceptionOrNull()
                UpdateState.Error(error?.message ?: "Network error")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking for update", e)
            UpdateState.Error(e.message ?: "Unknown error")
        }
    }
    
    /**
     * Open download URL in browser
     */
    fun openDownloadUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK is required because the stored context is the application context, not an
            // Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            // A failure, such as no app being able to open the URL, is only logged, so callers get
            // no signal.
            Log.e(TAG, "Error opening download URL", e)
        }
    }
}
