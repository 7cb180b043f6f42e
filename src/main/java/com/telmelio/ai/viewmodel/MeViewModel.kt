/*
 * Drives a profile screen. A single ReferUiState flow and a few separate modal flows hold
 * everything the UI renders, and the public methods change them in response to user actions.
 * Referral and profile data take the same path: cached JSON from MMKVManager is parsed first for
 * quick display, then the network result from OkHttpUtil is cached and parsed by the same parser,
 * so both sources must share one JSON shape. Wallet assets are fetched without caching and trimmed
 * to three tokens that include USDC. Poster images are downloaded with Coil into the cache
 * directory after each referral parse. The two deletions run under a timeout plus a separate
 * watchdog, and on success they clear the login tokens and restart at the login screen.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.R
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.ClipboardUtil
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.TestEnvironmentManager
import com.telmelio.ai.utils.UserInfoManager
import com.telmelio.ai.utils.safeGetBoolean
import com.telmelio.ai.utils.safeGetDouble
import com.telmelio.ai.utils.safeGetInt
import com.telmelio.ai.utils.safeGetJsonObject
import com.telmelio.ai.utils.safeGetString
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Coroutines are launched in viewModelScope, which runs on the main thread, except the avatar
 * upload, which launches on Dispatchers.IO. Network calls mostly go through the injected
 * OkHttpUtil, whose Result values are handled with onSuccess and onFailure.
 */
class MeViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    /**
     * Resolved lazily by Koin on first use, which works because the class implements
     * KoinComponent.
     */
    private val okHttpUtil: OkHttpUtil by inject()
    /**
     * One Gson instance is reused for every parse and serialization in this class.
     */
    private val gson = Gson()
    /**
     * This property shadows the constructor parameter. It supplies the context for toasts, the
     * cache directory, the content resolver and the login-screen restart.
     */
    private val application = getApplication<Application>()
    
    /**
     * The initial state reads two persisted values: the debug memory button flag and the balance
     * visibility. Visibility is stored as the string "true" or "false"; with no stored string the
     * balance starts visible.
     */
    private val _uiState = MutableStateFlow(
        ReferUiState(
            isViewMemoryButtonVisible = MMKVManager.getBooleanV(VIEW_MEMORY_BUTTON_VISIBLE, false),
            showBalance = MMKVManager.getV(BALANCE_VISIBILITY_KEY)?.toBoolean() ?: true // Default to visible
        )
    )
    /**
     * Read-only view for the UI. All writes go through _uiState, mostly with update, so concurrent
     * changes are applied atomically.
     */
    val uiState: StateFlow<ReferUiState> = _uiState.asStateFlow()

    /**
     * This runs after _uiState is initialised, because initialisers run in declaration order. This
     * instance therefore keeps the stored flag while the stored value is reset to false, so a view
     * model created later starts with the memory button hidden.
     */
    init {
        MMKVManager.saveKV(VIEW_MEMORY_BUTTON_VISIBLE, false)
    }

    /**
     * Whether the text-share dialog is open; toggleShareReferralModal also seeds _shareMessage
     * when it opens.
     */
    private val _showShareReferralModal = MutableStateFlow(false)
    val showShareReferralModal: StateFlow<Boolean> = _showShareReferralModal.asStateFlow()

    /**
     * Editable share text. It starts empty, is filled once from the share info and is then kept
     * across dialog openings, so user edits survive.
     */
    private val _shareMessage = MutableStateFlow("")
    val shareMessage: StateFlow<String> = _shareMessage.asStateFlow()
    
    /**
     * Whether the poster-share dialog is open; only toggleSharePosterModal writes it.
     */
    private val _showSharePosterModal = MutableStateFlow(false)
    val showSharePosterModal: StateFlow<Boolean> = _showSharePosterModal.asStateFlow()

    /**
     * Whether the referrer code dialog is open; a successful submitReferrerCode closes it.
     */
    private val _showReferrerCodeModal = MutableStateFlow(false)
    val showReferrerCodeModal: StateFlow<Boolean> = _showReferrerCodeModal.asStateFlow()

    /**
     * Raw text typed into the referrer code dialog. It is trimmed only when submitted and is
     * cleared after a successful submit.
     */
    private val _referrerCodeInput = MutableStateFlow("")
    val referrerCodeInput: StateFlow<String> = _referrerCodeInput.asStateFlow()

    /**
     * Sign-out after a deletion: removes the stored login tokens and restarts at the login screen.
     */
    private val userSignedOutEvent = object {
        // Called only from the two deletion success paths, after their deleting flag has been
        // cleared.
        fun emit() {
            MMKVManager.removeVallanixAccessToken()
            MMKVManager.removeKV("login_privy_token")
            MMKVManager.removeKV("login_privy_refreshToken")
            // Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK.
            // FLAG_ACTIVITY_CLEAR_TASK removes the screens already in the task, so back navigation
            // cannot return into the signed-in app.
            application.startActivity(Intent(application, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    /**
     * Force refresh referral and profile data
     */
    fun refreshData() {
        // Both loads launch their own coroutines and run concurrently; neither waits for the
        // other. They write mostly separate fields, but both can set error.
        loadReferralData()
        loadProfileData()
    }
    
    /**
     * Refresh profile data
     */
    fun refreshProfile() {
        // Always fetch fresh profile data to ensure consistency
        loadProfileData(isRefresh = true)
    }
    
    /**
     * Load wallet assets from the backend service
     */
    fun loadWalletAssets() {
        // Wallet fields are replaced only when a response parses successfully. Failures are only
        // logged, so the previous values stay on screen.
        viewModelScope.launch {
            try {
                // Get wallet address (prefer Smart Wallet, fallback to EOA)
                val smartWalletAddress = MMKVManager.getV("privy_smart_wallet_address")
                // An empty smart-wallet value is treated as missing, so the EOA address is tried
                // instead.
                val walletAddress = smartWalletAddress?.takeIf { it.isNotEmpty() } ?: MMKVManager.getV("privy_wallet_address")
                
                // If both keys are missing or empty, the load ends without touching the state or
                // reporting an error.
                if (walletAddress.isNullOrEmpty()) {
                    Log.w(TAG, "No wallet address available, skipping wallet assets fetch")
                    return@launch
                }
                
                // The label depends on the smart-wallet value alone, so a missing or empty smart
                // address with a stored EOA address logs "EOA".
                Log.d(TAG, "Fetching wallet assets for ${if (!smartWalletAddress.isNullOrEmpty()) "Smart Wallet" else "EOA"} address: $walletAddress")
                
                val endpoint = "/api/wallet/assets?address=$walletAddress"
                // get returns a Result; both handlers below are attached to it, and only the one
                // matching the outcome runs.
                val result = okHttpUtil.get(endpoint)
                
                result.onSuccess { response ->
                    val responseString = response.toString()
                    // The response object is turned back into a JSON string so the string-based
                    // parser below can be used.
                    updateWalletAssetsFromJson(responseString)
                }
                
                result.onFailure { exception ->
                    Log.e(TAG, "Failed to fetch wallet assets: ${exception.message}")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error loading wallet assets", e)
            }
        }
    }
    
    /**
     * Update wallet assets data from the wallet assets response
     */
    private fun updateWalletAssetsFromJson(jsonString: String) {
        try {
            // Any parse failure outside a single token is caught at the end of this method and
            // leaves the wallet state unchanged.
            val jsonObject = gson.fromJson(jsonString, JsonObject::class.java)
            
            // Extract total balance
            val totalBalanceValue = jsonObject.safeGetString("total_balance_usd")
            // Amounts are shown as the server sent them, with a prefix added. For example, "12.5"
            // becomes "$12.5", and an empty value or exactly "0" becomes "$0.00". "0.0" does not
            // match that check and becomes "$0.0".
            val formattedTotalBalance = if (totalBalanceValue.isNotEmpty() && totalBalanceValue != "0") {
                "$$totalBalanceValue"
            } else {
                "$0.00"
            }
            
            val tokensArray = jsonObject.getAsJsonArray("tokens")
            // A missing tokens array yields an empty list. An element that throws while being read
            // is logged and dropped, so one malformed token does not discard the rest.
            val tokens = tokensArray?.mapNotNull { element ->
                try {
                    val tokenObj = element.asJsonObject
                    
                    // Use safe JSON parsing to handle null values
                    val symbol = tokenObj.safeGetString("symbol")
                    val name = tokenObj.safeGetString("name")
                    val balance = tokenObj.safeGetString("total_balance")
                    val balanceUsd = tokenObj.safeGetString("total_balance_usd")
                    val logoUrl = tokenObj.safeGetString("logo")
                    // The small icon is never filled from the response, so every parsed token has
                    // a null iconSmall.
                    val dtUrl = null
                    
                    // Handle usd_price which can be null
                    val usdPriceElement = tokenObj.get("usd_price")
                    // Read directly because the price may be JSON null. asString also accepts a
                    // JSON number and keeps its text.
                    val usdPrice = if (usdPriceElement != null && !usdPriceElement.isJsonNull) usdPriceElement.asString else null
                    val priceChange = tokenObj.safeGetString("usd_price_24hr_percent_change")
                    
                    // Format the data with proper null handling
                    val formattedPrice = if (!usdPrice.isNullOrEmpty()) "$${usdPrice}" else "--"
                    // A plus sign is added only for non-negative values: "2.5" becomes "+2.5%",
                    // "-1.2" stays "-1.2%", and empty or "0" becomes "+0%". Text that is not a
                    // number parses as 0.0 and so also gets a plus sign.
                    val formattedPriceChange = if (priceChange.isNotEmpty() && priceChange != "0") {
                        val changeValue = priceChange.toDoubleOrNull() ?: 0.0
                        if (changeValue >= 0) "+${priceChange}%" else "${priceChange}%"
                    } else "+0%"
                    
                    // Same rule as the total balance: only an empty value or the exact string "0"
                    // becomes "$0.00".
                    val formattedUsdValue = if (balanceUsd.isNotEmpty() && balanceUsd != "0") {
                        "$${balanceUsd}"
                    } else "$0.00"
                    
                    // The token balance is passed through unformatted, unlike the price and USD
                    // value.
                    WalletToken(
                        symbol = symbol,
                        name = name,
                        price = formattedPrice,
                        priceChange = formattedPriceChange,
                        balance = balance,
                        balanceUsd = formattedUsdValue,
                        iconBig = logoUrl,
                        iconSmall = dtUrl
                    )
                } catch (e: Exception) {
                    // Returning null makes mapNotNull skip this token.
                    Log.e(TAG, "Failed to parse wallet token", e)
                    null
                }
            } ?: emptyList()
            
            // Ensure USDC is in the list (add if missing)
            val finalTokens = if (tokens.take(3).any { it.symbol.equals("USDC", ignoreCase = true) }) {
                // If USDC is among the first three tokens, those three are kept in server order.
                // Otherwise a USDC token found later, or a zero-balance placeholder, goes first,
                // followed by the first two other tokens. For example, [ETH, BTC, SOL, USDC]
                // becomes [USDC, ETH, BTC], and [ETH, BTC] becomes [placeholder USDC, ETH, BTC].
                // Subtracting the chosen USDC token keeps it from appearing twice, and the symbol
                // match ignores case.
                tokens.take(3) // Limit to 3 tokens
            } else {
                // Add USDC as the first token
                val usdcToken = tokens.firstOrNull { it.symbol.equals("USDC", ignoreCase = true) } ?: WalletToken(
                    symbol = "USDC",
                    name = "USD Coin",
                    priceChange = "+0%", // Default value
                    price = "$1.00",   // Default value
                    balance = "0 USDC", // Default value
                    balanceUsd = "$0.00", // Default value
                    iconBig = "https://cryptologos.cc/logos/usd-coin-usdc-logo.png",
                    iconSmall = null
                )
                
                (listOf(usdcToken) + (tokens - usdcToken).take(2)) // USDC first, then up to 2 other tokens
            }
            
            // Update UI state with wallet assets
            _uiState.update { currentState ->
                currentState.copy(
                    walletTotalBalance = formattedTotalBalance,
                    walletTokens = finalTokens
                )
            }
            
        } catch (e: Exception) {
            // Only logged, so the previous wallet values remain.
            Log.e(TAG, "Error parsing wallet assets data", e)
        }
    }
    
    /**
     * Loads referral data from the server and updates the UI state.
     */
    private fun loadReferralData() {
        // The isLoading flag set here is cleared by the first successful parse, whether of the
        // cache or of the network result, or by the error paths below.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            
            // Declared outside the try so the failure handler can tell whether anything was shown
            // from the cache.
            var cachedJson: String? = null
            try {
                // First load cached data for quick display
                cachedJson = MMKVManager.getV(CACHE_KEY_REFERRAL_INFO)
                // Parsing the cache also clears isLoading and error, so cached values appear while
                // the request is still in flight.
                cachedJson?.let { 
                    updateUiStateFromJson(it)
                }
                
                // Then fetch fresh data from network
                val result = okHttpUtil.get("/referral/info")
                
                // The raw response is cached before it is parsed.
                result.onSuccess { response ->
                    val jsonString = response.toString()
                    // Cache the new data
                    MMKVManager.saveKV(CACHE_KEY_REFERRAL_INFO, jsonString)
                    // Update UI with fresh data
                    updateUiStateFromJson(jsonString)
                }
                
                // When a cache was already shown, a network failure is only logged and the cached
                // values stay on screen.
                result.onFailure { exception ->
                    Log.e(TAG, "Failed to fetch referral info: ${exception.message}")
                    // If network request fails and we don't have cached data, show error
                    if (cachedJson == null) {
                        // Without a cache, this is the only place that clears isLoading after a
                        // network failure.
                        _uiState.update { it.copy(error = "Failed to load referral data: ${exception.message}", isLoading = false) }
                    }
                }
                
            } catch (e: Exception) {
                // Catches exceptions from outside the parser, such as from the request call
                // itself; the parser handles its own.
                Log.e(TAG, "Error loading referral data", e)
                _uiState.update { it.copy(error = "An unexpected error occurred: ${e.message}", isLoading = false) }
            }
        }
    }
    
    /**
     * Parses the JSON response and updates the UI state.
     */
    private fun updateUiStateFromJson(jsonString: String) {
        try {
            // Errors anywhere in this method are caught at the end and reported through the error
            // field, with isLoading cleared.
            val jsonObject = gson.fromJson(jsonString, JsonObject::class.java)
            
            val invitedFriendsArray = jsonObject.getAsJsonArray("invitedFriendList")
            // Each friend is mapped by Gson reflection. Unlike poster items, a failure here is not
            // caught per element, so it aborts the whole parse and nothing from this response
            // reaches the state.
            val invitedFriends = invitedFriendsArray?.map { 
                gson.fromJson(it, InvitedFriend::class.java)
            } ?: emptyList()

            // A missing shareInfo object leaves shareInfo null, and the share methods then fall
            // back to their built-in texts.
            val shareInfoJson = jsonObject.safeGetJsonObject("shareInfo")
            val shareInfo = shareInfoJson?.let {
                val posterBackgroundArray = it.getAsJsonArray("posterBackground")
                // Malformed poster entries are logged and skipped; showLogo falls back to true
                // when absent.
                val posterBackgrounds = posterBackgroundArray?.mapNotNull { element ->
                    try {
                        val posterObj = element.asJsonObject
                        PosterBackgroundItem(
                            title = posterObj.safeGetString("title"),
                            titleColor = posterObj.safeGetString("titleColor"),
                            showLogo = posterObj.safeGetBoolean("showLogo", true), // Default to true
                            bgImage = posterObj.safeGetString("bgImage")
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse poster background item", e)
                        null
                    }
                } ?: emptyList()
                
                // shareText and copyContent are read independently, so either one can be empty
                // while the other is set.
                ShareInfo(
                    shareText = it.safeGetString("shareText"),
                    copyContent = it.safeGetString("copyContent"),
                    posterBackground = posterBackgrounds
                )
            }

            // The state must be written before preloadPosterImages runs, because that method reads
            // the poster list from _uiState instead of taking it as an argument.
            _uiState.update { it.copy(
                claimedRewards = jsonObject.safeGetInt("claimedRewards"),
                claimedPoints = jsonObject.safeGetInt("claimedPoints"),
                totalInvitations = jsonObject.safeGetInt("totalCount"),
                validInvitations = jsonObject.safeGetInt("validCount"),
                invitedFriends = invitedFriends,
                isInvited = jsonObject.safeGetBoolean("isInvited"), // Get isInvited status from response
                shareInfo = shareInfo,
                isLoading = false,
                error = null
            ) }
            
            // After updating UI, preload any new poster images
            preloadPosterImages()

        } catch (e: Exception) {
            // On a parse failure the previous referral values are kept and only error and
            // isLoading change.
            Log.e(TAG, "Error parsing referral data", e)
            _uiState.update { it.copy(error = "Error parsing referral data: ${e.message}", isLoading = false) }
        }
    }
    
    /**
     * Preloads poster images for share functionality into the local file cache.
     */
    private fun preloadPosterImages() {
        // Returns at once when there is no share info or no poster list; cachedPosterResources and
        // isPosterLoading are then left untouched.
        val posterItems = _uiState.value.shareInfo?.posterBackground ?: return
        if (posterItems.isEmpty()) {
            Log.d(TAG, "No poster background items to preload")
            return
        }

        // Called after every referral parse, so a cached parse followed by a network parse starts
        // two preload runs. The second run usually finds the files already in the cache directory.
        viewModelScope.launch {
            // Cleared only in the final update below, after every poster has been tried.
            _uiState.update { it.copy(isPosterLoading = true) }
            Log.d(TAG, "Starting to preload ${posterItems.size} poster images")
            
            // Use a list to collect successful results
            val successfulResources = mutableListOf<PosterResource.Cached>()
            
            // Process each item individually with a timeout to prevent indefinite blocking
            posterItems.forEach { item ->
                try {
                    // Set a timeout of 3 seconds per image to fail fast if needed
                    val result = withTimeoutOrNull(3000) {
                        // Each image gets its own 3-second limit, and images are processed one
                        // after another, so five posters can take up to 15 seconds in total. A
                        // timeout or failed download yields null and that poster is left out;
                        // successful posters keep the server order.
                        downloadAndCacheImage(item.bgImage)?.let { path ->
                            PosterResource.Cached(path, item.title, item.titleColor, item.showLogo)
                        }
                    }
                    
                    if (result != null) {
                        successfulResources.add(result)
                    }
                } catch (e: Exception) {
                    // Catches failures not handled inside downloadAndCacheImage, so one poster
                    // cannot stop the loop.
                    Log.e(TAG, "Exception while preloading poster: ${item.bgImage}", e)
                }
            }
            
            // If we have successful resources, use them; otherwise, use local defaults
            val finalResources = if (successfulResources.isEmpty()) {
                Log.w(TAG, "All poster downloads failed, using local defaults")
                // The two bundled drawables are used only when no download succeeded; a partial
                // success uses just the downloaded posters.
                listOf(
                    PosterResource.Local(R.drawable.share_background_voice),
                    PosterResource.Local(R.drawable.share_background_voice1)
                )
            } else {
                Log.d(TAG, "Successfully cached ${successfulResources.size} poster images")
                successfulResources
            }
            
            // Update the state with the final list and ensure we stop loading
            _uiState.update {
                // isPosterLoading is cleared in the same update as the new list, so the UI never
                // sees loading finished while the old list is still in place.
                it.copy(
                    cachedPosterResources = finalResources,
                    isPosterLoading = false
                )
            }
        }
    }

    /**
     * Downloads an image from a URL using Coil, saves it as a PNG in the cache directory
     * and returns its local file path upon success.
     *
     * @param url The URL of the image to download.
     * @return The local file path as a String, or null if the download fails.
     */
    private suspend fun downloadAndCacheImage(url: String): String? {
        // File and network work run on Dispatchers.IO. Failures are logged and end in null rather
        // than an exception.
        return withContext(Dispatchers.IO) {
            try {
                val dir = File(application.cacheDir, "poster_backgrounds")
                // mkdirs returns false when the folder already exists; its result is ignored, and
                // a real failure shows up when the file is written.
                dir.mkdirs()
                // The name depends only on url.hashCode(), so the same URL maps to the same file
                // on every call for as long as the cache directory is kept.
                val filename = "${url.hashCode()}.png"
                val file = File(dir, filename)

                // If the image was saved before, return the file path directly
                if (file.exists() && file.length() > 0) {
                    // A zero-length file does not count as a hit and is downloaded again.
                    Log.d(TAG, "Cache hit! Using existing file: ${file.absolutePath}")
                    return@withContext file.absolutePath
                }

                Log.d(TAG, "Cache miss, downloading: $url")

                // Use Coil's ImageLoader
                val request = ImageRequest.Builder(application)
                    .data(url)
                    .build()
                
                // Uses the app-wide Coil loader, so its caches and settings apply to this request.
                val imageLoader = Coil.imageLoader(application)
                // execute suspends until Coil finishes; a failed load comes back as a non-success
                // result rather than an exception.
                val result = imageLoader.execute(request)
                
                if (result is SuccessResult) {
                    // Convert drawable to bitmap and save to file
                    val bitmap = result.drawable.toBitmap()
                    // The decoded bitmap is written as PNG whatever the source format was. PNG is
                    // lossless, so the quality argument 100 has no effect.
                    file.outputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    Log.d(TAG, "Saved poster image to: ${file.absolutePath}")
                    return@withContext file.absolutePath
                } else {
                    Log.e(TAG, "Image request failed for: $url")
                    return@withContext null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: $url", e)
                return@withContext null
            }
        }
    }
    
    /**
     * Load user profile data from the backend service
     */
    private fun loadProfileData(isRefresh: Boolean = false) {
        viewModelScope.launch {
            try {
                // Show cached profile first unless a fresh reload was requested
                if (!isRefresh) {
                    // A cached profile is parsed before the loading flag is raised, so cached
                    // values appear at once. refreshProfile skips this step.
                    MMKVManager.getV(CACHE_KEY_PROFILE_INFO)?.let { updateProfileUiStateFromJson(it) }
                }
                // Raised before the request and cleared in the finally block below.
                _uiState.update { it.copy(isLoadingProfile = true) }

                val result = okHttpUtil.get("/user/profile")

                result.onSuccess { response ->
                    val jsonString = response.toString()
                    // As with referral data, the raw string is cached before it is parsed.
                    MMKVManager.saveKV(CACHE_KEY_PROFILE_INFO, jsonString)
                    updateProfileUiStateFromJson(jsonString)
                }

                // A network failure is only logged; no error is set, and the screen keeps whatever
                // the cache or an earlier load showed.
                result.onFailure { exception ->
                    Log.e(TAG, "Failed to fetch profile: ${exception.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading profile data", e)
            } finally {
                // The finally block clears isLoadingProfile on success, failure and exceptions
                // alike.
                _uiState.update { it.copy(isLoadingProfile = false) }
            }
        }
    }
    
    /**
     * Parses a profile response into the UI state and persists the account objects through
     * MMKVManager and the nickname and avatar through UserInfoManager. Optional objects are kept
     * only when their required fields are non-empty, and an empty plan type becomes "Free".
     */
    private fun updateProfileUiStateFromJson(jsonString: String) {
        try {
            val jsonObject = gson.fromJson(jsonString, JsonObject::class.java)
            
            // Parse survey data with null safety
            val survey = jsonObject.safeGetJsonObject("survey")?.let { surveyObj ->
                val surveyData = Survey(
                    name = surveyObj.safeGetString("name"),
                    logo = surveyObj.safeGetString("logo"),
                    url = surveyObj.safeGetString("url")
                )
                // Validate that we have essential data
                if (surveyData.name.isNotEmpty() && surveyData.logo.isNotEmpty() && surveyData.url.isNotEmpty()) {
                    // A survey is kept only when name, logo and url are all non-empty. A survey
                    // without a url therefore leaves survey null, which clears any survey shown
                    // before.
                    surveyData
                } else null
            }
            
            // Parse account information - prioritize current_login_account over privy_account
            val accountObj = jsonObject.safeGetJsonObject("current_login_account")
                ?: jsonObject.safeGetJsonObject("privy_account")
            
            // The fallback account object is used only when current_login_account is absent. An
            // account without a type or id becomes null.
            val accountInfo = accountObj?.let {
                val parsedAccount = AccountInfo(
                    accountType = it.safeGetString("account_type"),
                    accountId = it.safeGetString("account_id"),
                    accountName = it.safeGetString("account_name"),
                    email = it.safeGetString("email"),
                    logo = it.safeGetString("logo"),
                    privyDid = it.safeGetString("privy_did")
                )
                // Validate that we have essential account data
                if (parsedAccount.accountType.isNotEmpty() && parsedAccount.accountId.isNotEmpty()) {
                    parsedAccount
                } else null
            }
            
            // Parse primary_account information
            val primaryAccountObj = jsonObject.safeGetJsonObject("primary_account")
            // Parsed with the same rules as the login account, and stored as primaryAccount.
            val primaryAccountInfo = primaryAccountObj?.let {
                val parsedAccount = AccountInfo(
                    accountType = it.safeGetString("account_type"),
                    accountId = it.safeGetString("account_id"),
                    accountName = it.safeGetString("account_name"),
                    email = it.safeGetString("email"),
                    logo = it.safeGetString("logo"),
                    privyDid = it.safeGetString("privy_did")
                )
                // Validate that we have essential account data
                if (parsedAccount.accountType.isNotEmpty() && parsedAccount.accountId.isNotEmpty()) {
                    parsedAccount
                } else null
            }
            
            // Extract user fields with proper null safety
            val avatar = jsonObject.safeGetString("avatar")
            val nickname = jsonObject.safeGetString("nickname")
            val pinId = jsonObject.safeGetString("pin_id")
            // These fields reach the UI state even when empty. Nickname and avatar go to
            // UserInfoManager only when non-empty, so an empty server value does not erase the
            // value stored there.
            val referrerCode = jsonObject.safeGetString("referrer_code")
            
            // Update UserInfoManager first, then MMKV for consistency
            if (nickname.isNotEmpty()) {
                UserInfoManager.updateNickname(nickname)
            }
            if (avatar.isNotEmpty()) {
                UserInfoManager.updateAvatarUrl(avatar)
            }
            
            // Save account info to MMKV
            accountInfo?.let { account ->
                // Convert account info to JSON and save to MMKV
                val accountJson = gson.toJson(mapOf(
                    "account_type" to account.accountType,
                    "account_id" to account.accountId,
                    "account_name" to account.accountName,
                    "email" to account.email,
                    "logo" to account.logo,
                    "privy_did" to account.privyDid
                ))
                // Written only for a valid account; when the account is null, the value already
                // stored under this key is left as it was.
                MMKVManager.saveKV("current_login_account", accountJson)
            }
            
            // Save primary_account info to MMKV
            primaryAccountInfo?.let { account ->
                // Convert account info to JSON and save to MMKV
                val accountJson = gson.toJson(mapOf(
                    "account_type" to account.accountType,
                    "account_id" to account.accountId,
                    "account_name" to account.accountName,
                    "email" to account.email,
                    "logo" to account.logo,
                    "privy_did" to account.privyDid
                ))
                // Same rule as the login account: a null primary account leaves the stored value
                // untouched.
                MMKVManager.saveKV("primary_account", accountJson)
                
                // Save privy_did from primary account if available
                if (account.privyDid.isNotEmpty()) {
                    // Stored under its own key only when non-empty, so an empty identifier keeps
                    // any earlier stored one.
                    MMKVManager.saveKV("primary_privy_did", account.privyDid)
                    Log.d(TAG, "Saved primary_privy_did from primary_account: ${account.privyDid}")
                }
            }
            
            // Update UI state
            _uiState.update { currentState ->
                currentState.copy(
                    userId = jsonObject.safeGetInt("user_id").toLong(),
                    binanceWallet = jsonObject.safeGetString("binance_wallet"),
                    aiCredit = jsonObject.safeGetInt("ai_credit"),
                    planType = jsonObject.safeGetString("plan_type").ifEmpty { "Free" },
                    hipinPoints = jsonObject.safeGetInt("hipin_points").toLong(),
                    incompleteTasks = jsonObject.safeGetInt("incomplete_tasks"),
                    taskAvailable = jsonObject.safeGetBoolean("task_available"),
                    totalEarnings = jsonObject.safeGetDouble("total_earnings"),
                    survey = survey,
                    avatar = avatar,
                    nickname = nickname,
                    pinId = pinId,
                    referrerCode = referrerCode,
                    currentLoginAccount = accountInfo,
                    primaryAccount = primaryAccountInfo
                )
            }

        } catch (e: Exception) {
            // A parse failure sets error and leaves isLoadingProfile to the caller's finally
            // block. Anything already written to UserInfoManager or MMKVManager before the failure
            // stays written.
            Log.e(TAG, "Error parsing profile data", e)
            _uiState.update { it.copy(error = "Error parsing profile data: ${e.message}") }
        }
    }
    
    /**
     * Opening seeds the message only while it is empty, using the configured share text if share
     * info exists and a built-in default otherwise. Closing keeps the message, so the next opening
     * shows the last edited text.
     */
    fun toggleShareReferralModal(show: Boolean) {
        if (show && _shareMessage.value.isEmpty()) {
            // Use the share text from API config if available
            val defaultMessage = _uiState.value.shareInfo?.shareText ?: "Try my Sora invite code! With ExampleApp Voice Input, you can go from voice to video instantly — super powerful!"
            _shareMessage.value = defaultMessage
        }
        _showShareReferralModal.value = show
    }
    
    fun toggleSharePosterModal(show: Boolean) {
        _showSharePosterModal.value = show
    }
    
    fun updateShareMessage(message: String) {
        _shareMessage.value = message
    }

    /**
     * Builds the clipboard text from the current message rather than the default, so edits made in
     * the dialog are included.
     */
    fun copyShareMessage() {
        val context = application.applicationContext
        val baseMessage = _shareMessage.value
        
        // Use the copy content from API config, appending it to the user's message.
        val copyContent = _uiState.value.shareInfo?.copyContent
        
        // With the message "Join me" and copy content "code X", the result is "Join me\ncode X".
        // With no or empty copy content, the fallback appends a link line and an "Invitation
        // code:" line that uses the code from UserInfoManager.
        val fullContent = if (!copyContent.isNullOrEmpty()) {
            "$baseMessage\n$copyContent"
        } else {
            // Fallback when no copy content is configured
            val code = UserInfoManager.getInviteCode()
            val fallbackUrl = "https://www.vendor.example/product"
            "$baseMessage\n$fallbackUrl\nInvitation code: $code"
        }
        
        ClipboardUtil.copyToClipboard(context, fullContent, toastMessage = "Copied to clipboard")
    }

    /**
     * Only opens the text-share dialog; nothing is copied or sent here.
     */
    fun shareReferral() {
        toggleShareReferralModal(true)
    }
    
    /**
     * Copies only the invite code from UserInfoManager, without any message or URL.
     */
    fun copyReferralLink() {
        val context = application.applicationContext
        val referralCode = UserInfoManager.getInviteCode()
        
        ClipboardUtil.copyToClipboard(context, referralCode, toastMessage = "Referral code copied to clipboard")
    }
    
    fun toggleReferrerCodeModal(show: Boolean) {
        _showReferrerCodeModal.value = show
    }
    
    fun updateReferrerCodeInput(code: String) {
        _referrerCodeInput.value = code
    }
    
    /**
     * A blank or whitespace-only code is rejected with a toast before any request is made or any
     * loading flag changes.
     */
    fun submitReferrerCode() {
        viewModelScope.launch {
            try {
                val code = _referrerCodeInput.value.trim()
                if (code.isEmpty()) {
                    Toast.makeText(application, "Please enter a referrer code", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                
                // isLoading is shared with referral loading. On success the refresh that follows
                // clears it; on failure the handler below does.
                _uiState.update { it.copy(isLoading = true) }
                
                val jsonBody = JsonObject().apply {
                    addProperty("referrer_code", code)
                }
                
                // The body is a JSON object with the trimmed code under referrer_code.
                val result = okHttpUtil.post("/referral/set", jsonBody.toString())
                
                // Success closes the dialog, clears the input and reloads referral and profile
                // data, so the invited status and referrer code come from the server rather than
                // being set locally.
                result.onSuccess { response ->
                    _showReferrerCodeModal.value = false
                    _referrerCodeInput.value = ""
                    Toast.makeText(application, "Referrer code submitted successfully", Toast.LENGTH_SHORT).show()
                    
                    // Refresh data to update the state
                    refreshData()
                }
                
                // A rejected code only clears isLoading; the dialog stays open with its input, and
                // no message is shown.
                result.onFailure { exception ->
                    _uiState.update { it.copy(isLoading = false) }
                }
                
            } catch (e: Exception) {
                // Request exceptions reset the flag and show the exception text in a toast, unlike
                // a rejected code.
                val errorMessage = "An error occurred: ${e.message}"
                _uiState.update { it.copy(isLoading = false) }
                Toast.makeText(application, errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Counts taps on the about item and unlocks the memory button at the threshold. The unlock is
     * persisted, but the count lives only in the state.
     */
    fun onAboutClick() {
        val currentState = _uiState.value
        val newCount = currentState.aboutClickCount + 1

        // The threshold is checked against the count including this tap, so the tenth tap unlocks.
        // Once the button is visible, taps keep counting in the else branch.
        if (newCount >= ABOUT_CLICK_THRESHOLD && !currentState.isViewMemoryButtonVisible) {
            MMKVManager.saveKV(VIEW_MEMORY_BUTTON_VISIBLE, true)
            // The count restarts at zero after unlocking.
            _uiState.value = currentState.copy(
                aboutClickCount = 0,
                isViewMemoryButtonVisible = true
            )
            viewModelScope.launch {
                Toast.makeText(application, "Open debug mode!You can see memories!", Toast.LENGTH_SHORT).show()
            }
        } else {
            _uiState.value = currentState.copy(aboutClickCount = newCount)
            // The check uses the count from before this tap, so the message appears on the first
            // two taps (counts 0 and 1). It does not appear again until resetAboutclick sets the
            // count back to zero.
            if (currentState.aboutClickCount <= 1) { // Show developer message on the first clicks
                viewModelScope.launch {
                    Toast.makeText(application, "Developed by @ExampleApp 2025", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * After this, the next two taps show the developer message again, and ten more taps are needed
     * to reach the threshold.
     */
    fun resetAboutclick(){
        _uiState.update { it.copy(aboutClickCount = 0) }
    }
    
    /**
     * The request has a 15-second limit, and a second coroutine checks after 11 seconds. If the
     * flag is still set then, the second coroutine clears it and cancels the request job, so for a
     * hung request the 11-second check acts first.
     */
    fun deleteUserData() {
        val deleteJob =        viewModelScope.launch {
            _uiState.update { it.copy(isDeleting = true) }
            try {
                // Add timeout to the delete data call
                val result = withTimeoutOrNull(15000) { // 15 second timeout
                    Log.d(TAG, "Starting user data deletion process...")
                    // onSuccess and onFailure return the Result they were called on, so the block
                    // yields a non-null value whenever it finishes; null means only that the 15
                    // seconds ran out.
                    okHttpUtil.post("/user/delete-data", "{}")
                        .onSuccess { response ->
                            Log.d(TAG, "Data deleted successfully: ${response::class.java.simpleName}")
                            _uiState.update { it.copy(isDeleting = false) }
                            // Dispatch sign out event
                            userSignedOutEvent.emit()
                            // The toast uses the application context, so it can show after the
                            // login screen has been started.
                            Toast.makeText(application, "Data deleted successfully", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure { exception ->
                            Log.e(TAG, "Failed to delete data: ${exception.message}")
                            // Propagate so the error path below resets state and reports it
                            throw exception
                        }
                }
                
                if (result == null) {
                    // Timeout occurred
                    Log.e(TAG, "Delete data request timed out")
                    _uiState.update { it.copy(isDeleting = false) }
                    Toast.makeText(application, "Request timed out. Please try again.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Also reached from the rethrown failure above; it clears the flag and shows a
                // generic message rather than the server's.
                Log.e(TAG, "Error deleting data", e)
                _uiState.update { it.copy(isDeleting = false) }
                Toast.makeText(application, "An error occurred while deleting data", Toast.LENGTH_SHORT).show()
            }
        }
        
        // Runs independently of deleteJob and acts only when isDeleting is still true after 11
        // seconds.
        viewModelScope.launch {
            delay(11000) // Timeout at 11 seconds
            if (_uiState.value.isDeleting) {
                Log.w(TAG, "Forcing reset of isDeleting state after timeout")
                _uiState.update { it.copy(isDeleting = false) }
                if (deleteJob.isActive) {
                    deleteJob.cancel()
                }
            }
        }
    }
    
    /**
     * Same structure and timings as deleteUserData, with its own endpoint and its own
     * isDeletingAccount flag, so the two deletions are tracked separately.
     */
    fun deleteAccount() {
        val deleteJob = viewModelScope.launch {
            _uiState.update { it.copy(isDeletingAccount = true) }
            try {
                // Add timeout to the delete account call
                val result = withTimeoutOrNull(15000) { // 15 second timeout
                    Log.d(TAG, "Starting account deletion process...")
                    okHttpUtil.post("/passport/delete/account", "{}")
                        .onSuccess { response ->
                            Log.d(TAG, "Account deletion successful: ${response::class.java.simpleName}")
                            _uiState.update { it.copy(isDeletingAccount = false) }
                            // Dispatch sign out event
                            userSignedOutEvent.emit()
                            Toast.makeText(application, "Account deleted successfully", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure { exception ->
                            Log.e(TAG, "Failed to delete account: ${exception.message}")
                            // Propagate so the error path below resets state and reports it
                            throw exception
                        }
                }
                
                if (result == null) {
                    // Timeout occurred
                    Log.e(TAG, "Delete account request timed out")
                    _uiState.update { it.copy(isDeletingAccount = false) }
                    Toast.makeText(application, "Request timed out. Please try again.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting account", e)
                _uiState.update { it.copy(isDeletingAccount = false) }
                Toast.makeText(application, "An error occurred while deleting account", Toast.LENGTH_SHORT).show()
            }
        }
        
        // Checks only isDeletingAccount, so it does not touch a data deletion running at the same
        // time.
        viewModelScope.launch {
            delay(11000) // Timeout at 11 seconds
            if (_uiState.value.isDeletingAccount) {
                Log.w(TAG, "Forcing reset of isDeletingAccount state after timeout")
                _uiState.update { it.copy(isDeletingAccount = false) }
                if (deleteJob.isActive) {
                    deleteJob.cancel()
                }
            }
        }
    }

    /**
     * Update user profile information (nickname and/or avatar)
     * @param nickname New nickname (optional)
     * @param avatar New avatar URL (optional)
     * @param onSuccess Called after the profile was updated
     * @param onError Called with an error message when the update fails
     */
    fun updateProfile(nickname: String? = null, avatar: String? = null, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        // Both fields are optional. The body contains only the non-null ones, so a call with
        // neither sends an empty JSON object.
        viewModelScope.launch {
            try {
                // Create JSON body with only provided fields
                val jsonBody = JsonObject().apply {
                    nickname?.let { addProperty("nickname", it) }
                    avatar?.let { addProperty("avatar", it) }
                }
                
                // Posts to the same path that loadProfileData reads with GET.
                val result = okHttpUtil.post("/user/profile", jsonBody.toString())
                
                result.onSuccess { response ->
                    Log.d(TAG, "Profile updated successfully: $response")
                    
                    // Update UI state with returned values
                    val responseJson = response
                    // The server's value wins when non-empty; otherwise the requested value is
                    // kept. Asking for "Ann" with an empty nickname in the response gives "Ann",
                    // and when neither is present the current state value stays.
                    val updatedNickname = responseJson.safeGetString("nickname").takeIf { it.isNotEmpty() } ?: nickname
                    val updatedAvatar = responseJson.safeGetString("avatar").takeIf { it.isNotEmpty() } ?: avatar
                    
                    _uiState.update { currentState ->
                        currentState.copy(
                            nickname = updatedNickname ?: currentState.nickname,
                            avatar = updatedAvatar ?: currentState.avatar
                        )
                    }
                    
                    // Update UserInfoManager to keep data synchronized
                    updatedNickname?.let { UserInfoManager.updateNickname(it) }
                    // UserInfoManager is updated only for fields that ended up with a value.
                    updatedAvatar?.let { UserInfoManager.updateAvatarUrl(it) }
                    
                    // onSuccess runs after the state and UserInfoManager are updated, so the
                    // caller sees the new values.
                    onSuccess()
                }
                
                result.onFailure { exception ->
                    Log.e(TAG, "Failed to update profile: ${exception.message}")
                    // The failure's message is passed on, with a fixed text when it has none.
                    onError(exception.message ?: "Failed to update profile")
                }
                
            } catch (e: Exception) {
                // Unexpected exceptions also reach onError, with a different prefix than a failed
                // request.
                Log.e(TAG, "Error updating profile", e)
                onError("An error occurred: ${e.message}")
            }
        }
    }

    // Wallet state management
    fun toggleBalanceVisibility() {
        // Reads the flag from state, flips it and persists it as "true" or "false", the same form
        // the initial state and refreshWalletState parse.
        val newVisibility = !_uiState.value.showBalance
        _uiState.update { it.copy(showBalance = newVisibility) }
        
        // Save to MMKV for persistence
        MMKVManager.saveKV(BALANCE_VISIBILITY_KEY, newVisibility.toString())
        
        Log.d(TAG, "Balance visibility toggled to: $newVisibility")
    }
    
    fun setBalanceVisibility(show: Boolean) {
        // Unlike the toggle, the value is given directly; it is saved even when unchanged.
        _uiState.update { it.copy(showBalance = show) }
        
        // Save to MMKV for persistence
        MMKVManager.saveKV(BALANCE_VISIBILITY_KEY, show.toString())
        
        Log.d(TAG, "Balance visibility set to: $show")
    }
    
    /**
     * Refresh wallet state from the persisted balance visibility
     */
    fun refreshWalletState() {
        // Load latest balance visibility state
        val savedVisibility = MMKVManager.getV(BALANCE_VISIBILITY_KEY)?.toBoolean() ?: true
        // A missing value means visible, and any stored text other than "true" (ignoring case)
        // means hidden.
        _uiState.update { it.copy(showBalance = savedVisibility) }
        
        Log.d(TAG, "Wallet state refreshed: showBalance=$savedVisibility")
    }
    
    /**
     * Uploads user avatar image to the backend service
     * @param imageUri URI of the selected image
     * @param onSuccess Callback when upload succeeds with avatar URL
     * @param onError Callback when upload fails with error message
     */
    fun uploadAvatar(
        imageUri: Uri,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Runs on Dispatchers.IO and switches to the main thread only to call the callbacks; every
        // exit path below clears isUploadingAvatar.
        viewModelScope.launch(Dispatchers.IO) {
            // Set isUploadingAvatar to true at the beginning of the upload process
            _uiState.update { it.copy(isUploadingAvatar = true) }
            
            try {
                // Convert URI to bytes
                val contentResolver = application.contentResolver
                val inputStream = contentResolver.openInputStream(imageUri)
                // The whole image is read into memory before the size check. A null stream from
                // the resolver is reported as an unreadable file.
                val imageBytes = inputStream?.use { it.readBytes() } ?: run { 
                    withContext(Dispatchers.Main) { 
                        onError("Failed to read image file") 
                        // Reset uploading state on error
                        _uiState.update { it.copy(isUploadingAvatar = false) }
                    } 
                    return@launch 
                }
                inputStream.close()
                
                // Check file size (max 5MB)
                if (imageBytes.size > 5 * 1024 * 1024) {
                    // The limit is 5 × 1024 × 1024 = 5,242,880 bytes, so an image of exactly that
                    // size is accepted and one byte more is rejected.
                    withContext(Dispatchers.Main) { 
                        onError("Image size must be less than 5MB") 
                        // Reset uploading state on error
                        _uiState.update { it.copy(isUploadingAvatar = false) }
                    } 
                    return@launch 
                }
                
                val mimeType = contentResolver.getType(imageUri)
                // The extension comes from the resolver's MIME type, not the file name. A null or
                // any other type is rejected, so only these four formats are uploaded.
                val fileExtension = when (mimeType) {
                    "image/jpeg", "image/jpg" -> "jpg"
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "image/gif" -> "gif"
                    else -> {
                        withContext(Dispatchers.Main) { 
                            onError("Unsupported image format. Please use PNG, WEBP, GIF or JPG") 
                            // Reset uploading state on error
                            _uiState.update { it.copy(isUploadingAvatar = false) }
                        } 
                        return@launch
                    }
                }
                
                // Create multipart request body
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        "avatar.$fileExtension",
                        imageBytes.toRequestBody((mimeType ?: "image/*").toMediaTypeOrNull())
                    )
                    .build()
                
                // Make POST request to upload avatar
                val accessToken = MMKVManager.getVallanixAccessToken()
                // The upload uses its own client and headers instead of OkHttpUtil, so the bearer
                // token is read here, and a missing token stops the upload before any request.
                if (accessToken.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) { 
                        onError("No access token") 
                        // Reset uploading state on error
                        _uiState.update { it.copy(isUploadingAvatar = false) }
                    } 
                    return@launch
                }
                
                // The base URL is read on each call, so it follows the currently selected
                // environment.
                val baseUrl = TestEnvironmentManager.getCurrentBaseUrl()
                val request = Request.Builder()
                    .url("$baseUrl/user/avatar/upload")
                    .addHeader("Authorization", "Bearer $accessToken")
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", "ExampleApp-Android")
                    .post(requestBody)
                    .build()
                
                // A dedicated client with 60-second connect, write and read timeouts, built for
                // each upload.
                val client = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()
                // execute blocks the IO thread until the server answers or a timeout throws, and
                // the outer catch handles any throw.
                val response = client.newCall(request).execute()
                // The whole body is read as a string; it is logged on failure and parsed on
                // success.
                val responseBody = response.body?.string()
                
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isUploadingAvatar = false) }
                    if (response.isSuccessful) {
                        try {
                            // A success response must carry a non-empty avatar_url. Otherwise
                            // onError runs even though the HTTP call succeeded, and the avatar is
                            // not changed.
                            val jsonResponse = gson.fromJson(responseBody, JsonObject::class.java)
                            val avatarUrl = jsonResponse.safeGetString("avatar_url")
                            if (avatarUrl.isNotEmpty()) {
                                // Update in-memory UI state
                                _uiState.update { it.copy(avatar = avatarUrl) }
                                // The new URL reaches both the UI state and UserInfoManager before
                                // onSuccess receives it.
                                UserInfoManager.updateAvatarUrl(avatarUrl)
                                onSuccess(avatarUrl)
                            } else {
                                onError("Failed to get avatar URL from response")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing avatar upload response", e)
                            onError("Failed to parse server response")
                        }
                    } else {
                        // The log gets the status code and body, while onError receives only the
                        // HTTP reason phrase.
                        Log.e(TAG, "Avatar upload failed. HTTP ${response.code}: $responseBody")
                        onError("Upload failed: ${response.message}")
                    }
                }
            } catch (e: Exception) {
                // Covers read, network and timeout failures, clearing the flag on the main thread
                // before reporting.
                Log.e(TAG, "Error uploading avatar", e)
                withContext(Dispatchers.Main) { 
                    _uiState.update { it.copy(isUploadingAvatar = false) }
                    onError("Error uploading avatar: ${e.message}") 
                }
            }
        }
    }
    
    /**
     * Storage keys used with MMKVManager and the about-tap threshold; stored values are found only
     * while these key strings stay the same.
     */
    companion object {
        private const val TAG = "MeViewModel"
        /**
         * Holds the last raw referral response, written before it is parsed.
         */
        private const val CACHE_KEY_REFERRAL_INFO = "cache_referral_info"
        /**
         * Holds the last raw profile response, also written before parsing.
         */
        private const val CACHE_KEY_PROFILE_INFO = "cache_profile_info"
        /**
         * Number of about taps needed to reveal the memory button.
         */
        private const val ABOUT_CLICK_THRESHOLD = 10
        private const val VIEW_MEMORY_BUTTON_VISIBLE = "view_memory_button_visible"
        /**
         * Stored as the text of a Boolean and parsed with toBoolean.
         */
        private const val BALANCE_VISIBILITY_KEY = "wallet_balance_visibility"
    }
}
