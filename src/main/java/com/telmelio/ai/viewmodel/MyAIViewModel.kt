/*
 * Backs the AI profile screen: it loads profile, category and status data from /ai/info, runs the
 * question-and-answer evaluation, creates a PIN ID and drives the on-device model download. All
 * screen data lives in one MutableStateFlow exposed as uiState, and run status is mirrored into
 * AIEvaluationViewModel. The evaluation needs an order: fetchQuestions stores a session id and
 * questions in QAItemDB and marks the run RUNNING, then submitGodNodeAnswers sends that session id
 * with the stored answers and marks it COMPLETED. The /ai/info JSON is cached in MMKV, shown first
 * on each load and patched after a submission or a new PIN ID.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.data.QAItem
import com.telmelio.ai.data.QAItemDB
import com.telmelio.ai.mnn.download.DownloadInfo
import com.telmelio.ai.mnn.download.ModelDownloadManager
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.ClipboardUtil
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.hideGlobalLoading
import com.telmelio.ai.utils.safeGetString
import com.telmelio.ai.utils.showGlobalLoading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the last /ai/info JSON text. loadAIInfo writes it, and submitGodNodeAnswers and
 * updateCacheWithNewPinId patch it in place.
 */
private const val CACHE_KEY_AI_INFO = "cache_key_ai_info"
/**
 * Holds the session id from fetchQuestions. submitGodNodeAnswers will not submit without it and
 * removes it after a successful submit.
 */
private const val MMKV_KEY_GODNODE_SESSION_ID = "mmkv_key_session_id"
private const val TAG = "MyAIViewModel"

/**
 * Dependencies come from Koin's inject, which is lazy, so each is resolved on first use rather
 * than at construction; qaItemDB is resolved first, in init.
 */
class MyAIViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    private val okHttpUtil: OkHttpUtil by inject()
    /**
     * One shared Gson serializes the submit body and parses both cached and fetched JSON.
     */
    private val gson = Gson()
    private val qaItemDB: QAItemDB by inject()
    private val navigationManager: NavigationManager by inject()
    /**
     * Receives every run status set through updateGodNodeRunStatus and setRunStatusCompleted.
     */
    private val evaluationViewModel: AIEvaluationViewModel by inject()
    /**
     * This is public; refreshData triggers its connector fetch.
     */
    val dataConnectorViewModel: DataConnectorViewModel by inject()
    /**
     * Every change goes through update, which swaps in a modified copy of the immutable state
     * atomically, so coroutines on Main and IO do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(MyAIUiState())
    val uiState: StateFlow<MyAIUiState> = _uiState.asStateFlow()

    /**
     * Compose state for an error alert. issueAlert sets both values, and dismissAlert and
     * copyError require the alert to be showing.
     */
    private var showAlert = mutableStateOf<Boolean>(false)
    private var alertMessage = mutableStateOf<String>("")

    private val appContext = getApplication<Application>()

    /**
     * Stays null until ModelDownloadManager.getInstance succeeds. Each download method first calls
     * ensureModelDownloadManagerInitialized and skips its call through ?. if the manager is still
     * null.
     */
    private var modelDownloadManager: ModelDownloadManager? = null

    // Model to download and manage
    val modelId = "taobao-mnn/Qwen2.5-0.5B-Instruct-MNN"

    /**
     * Printing the items forces qaItemDB to resolve at once. The manager is then created in a
     * coroutine; a failure there is only logged, and later download calls retry.
     */
    init {
        // Check and print all QAItems for debugging
        qaItemDB.printAllQAItem()
        viewModelScope.launch {
            try {
                modelDownloadManager = ModelDownloadManager.getInstance(getApplication())
            } catch (e: Exception) {
                android.util.Log.e("MyAIViewModel", "Error initializing ModelDownloadManager", e)
            }
        }
    }

    /**
     * Starts two independent loads; neither waits for the other.
     */
    fun refreshData() {
        loadAIInfo()
        dataConnectorViewModel.fetchDataConnectors("pinid")
    }

    /**
     * Uses its own Main scope rather than viewModelScope, so the request is not cancelled when the
     * view model is cleared.
     */
    fun fetchQuestions() {
        // The finally block below hides this overlay on every path.
        showGlobalLoading("")
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            try {
                val result = okHttpUtil.get("/ai/dynamic/questions", emptyMap())

                // A Result is either a success or a failure, so only one of this block and the
                // exceptionOrNull block below runs.
                if (result.isSuccess) {
                    val data = result.getOrThrow()
                    // When the server reports that a question task is already running, only the
                    // reminder modal is shown: no questions are replaced and the status is left
                    // unchanged.
                    val taskRunning = data.get("task_running")?.asBoolean ?: false
                    if (taskRunning) {
                        // A question task is already running.
                        _uiState.update { currentState ->
                            currentState.copy(showDataSyncingReminderModal = true)
                        }
                    } else {
                        val sessionId = data.get("session_id")?.asString
                        // The session id is stored before the questions are parsed, so it is kept
                        // even if the questions object turns out to be missing.
                        sessionId?.let { MMKVManager.saveKV(MMKV_KEY_GODNODE_SESSION_ID, it) }
                        // getAsJsonObject gives null only when the key is absent; a value that is
                        // not an object throws and goes to the catch.
                        val questionsContainer = data.getAsJsonObject("questions")

                        if (questionsContainer != null) {
                            val qaItems = mutableListOf<QAItem>()
                            // questions maps a tier name to an array of question objects, and the
                            // tier becomes each item's category. For example, {"basic": [q1, q2],
                            // "pro": [q3]} gives three QAItems, two of them with category basic.
                            for ((tier, questionsArray) in questionsContainer.entrySet()) {
                                for (questionElement in questionsArray.asJsonArray) {
                                    val questionObject = questionElement.asJsonObject
                                    val id = questionObject.safeGetString("id")
                                    val text = questionObject.safeGetString("text")
                                    val answer = questionObject.safeGetString("answer")
                                    val type = questionObject.safeGetString("type")
                                    qaItems.add(
                                        QAItem(
                                            questionKey = id,
                                            question = text,
                                            standardAnswer = answer,
                                            category = tier,
                                            type = type
                                        )
                                    )
                                }
                            }
                            // Removing everything first leaves the DB holding exactly this fetch's
                            // questions, with nothing left over from an earlier session.
                            qaItemDB.removeAllQAItems()
                            qaItemDB.addQAItems(qaItems)
                            android.util.Log.d("MyAIViewModel", "fetchQuestions: Successfully stored ${qaItems.size} questions in DB")

                            // Only navigate if questions were successfully stored
                            android.util.Log.i("MyAIViewModel", "Attempting to navigate to myai_evaluation_process?godnodeMode=run")
                            // RUNNING is set before navigating, so the evaluation screen opens
                            // with the run already active. The call also starts the 60 second
                            // timeout in updateGodNodeRunStatus.
                            updateGodNodeRunStatus(GodNodeRunStatus.RUNNING)
                            navigationManager.navigate("myai_evaluation_process?godnodeMode=run")
                        } else {
                            // A success without questions only logs: there is no toast, no
                            // navigation and no status change.
                            android.util.Log.e("MyAIViewModel", "Navigation failed because 'questions' object is null or missing in the API response.")
                        }
                    }
                }

                // A failed Result shows a toast and sets COMPLETED, so a run started earlier does
                // not stay at RUNNING.
                result.exceptionOrNull()?.let { error ->
                    android.util.Log.e("MyAIViewModel", "Failed to fetch questions: ${error.message}")
                    Toast.makeText(getApplication(), "Failed to retrieve GodModal questions. Please try again later.", Toast.LENGTH_LONG).show()
                    updateGodNodeRunStatus(GodNodeRunStatus.COMPLETED)
                }

            } catch (e: kotlinx.coroutines.CancellationException) {
                android.util.Log.w("MyAIViewModel", "fetchQuestions was cancelled", e)
                updateGodNodeRunStatus(GodNodeRunStatus.COMPLETED)
            } catch (e: Exception) {
                // Thrown errors, such as a tier value that is not an array, get the same toast and
                // COMPLETED status as a failed Result.
                android.util.Log.e("MyAIViewModel", "Error in fetchQuestions", e)
                Toast.makeText(getApplication(), "Failed to retrieve GodModal questions. Please try again later.", Toast.LENGTH_LONG).show()
                updateGodNodeRunStatus(GodNodeRunStatus.COMPLETED)
            } finally {
                // Ensure loading is always hidden, even in error cases
                hideGlobalLoading()
                // isLoading is cleared here because loadAIInfo may have set it.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Shows the cached copy first, then replaces it with the network response. The cache is
     * rewritten only on success, so after a failed request the cached data stays on screen
     * together with an error message.
     */
    fun loadAIInfo() {
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            try {
                // Set loading state
                _uiState.update { it.copy(isLoading = true, error = null) }
                // First, try to load from cache
                val cachedInfo = MMKVManager.getV(CACHE_KEY_AI_INFO)
                // An absent or empty cache skips straight to the request. A cached copy also sets
                // isLoading back to false before the request finishes.
                if (!cachedInfo.isNullOrEmpty()) {
                    updateUiStateFromJson(cachedInfo)
                }

                // The request runs even when the cache was shown, so a success refreshes every
                // cached value.
                val result = okHttpUtil.get("/ai/info")

                // Handle success case
                if (result.isSuccess) {
                    // The whole response object is cached as text, which lets the next load render
                    // it before the network answers.
                    val data = result.getOrThrow().toString()
                    MMKVManager.saveKV(CACHE_KEY_AI_INFO, data)
                    updateUiStateFromJson(data)
                    // Logs the status just written by updateUiStateFromJson; status is null when
                    // the response has no status object.
                    Log.d("okhttputil","canEvaluate: ${_uiState.value.status?.canEvaluate} " +
                            "\n, nextAvailable: ${_uiState.value.status?.nextAvailable}" +
                            ", \n reason: ${_uiState.value.status?.reason}")
                    android.util.Log.d("MyAIViewModel", "loadAIInfo: Successfully fetched and updated AI info")
                }

                // Handle error case
                result.exceptionOrNull()?.let { error ->
                    android.util.Log.e("MyAIViewModel", "Failed to fetch AI info: ${error.message}")

                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = "Failed to load AI information: ${error.message}"
                        )
                    }
                }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Job was cancelled, no need to update UI state
                android.util.Log.w("MyAIViewModel", "loadAIInfo was cancelled", e)
            } catch (e: Exception) {
                // Exceptions thrown outside the Result keep the current data and only set the
                // error.
                android.util.Log.e("MyAIViewModel", "Error loading AI info", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "An unexpected error occurred: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Runs on IO in its own scope and switches to Main for state updates, toasts and navigation.
     * The finally block marks the run COMPLETED on every path, including the early return when no
     * session id is stored.
     */
    fun submitGodNodeAnswers() {
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            try {
                android.util.Log.d("MyAIViewModel", "Starting submitGodNodeAnswers")

                // Add a small delay before submitting
                kotlinx.coroutines.delay(1000)

                // Get session_id first
                val sessionId = MMKVManager.getV(MMKV_KEY_GODNODE_SESSION_ID)
                // This happens before fetchQuestions has stored a session id or after a successful
                // submit removed it. The return still passes through finally.
                if (sessionId.isNullOrEmpty()) {
                    android.util.Log.w("MyAIViewModel", "No questions to answer: session_id not found")
                    return@launch
                }

                // The stored answers: category -> question key -> answer
                val answersMap = gson.toJsonTree(qaItemDB.getAnswersMap())

                // Prepare request body with the session_id and the answers
                val requestBody = JsonObject().apply {
                    // The body is {"session_id": ..., "answers": {...}}, and Gson serializes the
                    // answers from the map.
                    addProperty("session_id", sessionId)
                    add("answers", answersMap)
                }

                val result = okHttpUtil.post("/ai/dynamic/submit", requestBody)

                if (result.isSuccess) {
                    val data = result.getOrThrow()

                    // Clear session_id from MMKV after successful submit
                    MMKVManager.removeKV(MMKV_KEY_GODNODE_SESSION_ID)

                    // Parse the assessment result from API response
                    val json = gson.fromJson(data.toString(), JsonObject::class.java)
                    // Missing fields default to 0, 0.0 and an empty string. A present field of the
                    // wrong type throws and lands in the outer catch.
                    val score = json.get("score")?.asInt ?: 0
                    val rank = json.get("rank")?.asDouble ?: 0.0
                    val lastUpdated = json.get("last_updated")?.asString ?: ""
                    val categoryResultJson = json.getAsJsonArray("category_result")

                    // A missing category_result gives an empty list. Each entry keeps its name and
                    // score, with score 0 when absent.
                    val categoryResult = categoryResultJson?.map {
                        val obj = it.asJsonObject
                        CategoryResult(
                            name = obj.safeGetString("name"),
                            score = obj.get("score")?.asInt ?: 0
                        )
                    } ?: emptyList()

                    // Update UI state with the parsed result
                    withContext(Dispatchers.Main) {
                        // Only the result fields and the loading and error flags change;
                        // categories, status and idInfo stay as they were.
                        _uiState.update { currentState ->
                            currentState.copy(
                                score = score,
                                rank = rank,
                                lastUpdated = lastUpdated,
                                categoryResults = categoryResult,
                                isLoading = false,
                                error = null
                            )
                        }
                    }

                    // Update AI info cache with the submission result
                    val cachedInfo = MMKVManager.getV(CACHE_KEY_AI_INFO)
                    // Merging into the existing cache keeps the rest of the /ai/info data, so the
                    // next loadAIInfo shows the new score at once.
                    if (!cachedInfo.isNullOrEmpty()) {
                        try {
                            val cachedJson = gson.fromJson(cachedInfo, JsonObject::class.java)

                            // Update the cached JSON with new results
                            cachedJson.addProperty("score", score)
                            cachedJson.addProperty("rank", rank)
                            cachedJson.addProperty("last_updated", lastUpdated)

                            // Update category results
                            val categoryResultArray = com.google.gson.JsonArray()
                            // category_result is rebuilt from the parsed list rather than copied
                            // from the response, so only name and score are kept.
                            categoryResult.forEach { category ->
                                val categoryObj = com.google.gson.JsonObject().apply {
                                    addProperty("name", category.name)
                                    addProperty("score", category.score)
                                }
                                categoryResultArray.add(categoryObj)
                            }
                            cachedJson.add("category_result", categoryResultArray)

                            // Save updated cache
                            MMKVManager.saveKV(CACHE_KEY_AI_INFO, cachedJson.toString())

                        } catch (e: Exception) {
                            // An error while writing the cache still marks the run COMPLETED; the
                            // submission itself has already succeeded.
                            setRunStatusCompleted()
                            android.util.Log.e("MyAIViewModel", "Error updating AI info cache", e)
                        }
                    } else {
                        // If no cache exists, create a new one
                        val cachedJson = com.google.gson.JsonObject().apply {
                            // With no cache, the new one holds only these four fields. A later
                            // load from it therefore gives empty categories and a null status and
                            // idInfo until /ai/info replies.
                            addProperty("score", score)
                            addProperty("rank", rank)
                            addProperty("last_updated", lastUpdated)

                            val categoryResultArray = com.google.gson.JsonArray()
                            categoryResult.forEach { category ->
                                val categoryObj = com.google.gson.JsonObject().apply {
                                    addProperty("name", category.name)
                                    addProperty("score", category.score)
                                }
                                categoryResultArray.add(categoryObj)
                            }
                            add("category_result", categoryResultArray)
                        }

                        MMKVManager.saveKV(CACHE_KEY_AI_INFO, cachedJson.toString())
                    }

                    // Navigate to results screen after successful submission (on Main thread)
                    withContext(Dispatchers.Main) {
                        // Navigation happens only after both the state and the cache hold the new
                        // result.
                        navigateToResultScreen()
                    }

                } else {
                    // A failed Result marks COMPLETED here and again in finally, and both calls
                    // write the same status.
                    setRunStatusCompleted()
                    android.util.Log.e("MyAIViewModel", "Failed to run AI evaluation: ${result.exceptionOrNull()?.message}")

                    // Show an error message to the user
                    withContext(Dispatchers.Main) {
                        val error = result.exceptionOrNull()
                        val errorMessage = error?.message

                        if (!errorMessage.isNullOrEmpty()) {
                            // Double quotes are stripped from the server message, so a message
                            // wrapped in quotes is shown without them.
                            Toast.makeText(getApplication(), errorMessage.replace("\"", ""), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(getApplication(), "Failed to run AI evaluation. Please try again.", Toast.LENGTH_LONG).show()
                        }
                    }
                }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation shows no toast, but finally still runs.
                android.util.Log.w("MyAIViewModel", "submitGodNodeAnswers was cancelled", e)
            } catch (e: Exception) {
                android.util.Log.e("MyAIViewModel", "Error in submitGodNodeAnswers", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(getApplication(), "Failed to run AI evaluation. Please try again.", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Always mark the run as completed
                setRunStatusCompleted()
            }
        }
    }

    /**
     * Any parse error leaves the previous uiState data in place and only sets isLoading and
     * error. Absent fields take defaults, and status or id_info become null when missing.
     */
    private fun updateUiStateFromJson(jsonString: String) {
        try {
            // The input is either the cached string or the freshly fetched one, so both paths fill
            // the state the same way.
            val json = gson.fromJson(jsonString, JsonObject::class.java)
            val score = json.get("score")?.asInt ?: 0
            val rank = json.get("rank")?.asDouble ?: 0.0
            val lastUpdated = json.safeGetString("last_updated")
            val profileSummary = json.safeGetString("profile_summary")

            // Parse status
            val statusJson = json.getAsJsonObject("status")
            // An absent can_evaluate becomes false.
            val status = statusJson?.let {
                AIStatus(
                    canEvaluate = it.get("can_evaluate")?.asBoolean ?: false,
                    nextAvailable = it.safeGetString("next_available"),
                    reason = it.safeGetString("reason"),
                    lastUpdated = it.safeGetString("last_updated")
                )
            }

            // Parse id_info
            val idInfoJson = json.getAsJsonObject("id_info")
            // id_info is parsed the same way, and an absent can_create_pin_id becomes false.
            val idInfo = idInfoJson?.let {
                IdInfo(
                    pinId = it.safeGetString("pin_id"),
                    subTitle = it.safeGetString("sub_title"),
                    canCreatePINID = it.get("can_create_pin_id")?.asBoolean ?: false
                )
            }

            // Parse categories_info
            val categoriesInfoJson = json.getAsJsonObject("categories_info")
            val categoriesInfo = mutableMapOf<String, CategoryInfo>()
            // Each key of categories_info maps to a CategoryInfo that holds only its logo. A value
            // that is not an object throws and triggers the outer catch.
            categoriesInfoJson?.keySet()?.forEach { key ->
                val categoryInfoJson = categoriesInfoJson.getAsJsonObject(key)
                categoriesInfo[key] = CategoryInfo(
                    logo = categoryInfoJson.safeGetString("logo")
                )
            }

            // Parse categories
            val categoriesJson = json.getAsJsonObject("categories")
            val categories = mutableListOf<CategoryGroup>()
            // There is one group per key, in the key order of the categories object. Every reload
            // sets isExpanded back to false, which drops any expansion made with
            // toggleCategoryExpansion.
            categoriesJson?.keySet()?.forEach { key ->
                val itemsJsonArray = categoriesJson.getAsJsonArray(key)
                // asJsonObject is called on each element, so a single element that is not an
                // object fails the whole parse.
                val items = itemsJsonArray.map { item ->
                    val obj = item.asJsonObject
                    CategoryData(
                        type = obj.safeGetString("type"),
                        name = obj.safeGetString("name"),
                        tier = obj.get("tier")?.asInt ?: 0,
                        logo = obj.safeGetString("logo"),
                        available = obj.get("available")?.asInt ?: 0,
                        unlock = obj.get("unlock")?.asInt ?: 0,
                        powerGrowth = obj.safeGetString("power_growth"),
                        rewardPoints = obj.safeGetString("reward_points"),
                        authUrl = obj.safeGetString("auth_url"),
                        codeVerifier = obj.safeGetString("code_verifier"),
                        connected = obj.get("connected")?.asInt ?: 0,
                        status = obj.get("status")?.asInt ?: 0
                    )
                }
                // A key whose array is empty produces no group, so no empty section reaches the
                // state.
                if (items.isNotEmpty()) {
                    categories.add(
                        CategoryGroup(
                            name = key,
                            items = items,
                            isExpanded = false,
                        )
                    )
                }
            }

            // Parse category_result field from AI info API
            val categoryResult = try {
                // This has its own try, so a malformed category_result yields an empty list
                // instead of discarding everything parsed above.
                val categoryResultJson = json.getAsJsonArray("category_result")
                categoryResultJson?.map {
                    val obj = it.asJsonObject
                    CategoryResult(
                        name = obj.safeGetString("name"),
                        score = obj.get("score")?.asInt ?: 0
                    )
                } ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }

            // All parsed fields are written in one update. Fields not listed, such as
            // godNodeRunStatus or the PIN ID animation flags, are kept.
            _uiState.update { currentState ->
                currentState.copy(
                    score = score,
                    rank = rank,
                    lastUpdated = lastUpdated,
                    categories = categories,
                    categoriesInfo = categoriesInfo,
                    categoryResults = categoryResult,
                    profileSummary = profileSummary,
                    isLoading = false,
                    error = null,
                    status = status,
                    idInfo = idInfo
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("MyAIViewModel", "Error parsing AI info JSON", e)
            _uiState.update {
                it.copy(
                    isLoading = false,
                    error = "Error parsing data: ${e.message}"
                )
            }
        }
    }

    /**
     * Flips isExpanded on every group whose name matches; an unknown name changes nothing.
     */
    fun toggleCategoryExpansion(categoryName: String) {
        _uiState.update { currentState ->
            val updatedCategories = currentState.categories.map { category ->
                if (category.name == categoryName) {
                    category.copy(isExpanded = !category.isExpanded)
                } else {
                    category
                }
            }
            currentState.copy(categories = updatedCategories)
        }
    }

    /**
     * Counts only unlock equal to 1; any other value, 2 included, counts as locked.
     */
    fun getUnlockedCount(items: List<CategoryData>): Int {
        return items.count {
            it.unlock == 1
        }
    }

    /**
     * Gives the share of items with unlock == 1. For example, 4 items with three at 1 gives 0.75.
     * An empty list gives 1.0.
     */
    fun getProgressPercentage(items: List<CategoryData>): Float {
        val unlockedCount = getUnlockedCount(items)
        return if (items.isNotEmpty()) unlockedCount.toFloat() / items.size else 1f
    }


    fun isShowingAlert(): Boolean {
        return showAlert.value
    }

    fun errorMessage(): String {
        return alertMessage.value
    }

    fun dismissAlert() {
        // require throws IllegalArgumentException when no alert is showing, so callers must check
        // isShowingAlert first.
        require(showAlert.value)
        showAlert.value = false
    }

    fun copyError() {
        require(showAlert.value)
        // Copies the current alert text, using the application context.
        ClipboardUtil.copyToClipboard(
            context = appContext,
            text = errorMessage(),
            toastMessage = "Error message copied to clipboard"
        )
    }

    /**
     * Sets both alert values; the alert stays up until dismissAlert.
     */
    private fun issueAlert(error: String) {
        showAlert.value = true
        alertMessage.value = error
    }

    /**
     * Download calls run in viewModelScope, so they are cancelled with the view model; failures
     * are only logged.
     */
    fun startModelDownload() {
        viewModelScope.launch {
            try {
                // Retries creating the manager in case init failed or has not finished.
                ensureModelDownloadManagerInitialized()
                // Set system property for symlink handling based on Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // For Android 10 and above, use copy instead of symlink
                    System.setProperty("com.telmelio.ai.use_copy_instead_of_symlink", "true")
                }
                // On API 29 and above the system property is set before every start; below that it
                // is left untouched.
                modelDownloadManager?.startDownload(modelId)
            } catch (e: Exception) {
                android.util.Log.e("MyAIViewModel", "Error starting model download", e)
            }
        }
    }

    /**
     * Pause the current model download
     */
    fun pauseModelDownload() {
        viewModelScope.launch {
            try {
                ensureModelDownloadManagerInitialized()
                // Pauses through the same lazily created manager and does nothing when it is still
                // null.
                modelDownloadManager?.pauseDownload(modelId)
            } catch (e: Exception) {
                android.util.Log.e("MyAIViewModel", "Error pausing model download", e)
            }
        }
    }

    /**
     * Handle completion of model download
     * @param modelId The ID of the downloaded model
     * @param path The local path where model was saved
     */
    fun onModelDownloaded(modelId: String, path: String) {
        // Only writes a log line, from a coroutine in viewModelScope.
        viewModelScope.launch {
            android.util.Log.d("MyAIViewModel", "Model downloaded: $modelId at $path")
        }
    }

    /**
     * Check if the model is already downloaded
     * @return true if model is completely downloaded, false otherwise
     */
    fun checkIfModelInstalled(): Boolean {
        return try {
            // Returns true only when the state equals 2. The fallback info from
            // getModelDownloadInfo has state 0, so a missing manager reads as not installed.
            getModelDownloadInfo().downlodaState == 2
        } catch (e: Exception) {
            android.util.Log.e("MyAIViewModel", "Error checking model download status", e)
            false
        }
    }

    /**
     * Get download information for the model
     * @return DownloadInfo object containing current state
     */
    fun getModelDownloadInfo(): DownloadInfo {
        return try {
            ensureModelDownloadManagerInitialized()
            // When the manager is still null, a new DownloadInfo with state 0 and progress 0.0 is
            // returned, the same result as after an exception.
            modelDownloadManager?.getDownloadInfo(modelId) ?: DownloadInfo().apply {
                this.downlodaState = 0
                this.progress = 0.0
            }
        } catch (e: Exception) {
            android.util.Log.e("MyAIViewModel", "Error getting download info", e)
            DownloadInfo().apply {
                this.downlodaState = 0
                this.progress = 0.0
            }
        }
    }

    private fun ensureModelDownloadManagerInitialized() {
        // Creates the manager only when none is held, so repeated calls reuse the first instance.
        // A failure leaves it null for the next call to try again.
        if (modelDownloadManager == null) {
            try {
                modelDownloadManager = ModelDownloadManager.getInstance(getApplication())
            } catch (e: Exception) {
                android.util.Log.e("MyAIViewModel", "Error initializing ModelDownloadManager", e)
            }
        }
    }

    /**
     * Called on Main by submitGodNodeAnswers after the result is stored.
     */
    private fun navigateToResultScreen() {
        android.util.Log.d("MyAIViewModel", "Navigating to AIEvaluationResultCategoryScreen")
        navigationManager.navigate("myai_evaluation_result_category")
    }

    /**
     * The local status is set first, so the UI updates even if mirroring into evaluationViewModel
     * throws.
     */
    fun updateGodNodeRunStatus(status: GodNodeRunStatus) {
        android.util.Log.d("MyAIViewModel", "MyAIViewModel: Updating GodNodeRunStatus to: $status")
        _uiState.update { currentState ->
            currentState.copy(godNodeRunStatus = status)
        }
        android.util.Log.d("MyAIViewModel", "MyAIViewModel: Updated local status to: $status")

        try {
            evaluationViewModel.updateRunStatus(status)
            android.util.Log.d("MyAIViewModel", "MyAIViewModel: Updated AIEvaluationViewModel status to: $status")
        } catch (e: Exception) {
            android.util.Log.e("MyAIViewModel", "Error updating AIEvaluationViewModel status", e)
        }

        // Set up automatic timeout for running status
        if (status == GodNodeRunStatus.RUNNING) {
            // The watchdog runs in viewModelScope, waits 60 000 ms and forces COMPLETED only if
            // the status is still RUNNING at that moment. The forced call passes COMPLETED, so it
            // starts no further timer.
            viewModelScope.launch {
                kotlinx.coroutines.delay(60000) // 60 seconds timeout
                if (_uiState.value.godNodeRunStatus == GodNodeRunStatus.RUNNING) {
                    android.util.Log.w("MyAIViewModel", "Running status timeout reached, forcing completion")
                    updateGodNodeRunStatus(GodNodeRunStatus.COMPLETED)
                }
            }
        }
    }

    /**
     * A suspending version used by submitGodNodeAnswers from IO: the state changes on Main, and
     * any failure, including one from evaluationViewModel, is logged and swallowed so it cannot
     * escape the caller's catch or finally.
     */
    private suspend fun setRunStatusCompleted() {
        try {
            android.util.Log.d("MyAIViewModel", "Setting GodNodeRunStatus to COMPLETED")

            // Update on Main thread to ensure UI reactivity
            withContext(Dispatchers.Main) {
                _uiState.update { currentState ->
                    currentState.copy(godNodeRunStatus = GodNodeRunStatus.COMPLETED)
                }
                android.util.Log.d("MyAIViewModel", "Updated MyAIViewModel status to COMPLETED")
            }

            // Also update evaluationViewModel
            evaluationViewModel.updateRunStatus(GodNodeRunStatus.COMPLETED)
            android.util.Log.d("MyAIViewModel", "Updated AIEvaluationViewModel status to COMPLETED")

            android.util.Log.d("MyAIViewModel", "Successfully updated GodNodeRunStatus to COMPLETED")
        } catch (e: Exception) {
            android.util.Log.e("MyAIViewModel", "Error setting run status to COMPLETED", e)
        }
    }

    /**
     * Runs the PIN ID request alongside a fixed progress animation in its own Main scope. The
     * result is applied only after both have ended, so the flow takes at least about three seconds
     * even when the server answers at once.
     */
    fun handleCreatePINID() {
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            try {
                // Start the PIN animation and API call in parallel
                android.util.Log.d("MyAIViewModel", "Starting PIN ID creation with animation")

                // Reset any previous errors and start animation + load indicator
                _uiState.update { currentState ->
                    currentState.copy(
                        error = null,
                        isCreatingPinId = true,
                        showCreatePinIdAnimation = true,
                        createPinIdProgress = 0f
                    )
                }

                // Create a completion flag to know when API call is done
                var requestCompleted = false
                // This placeholder failure is overwritten by the child before fold runs, because
                // the code below waits for the child to finish.
                var requestResult: Result<Pair<String, String>> = Result.failure(Exception("Not completed"))

                // Start the API call immediately in parallel
                val apiCallJob = launch {
                    requestResult = requestPinId()
                    requestCompleted = true
                }

                // Run animation while API call is in progress
                val totalDuration = 3000L 
                val steps = 60
                // 3000 / 60 gives 50 ms per step.
                val stepDuration = totalDuration / steps

                // 0..steps is inclusive, giving 61 updates from 0 to 1 in sixtieths, with about
                // 3050 ms of delay in total. For example, i = 30 gives progress 0.5.
                for (i in 0..steps) {
                    val progress = i.toFloat() / steps
                    _uiState.update { currentState ->
                        currentState.copy(createPinIdProgress = progress)
                    }
                    kotlinx.coroutines.delay(stepDuration)
                }

                // Wait for API call to complete if it hasn't already
                if (!requestCompleted) {
                    android.util.Log.d("MyAIViewModel", "Waiting for request to complete...")
                    // join suspends until the child ends; it is skipped when the child has already
                    // finished.
                    apiCallJob.join()
                }

                // On success the PIN ID is written to the state, shown in a toast and patched into
                // the cache. On failure only the error and the animation flags change.
                requestResult.fold(
                    onSuccess = { (pinId, successMessage) ->
                        // Update idInfo with new PIN ID
                        _uiState.update { currentState ->
                            val updatedIdInfo = currentState.idInfo?.copy(
                                pinId = pinId,
                                canCreatePINID = false,
                                subTitle = "Your Personal AI Specific Digital Identity"
                            ) ?: IdInfo(
                                pinId = pinId,
                                canCreatePINID = false,
                                subTitle = "Your Personal AI Specific Digital Identity"
                            )
                            // isCreatingPinId, showCreatePinIdAnimation and createPinIdProgress
                            // are reset together here, in the failure branch and in both catch
                            // blocks.
                            currentState.copy(
                                idInfo = updatedIdInfo,
                                isCreatingPinId = false,
                                showCreatePinIdAnimation = false,
                                createPinIdProgress = 0f,
                                error = null
                            )
                        }

                        // Show success toast
                        Toast.makeText(getApplication(), successMessage, Toast.LENGTH_LONG).show()

                        // Update the cached data in MMKV
                        updateCacheWithNewPinId(pinId)

                        android.util.Log.d("MyAIViewModel", "PIN ID created successfully: $pinId")
                    },
                    onFailure = { error ->
                        android.util.Log.e("MyAIViewModel", "Failed to create PIN ID: ${error.message}")

                        // Reset animation and loading states on error
                        _uiState.update { currentState ->
                            currentState.copy(
                                error = "Failed to create PIN ID: ${error.message}",
                                isCreatingPinId = false,
                                showCreatePinIdAnimation = false,
                                createPinIdProgress = 0f
                            )
                        }
                    }
                )

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation clears the animation and loading flags but leaves error as
                // it was.
                android.util.Log.w("MyAIViewModel", "handleCreatePINID was cancelled", e)
                _uiState.update { currentState ->
                    currentState.copy(
                        isCreatingPinId = false,
                        showCreatePinIdAnimation = false,
                        createPinIdProgress = 0f
                    )
                }
            } catch (e: Exception) {
                android.util.Log.e("MyAIViewModel", "Error in handleCreatePINID", e)
                // Reset animation and loading states on error
                Toast.makeText(getApplication(), "An unexpected error occurred while creating PIN ID", Toast.LENGTH_LONG).show()
                // Shows a generic toast and error text and resets the animation flags the same way
                // the failure branch does.
                _uiState.update { currentState ->
                    currentState.copy(
                        error = "An unexpected error occurred while creating PIN ID",
                        isCreatingPinId = false,
                        showCreatePinIdAnimation = false,
                        createPinIdProgress = 0f
                    )
                }
            }
        }
    }

    /**
     * POST /user/pin_id/create. Gives the (pin_id, message) pair, or the failure; a missing field
     * becomes an empty string.
     */
    private suspend fun requestPinId(): Result<Pair<String, String>> {
        return try {
            val result = okHttpUtil.post("/user/pin_id/create", JsonObject())
            result.exceptionOrNull()?.let { Log.e(TAG, "Failed to create PIN ID: ${it.message}") }
            // map converts only a success; a failure passes through unchanged after being logged
            // above.
            result.map { responseBody ->
                Log.d(TAG, "PIN ID creation successful")
                Pair(responseBody.get("pin_id")?.asString ?: "", responseBody.get("message")?.asString ?: "")
            }
        } catch (e: Exception) {
            // Thrown errors, including from reading fields, are returned like a failed Result.
            Log.e(TAG, "Exception in PIN ID creation request", e)
            Result.failure(e)
        }
    }

    /**
     * Patches only an existing cache, storing the same PIN ID, can_create_pin_id false and
     * subtitle that the state received, so the next cache-first load shows the new PIN ID. With no
     * cache, nothing is written.
     */
    private fun updateCacheWithNewPinId(pinId: String) {
        try {
            val cachedInfo = MMKVManager.getV(CACHE_KEY_AI_INFO)
            if (!cachedInfo.isNullOrEmpty()) {
                val cachedJson = gson.fromJson(cachedInfo, JsonObject::class.java)

                // Update id_info in cached JSON
                val idInfoJson = cachedJson.getAsJsonObject("id_info") ?: com.google.gson.JsonObject()
                // An absent id_info becomes a new object, so the PIN ID fields are still stored.
                idInfoJson.addProperty("pin_id", pinId)
                idInfoJson.addProperty("can_create_pin_id", false)
                idInfoJson.addProperty("sub_title", "Your Personal AI Specific Digital Identity")
                cachedJson.add("id_info", idInfoJson)

                MMKVManager.saveKV(CACHE_KEY_AI_INFO, cachedJson.toString())
                android.util.Log.d("MyAIViewModel", "Updated cache with new PIN ID: $pinId")
            }
        } catch (e: Exception) {
            android.util.Log.e("MyAIViewModel", "Error updating cache with new PIN ID", e)
        }
    }

    // Function to dismiss the data syncing reminder modal
    fun dismissDataSyncingReminderModal() {
        // Clears the modal flag that fetchQuestions sets when a question task is already running.
        _uiState.update { it.copy(showDataSyncingReminderModal = false) }
    }
}
