package com.telmelio.ai.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.data.QAItemDB
import com.telmelio.ai.service.GodNodeService
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.safeGetString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the evaluation screen state, seeded from the MMKV cache on creation, and tracks
 * GodNodeService progress through local broadcasts.
 */
class AIEvaluationViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    // State for UI
    private val _uiState = MutableStateFlow(AIEvaluationState())
    val uiState: StateFlow<AIEvaluationState> = _uiState.asStateFlow()
    
    // BroadcastReceiver for status updates
    private var broadcastReceiver: BroadcastReceiver? = null

    // Inject the QAItemDB
    private val qaItemDB: QAItemDB by inject()
    private val gson = Gson()
    
    init {
        // Set initial status to "Ready to process..."
        _uiState.update { it.copy(
            processingStatus = "Ready to process..."
        ) }
        // Shows the last cached result before any new run. An empty or missing cache keeps the
        // defaults.
        loadEvaluationResults()
    }

    /**
     * Update the run status
     * @param status The new status
     */
    fun updateRunStatus(status: GodNodeRunStatus) {
        Log.d("AIEvaluationViewModel", "Updating run status to: $status")
        _uiState.update { it.copy(runStatus = status) }
    }

    /**
     * Load the evaluation results from the cache
     */
    fun loadEvaluationResults() {
        try {
            val cachedJson = MMKVManager.getV("cache_key_ai_info")
            if (!cachedJson.isNullOrEmpty()) {
                updateUiStateFromJson(cachedJson)
            }
        } catch (e: Exception) {
            Log.e("AIEvaluationViewModel", "Error loading evaluation results from cache", e)
        }
    }

    private fun updateUiStateFromJson(jsonStr: String) {
        try {
            val jsonObject = gson.fromJson(jsonStr, JsonObject::class.java)
            // Parse fields from JSON cache
            val score = jsonObject.get("score")?.asInt ?: 0
            val rank = jsonObject.get("rank")?.asDouble ?: 0.0
            // The top-level last_updated is the one a submit refreshes; the cache it writes may
            // have no "status" object.
            val lastUpdated = jsonObject.safeGetString("last_updated")
            
            // Parse category_result as List<CategoryResult>
            val categoryResults = try {
                // An absent array yields an empty list, which replaces the seven default zero
                // categories. Any malformed entry empties the whole list, while score and rank
                // still apply.
                val arr = jsonObject.getAsJsonArray("category_result")
                arr?.map {
                    val obj = it.asJsonObject
                    val name = obj.get("name")?.asString ?: ""
                    val score = obj.get("score")?.asInt ?: 0
                    CategoryResult(name, score)
                } ?: emptyList()
            } catch (e: Exception) {
                Log.e("AIEvaluationViewModel", "Error parsing category results", e)
                emptyList()
            }
            
            _uiState.update { it.copy(
                score = score,
                rank = rank,
                lastUpdated = lastUpdated,
                categoryResults = categoryResults
            ) }
            
        } catch (e: Exception) {
            Log.e("AIEvaluationViewModel", "Error parsing AI info JSON", e)
        }
    }

    /**
     * Start the God Nodes evaluation service and monitor its status
     */
    fun startGodNodeService() {
        val intent = Intent(getApplication<Application>().applicationContext, GodNodeService::class.java)
        getApplication<Application>().applicationContext.startForegroundService(intent)
        // Set to RUNNING at once, before any progress arrives.
        updateRunStatus(GodNodeRunStatus.RUNNING)
        
        // Reset UI status
        _uiState.update { it.copy(processingStatus = "Starting service...") }
        
        // Now that the service is started, register for progress updates
        Log.d("AIEvaluationViewModel", "God Model service started, now registering for progress updates")
        // Registration happens only after the start request. A broadcast sent before then is not
        // delivered here, because local broadcasts are not sticky.
        observeProcessingStatus()
    }
    
    /**
     * Register as a LocalBroadcastReceiver to receive progress updates from the service
     */
    private fun observeProcessingStatus() {
        // Unregistering first means repeated starts leave only one receiver attached.
        try {
            // Unregister any existing receiver
            unregisterReceiver()
            
            // Create intent filter for our broadcasts
            val intentFilter = IntentFilter("com.telmelio.ai.PROCESSING_STATUS")
            
            // Create and register the broadcast receiver
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val progress = intent?.getIntExtra("progress", 0) ?: 0
                    val total = intent?.getIntExtra("total", 0) ?: 0
                    
                    // A total of 0, including missing extras, means the counts are not yet known.
                    val statusText = if (total > 0) {
                        "Processing Question..."
                    } else {
                        "Initializing..."
                    }
                    
                    Log.d("AIEvaluationViewModel", "Received progress update: $progress/$total -> $statusText")
                    
                    // Update UI with the current progress
                    _uiState.update { it.copy(processingStatus = statusText) }
                    
                    // Check if processing is complete
                    if (progress >= total && total > 0) {
                        // Requiring total > 0 keeps an initial 0/0 broadcast from marking the run
                        // done. For example, 5/5 completes, but 0/0 stays RUNNING.
                        updateRunStatus(GodNodeRunStatus.COMPLETED)
                    }
                }
            }
            
            // Register the receiver with the application context
            LocalBroadcastManager.getInstance(getApplication<Application>())
                .registerReceiver(broadcastReceiver!!, intentFilter)
            
            Log.d("AIEvaluationViewModel", "Progress receiver registered successfully")
        } catch (e: Exception) {
            Log.e("AIEvaluationViewModel", "Error observing processing status", e)
        }
    }
    
    /**
     * Unregister the broadcast receiver if it exists
     */
    private fun unregisterReceiver() {
        broadcastReceiver?.let {
            try {
                LocalBroadcastManager.getInstance(getApplication<Application>())
                    .unregisterReceiver(it)
                Log.d("AIEvaluationViewModel", "Broadcast receiver unregistered")
            } catch (e: Exception) {
                Log.e("AIEvaluationViewModel", "Error unregistering broadcast receiver", e)
            }
        }
        // The reference is cleared even when unregistering fails, so later calls do not retry it.
        broadcastReceiver = null
    }
    
    /**
     * Clean up resources when ViewModel is cleared
     */
    override fun onCleared() {
        super.onCleared()
        // Keeps the receiver, which updates this state, from outliving the ViewModel.
        unregisterReceiver()
    }
    
    /**
     * Reset questions by clearing the database and loading default questions
     */
    fun resetQuestions() {
        // Clearing must come before seeding, otherwise the defaults would be removed too.
        qaItemDB.removeAllQAItems()
        qaItemDB.initializeDefaultQAItems()
    }
}
