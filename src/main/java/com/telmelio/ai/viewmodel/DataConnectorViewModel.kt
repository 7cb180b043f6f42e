/*
 * Drives the data-connector screen: it loads the connector list from the server, falls back to a
 * cached copy when that fails, turns each entry into a ConnectAccount inside DataConnectorUiState,
 * and starts whichever binding flow the user picks. A click is routed by account id to one of
 * three paths: an external web auth whose redirect comes back through handleAuthCallback, an
 * in-app WebView variant, or a wallet flow that drops old sessions, asks the wallet for a
 * personal_sign of a sign-in message and hands the signature on. All three paths end in
 * handleAuthToken, which posts the code or signature to the server and, on result code 0, marks
 * the account active, starts a data sync and reloads the list. The cached list string is shared
 * state: fetchDataConnectors writes it and the callback path reads code_verifier back from it. A
 * fetch in this run or an earlier one must therefore have stored the list before a callback can
 * find its verifier.
 */
package com.telmelio.ai.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmelio.ai.data.DataSyncManager
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.hideGlobalLoading
import com.telmelio.ai.utils.safeGetInt
import com.telmelio.ai.utils.safeGetString
import com.telmelio.ai.wallet.ValtatixWalletManager
import com.valtatix.appkit.client.AppKit
import com.valtatix.appkit.client.models.request.Request
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds all screen state in one StateFlow and mixes in KoinComponent so its collaborators can be
 * injected lazily with inject.
 */
class DataConnectorViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    internal val TAG = "DataConnectorViewModel"
    /**
     * Lazily injected through Koin, so each dependency is resolved on first use rather than at
     * construction.
     */
    private val okHttpUtil by inject<OkHttpUtil>()
    private val dataSyncManager by inject<DataSyncManager>()
    internal val valtatixWalletManager by inject<ValtatixWalletManager>()
    /**
     * A MeViewModel resolved from Koin, not from a ViewModelProvider; the Binance bind path calls
     * its refreshData after a successful bind.
     */
    private val meViewModel by inject<MeViewModel>()

    /**
     * Internal rather than private so other classes in the module can push state changes; every
     * method here writes through it.
     */
    internal val _uiState = MutableStateFlow(DataConnectorUiState())
    val uiState: StateFlow<DataConnectorUiState> = _uiState.asStateFlow()

    /**
     * Starts collecting wallet connection events for the life of viewModelScope, then launches the
     * existing-connection check as a second coroutine that runs alongside the collector.
     */
    init {
        // 监听Reown钱包连接事件
        viewModelScope.launch {
            valtatixWalletManager.connectionEvents.collect(WalletConnectionCollector(this@DataConnectorViewModel))
        }
        
        // 检查是否已经连接了钱包
        checkExistingWalletConnection()
    }
    
    /**
     * 检查是否已经连接了钱包
     */
    private fun checkExistingWalletConnection() {
        // Only ever sets the connected flag to true; when there is no active account, or the
        // lookup throws, the default state stays as it is.
        viewModelScope.launch {
            try {
                val activeAccount = valtatixWalletManager.getActiveAccount()
                val connectionType = valtatixWalletManager.getConnectionType()
                val selectedChain = valtatixWalletManager.getSelectedChain()
                
                if (activeAccount != null) {
                    Log.d(TAG, "Found existing wallet connection - Account: $activeAccount, Type: $connectionType, Chain: $selectedChain")
                    
                    // 更新UI状态，显示钱包已连接
                    _uiState.update { 
                        it.copy(valtatixConnected = true, valtatixAccount = activeAccount)
                    }
                } else {
                    Log.d(TAG, "No existing wallet connection found")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking existing wallet connection: ${e.message}")
            }
        }
    }

    fun refreshData() {
        fetchDataConnectors()
    }

    /**
     * The account is read before the update because the update sets selectedAccount to null;
     * without that order the deferred auth would never start. The opt-out is stored as the string
     * "true", which is the exact value handleAccountClick compares against.
     */
    fun dismissSecurityModal(dontRemindAgain: Boolean) {
        if (dontRemindAgain) {
            MMKVManager.saveKV("security_modal_dont_remind", "true")
        }
        val account = _uiState.value.selectedAccount
        _uiState.update { it.copy(showSecurityModal = false, selectedAccount = null) }
        if (account != null) {
            proceedWithAuth(account)
        }
    }

    /**
     * Sets isLoading to true for the whole request and clears it in finally, so a failure or
     * exception still ends the loading state. The sort_type value is placed into the query string
     * without encoding, and the X-Platform header is sent with every call.
     */
    fun fetchDataConnectors(sortType: String = "datawallet") {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            try {
                val result = okHttpUtil.get(
                    "/data/wallet?sort_type=$sortType",
                    emptyMap(),
                    mapOf("X-Platform" to "mobile")
                )
                // On success the whole response is cached as a string before the accounts are
                // merged; handleCachedData and getCachedDataConnector both read that cached copy
                // later.
                result.onSuccess { response ->
                    val accounts = response.getAsJsonArray("connectors")
                    val connected = response.safeGetInt("connected")
                    val total = response.safeGetInt("total")
                    val syncedData = response.safeGetString("synced_data")
                    _uiState.update {
                        it.copy(
                            connected = connected,
                            total = total,
                            syncedData = syncedData
                        )
                    }
                    MMKVManager.saveDataConnectorList(response.toString())

                    // 更新账户信息
                    accounts?.forEach { element ->
                        val accountObj = element.asJsonObject
                        // Each connector is merged by its type into the existing list, so accounts
                        // already in state but missing from this response are kept, not removed.
                        updateAccount(
                            type = accountObj.safeGetString("type"),
                            name = accountObj.safeGetString("name"),
                            tier = accountObj.safeGetInt("tier"),
                            logo = accountObj.safeGetString("logo"),
                            available = accountObj.safeGetInt("available"),
                            unlock = accountObj.safeGetInt("unlock"),
                            powerGrowth = accountObj.safeGetString("power_growth"),
                            rewardPoints = accountObj.safeGetString("reward_points"),
                            authUrl = accountObj.safeGetString("auth_url"),
                            codeVerifier = accountObj.safeGetString("code_verifier"),
                            connected = accountObj.safeGetInt("connected")
                        )
                    }
                }
                // A failed request falls back to the last cached response; when nothing is cached
                // the screen keeps its current state and no error is set.
                result.onFailure { error ->
                    Log.e(TAG, "Failed to fetch data connectors: ${error.message}")
                    handleCachedData()
                }
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Replays the same parsing as a successful fetch, using the cached JSON. A parse failure only
     * sets a generic error, and an empty or missing cache does nothing at all.
     */
    private fun handleCachedData() {
        val cachedData = MMKVManager.getDataConnectorList()
        if (!cachedData.isNullOrEmpty()) {
            try {
                val cachedResponse = Gson().fromJson(cachedData, JsonObject::class.java)
                val accounts = cachedResponse.getAsJsonArray("connectors")
                val connected = cachedResponse.safeGetInt("connected")
                val total = cachedResponse.safeGetInt("total")
                val syncedData = cachedResponse.safeGetString("synced_data")
                _uiState.update {
                    it.copy(
                        connected = connected,
                        total = total,
                        syncedData = syncedData
                    )
                }
                // 更新账户信息
                accounts?.forEach { element ->
                    val accountObj = element.asJsonObject
                    updateAccount(
                        type = accountObj.safeGetString("type"),
                        name = accountObj.safeGetString("name"),
                        tier = accountObj.safeGetInt("tier"),
                        logo = accountObj.safeGetString("logo"),
                        available = accountObj.safeGetInt("available"),
                        unlock = accountObj.safeGetInt("unlock"),
                        powerGrowth = accountObj.safeGetString("power_growth"),
                        rewardPoints = accountObj.safeGetString("reward_points"),
                        authUrl = accountObj.safeGetString("auth_url"),
                        codeVerifier = accountObj.safeGetString("code_verifier"),
                        connected = accountObj.safeGetInt("connected")
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse cached data: ${e.message}")
                _uiState.value = _uiState.value.copy(error = "Failed to load data")
            }
        }
    }

    /**
     * The seven wallet ids skip the security modal and open the wallet connect UI straight away.
     * Any other PENDING account shows the modal first unless the user opted out, and the stored
     * selectedAccount lets dismissSecurityModal resume the auth afterwards.
     */
    fun handleAccountClick(account: ConnectAccount, navigationManager: NavigationManager) {
        if(account.id == "Binance" || account.id == "MetaMask" || account.id == "Coinbase" 
            || account.id == "Trust" || account.id == "OKX" || account.id == "Phantom" 
            || account.id == "Bitget"){
            proceedWithAuth(account)
            navigationManager.showAppKit()
            return
        }
        if (account.status == AccountStatus.PENDING) {
            val dontRemind = MMKVManager.getV("security_modal_dont_remind")
            if (dontRemind != "true") {
                _uiState.update {
                    it.copy(
                        selectedAccount = account,
                        showSecurityModal = true
                    )
                }
                return
            }
        }
        proceedWithAuth(account)
    }

    /**
     * ACTIVE and EXPIRED accounts open the detail route, with the account serialized into the path
     * by encodeConnectAccount. Every other status goes through the normal click handling to start
     * a binding.
     */
    fun handleAccountClickWithNavigation(account: ConnectAccount, navigationManager: NavigationManager) {
      if (account.status == AccountStatus.ACTIVE || account.status == AccountStatus.EXPIRED) {
          navigationManager.navigate("myai_account_detail/${encodeConnectAccount(account)}")
          return
      }
      handleAccountClick(account, navigationManager)
    }


    /**
     * Dispatches on account.id: one id uses the in-app WebView flow, the same seven wallet ids
     * checked in handleAccountClick use the wallet flow, and every other id opens the external web
     * auth.
     */
    private fun proceedWithAuth(account: ConnectAccount) {
        when(account.id) {
            "Telegram" -> startTelegramWebAuth(account)
            "Coinbase", "MetaMask", "OKX", "Trust", "Phantom", "Binance", "Bitget" -> handleValtatixWalletAuth(account)
            else -> startWebAuth(account)
        }
    }
    
    /**
     * 处理Reown钱包认证
     * 流程：先断开现有连接，等待断开完成，再触发新连接
     */
    fun handleValtatixWalletAuth(account: ConnectAccount) {
        // The fixed one-second delay gives forceDisconnectAll time to finish before the new
        // attempt is recorded. expectedWalletType stores the account id, so isWalletTypeMatched
        // can later compare it with the wallet that actually connects.
        Log.d(TAG, "Starting Valtatix wallet auth for ${account.id}")
        
        viewModelScope.launch {
            // 1. 先断开现有的所有连接
            valtatixWalletManager.forceDisconnectAll()
            
            // 2. 等待一段时间确保断开完成
            delay(1000L) // 等待1秒确保断开完成
            
            // 3. 准备钱包连接请求
            _uiState.update { 
                it.copy(
                    isLoading = true,
                    error = null,
                    isWalletAuthInProgress = true,
                    expectedWalletType = account.id
                )
            }
            
            Log.d(TAG, "Ready for new Valtatix wallet connection for ${account.id}")
        }
    }
    
    /**
     * 创建 SIWE (Sign-In with Ethereum) 消息
     * 按照 EIP-4361 标准格式化
     */
    private fun createSiweMessage(account:String): String {
        // The message carries the wallet address as the account line, a fixed chain id, a fresh
        // nonce and the current time as an ISO-8601 UTC instant from Instant.toString.
        val nonce = generateNonce()
        val emailOrId = account
        val chainId = "56"

        val letTimestamp = Instant.now().toString()

        val siweMessage = "www.site.example wants you to sign in with your Ethereum account:\n" +
                                "$emailOrId\n" +
                                "\n" +
                                "By signing, you are proving you own this wallet. This does not initiate a transaction or cost any fees.\n" +
                                "\n" +
                                "URI: https://www.site.example/\n" +
                                "Version: 1\n" +
                                "Chain ID: $chainId\n" +
                                "Nonce: $nonce\n" +
                                "Issued At: $letTimestamp"
        // The whole message, address and nonce included, goes to the debug log before it is
        // returned.
        Log.d(TAG, siweMessage)
        return siweMessage
    }

    /**
     * 生成随机 nonce
     */
    private fun generateNonce(): String {
        // The range is inclusive at both ends, so the nonce is always exactly nine decimal digits
        // with no leading zero.
        return (100000000..999999999).random().toString()
    }
    
    /**
     * 钱包类型匹配检查
     */
    internal fun isWalletTypeMatched(expected: String?, actual: String?): Boolean {
        // A missing value on either side counts as a mismatch, so a connection that arrives with
        // no expected type never matches.
        if (expected == null || actual == null) {
            Log.d(TAG, "Wallet type match failed: expected=${expected}, actual=${actual}")
            return false
        }
        
        // The match ignores case, so "abc" and "ABC" count as the same wallet type.
        val matched = expected.equals(actual, ignoreCase = true)
        Log.d(TAG, "Wallet type match result: expected=${expected}, actual=${actual}, matched=${matched}")
        return matched
    }
    
    /**
     * 获取钱包不匹配的提示信息
     */
    internal fun getWalletMismatchMessage(expected: String?, actual: String?): String {
        // Only the expected type appears in the text; for expected "X" the result is "Please
        // connect to X!".
        return "Please connect to ${expected}!"
    }
    
    /**
     * 获取Binance钱包特殊错误信息
     */
    private fun getBinanceErrorMessage(): String {
        return "Please update your Binance app to the latest version and try again."
    }
    
    /**
     * 处理钱包签名请求
     */
    internal fun handleWalletSign(walletAddress: String, walletType: String) {
        // The signing runs in viewModelScope; any exception that escapes performPersonalSign is
        // turned into a wallet auth error, which also resets the wallet state.
        viewModelScope.launch {
            try {
                Log.d(TAG, "Starting wallet signing for $walletType with address: $walletAddress")
                
                // 直接使用personal_sign方法
                performPersonalSign(walletAddress, walletType)
                
            } catch (e: Exception) {
                Log.e(TAG, "Error in wallet signing: ${e.message}")
                handleWalletAuthError(walletType, e.message ?: "Unknown error")
            }
        }
    }
    
    /**
     * 执行personal_sign操作
     */
    private fun performPersonalSign(walletAddress: String, walletType: String) {
        // Each UTF-8 byte becomes two lowercase hex digits, and the Byte formatter adds 256 to
        // negative values first, so non-ASCII bytes also give two digits. For example "Hi" becomes
        // 0x4869.
        try {
            // 按照 SIWE 格式生成签名消息
            val message = createSiweMessage(walletAddress)
            
            // 将消息转换为十六进制
            val messageHex = "0x" + message.toByteArray(Charsets.UTF_8).joinToString("") { 
                "%02x".format(it) 
            }
            
            // 构造personal_sign请求参数
            val personalSignParams = """["$messageHex", "$walletAddress"]"""
            
            // The params string is a JSON array holding the hex-encoded message first and the
            // address second.
            val request = Request(
                method = "personal_sign",
                params = personalSignParams
            )
            
            // The message, address and wallet type are stored before the request is sent, so they
            // are already in state when either callback runs; resetValtatix clears all three.
            _uiState.update { it.copy(currentSignMessage = message, currentWalletAddress = walletAddress, currentWalletType = walletType) }
            
            Log.d(TAG, "Sending personal_sign request with params: $personalSignParams")
            
            // The success callback here only logs the response. The error callback, like the catch
            // below, ends the attempt through handleWalletAuthError.
            AppKit.request(
                request = request,
                onSuccess = { response ->
                    Log.d(TAG, "Personal sign request sent successfully for $walletType: ${response.toString()}")
                },
                onError = { error ->
                    Log.e(TAG, "Personal sign error for $walletType: ${error.localizedMessage}")
                    handleWalletAuthError(walletType, error.localizedMessage ?: "Signature failed")
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to perform personal sign: ${e.message}")
            handleWalletAuthError(walletType, e.message ?: "Failed to initiate signature")
        }
    }
    
    /**
     * 处理钱包认证成功
     */
    internal fun handleWalletAuthSuccess(signature: String, message: String, walletType: String, walletAddress: String) {
        // The signature goes to handleAuthToken as authCode, the signed message as codeVerifier
        // and the address as accessToken; the bind path for the Binance id posts them as
        // signature, message and address.
        viewModelScope.launch {
            try {
                Log.d(TAG, "handleWalletAuthSuccess: \nmessage:$message, \nconnectorType:$walletType" +
                        " \naccessToken:$walletAddress")
                _uiState.update { it.copy(isWalletAuthInProgress = false, expectedWalletType = null) }
                handleAuthToken(signature, walletType, message, walletAddress)
                
            } catch (e: Exception) {
                Log.e(TAG, "Error handling wallet auth success: ${e.message}")
                handleWalletAuthError(walletType, e.message ?: "Failed to complete authentication")
            } finally{
                // handleAuthToken launches its own coroutine, so this finally block hides the
                // loading indicator and resets the wallet session right after the request starts,
                // without waiting for the server's answer.
                hideGlobalLoading()
                resetValtatix()
            }
        }
    }
    
    /**
     * 处理钱包认证错误
     */
    internal fun handleWalletAuthError(walletType: String, errorMessage: String) {
        // Clears the wallet-auth flags and isLoading so the connect button works again, then sets
        // one error message and tears down the wallet session.
        viewModelScope.launch {
            // 清理所有loading状态，确保按钮可以再次点击
            _uiState.update { it.copy(isWalletAuthInProgress = false, expectedWalletType = null) }
            
            // 特殊处理Binance钱包错误
            val finalErrorMessage = if (walletType == "Binance" && errorMessage.contains("failed", ignoreCase = true)) {
                // For the Binance id any message containing "failed" in any case is replaced;
                // "Signature failed" gives the update-your-app text, while any other type gives
                // "Connection failed for X: message".
                getBinanceErrorMessage()
            } else {
                "Connection failed for $walletType: $errorMessage"
            }
            
            _uiState.update { it.copy(isLoading = false, error = finalErrorMessage) }

            hideGlobalLoading()
            resetValtatix()
        }
    }
    
    private fun startWebAuth(account: ConnectAccount) {
        // An empty authUrl sets an error without touching isLoading, so no loading state is left
        // on.
        if (account.authUrl.isEmpty()) {
            Log.e(TAG, "Auth URL is empty for ${account.id}")
            _uiState.value = _uiState.value.copy(error = "Invalid authentication URL")
            return
        }
        // The server-sent URL holds the literal placeholders REDIRECT_URI and REDIRECT_DOMAIN,
        // which are replaced with the constants below. The redirect_uri sent in handleAuthToken is
        // the same constant.
        val replaced = account.authUrl.replace("REDIRECT_URI", REDIRECT_URI)
            .replace("REDIRECT_DOMAIN", REDIRECT_DOMAIN)
        val authUri =  if(account.id != "Telegram"){
            // The state value "login_type_android_" plus the account id is how handleAuthCallback
            // later learns which connector the returned code belongs to.
            val stateParams = "login_type_android_${account.id}"
            Uri.parse(replaced).buildUpon().appendQueryParameter("state", stateParams).build()
        }else{
            Uri.parse(replaced)
        }
        Log.i("okhttputil", "authUri: ${authUri}")
        // Publishing authUri is the signal for the screen to open the URL; isLoading stays true
        // until the callback, clearAuthUri, dismissWebView or resetLoadingState changes the state.
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            authUri = authUri
        )
    }

    /**
     * Builds the same placeholder-replaced URL with the state parameter, but publishes it as
     * webViewUrl with showWebView set, so it is loaded inside the app instead of being handed out
     * as authUri.
     */
    private fun startTelegramWebAuth(account: ConnectAccount) {
        if (account.authUrl.isEmpty()) {
            Log.e(TAG, "Auth URL is empty for ${account.id}")
            _uiState.value = _uiState.value.copy(error = "Invalid authentication URL")
            return
        }
        val replaced = account.authUrl.replace("REDIRECT_URI", REDIRECT_URI)
            .replace("REDIRECT_DOMAIN", REDIRECT_DOMAIN)
        val stateParams = "login_type_android_${account.id}"
        val webUrl = Uri.parse(replaced)
            .buildUpon().appendQueryParameter("state", stateParams)
            .build().toString()
        Log.i("okhttputil", "Telegram WebView authUrl: ${webUrl}")
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            showWebView = true,
            webViewUrl = webUrl
        )
    }


    fun handleAuthCallback(uri: Uri) {
        // Any URI that does not start with the callback scheme followed by "://oauth2callback" is
        // ignored and leaves the state as it is.
        if (uri.toString().startsWith("$OAUTH_CALLBACK_SCHEME://oauth2callback")) {
            val authCode = uri.getQueryParameter("code")
            val state = uri.getQueryParameter("state")
            // A code, a state and the expected prefix are all required. For example state
            // "login_type_android_X" yields connector type "X", which must match a cached
            // connector's type for its code_verifier to be found.
            if (authCode != null && state != null && state.startsWith("login_type_android_")) {
                // 提取connectorType（移除前缀）
                val connectorType = state.removePrefix("login_type_android_")
                Log.d(TAG, "Processing auth callback for $connectorType")

                // 从缓存获取 codeVerifier
                val accountObject = getCachedDataConnector(connectorType)
                // The verifier comes from the cached list, so it is whatever the last stored fetch
                // returned for this connector type.
                val codeVerifier = accountObject.safeGetString("code_verifier")

                // authUri and the WebView are cleared before the token exchange, so the screen
                // does not open the auth page again.
                _uiState.value = _uiState.value.copy(
                    authUri = null,
                    showWebView = false,
                    webViewUrl = null
                )
                handleAuthToken(authCode, connectorType, codeVerifier)
            } else {
                // 处理错误情况
                val error = uri.getQueryParameter("error")
                Log.e(TAG, "Auth error: $error, invalid state parameter: $state")
                // A missing code or state, or a state without the prefix, ends the flow with a
                // generic error; the error parameter from the URI only goes to the log.
                _uiState.value = _uiState.value.copy(
                    error = "Authentication failed",
                    showWebView = false,
                    webViewUrl = null
                )
            }
        }
    }

    /**
     * Never throws. A missing cache, an unknown connector type or a parse failure all return an
     * empty JsonObject, and the first connector whose type matches wins.
     */
    private fun getCachedDataConnector(connectorType: String): JsonObject{
        return try {
            val cachedData = MMKVManager.getDataConnectorList()
            if (cachedData.isNullOrEmpty()) {
                Log.e(TAG, "No cached connector data found")
                return JsonObject()
            }
            
            val cachedResponse = Gson().fromJson(cachedData, JsonObject::class.java)
            val connectors = cachedResponse.getAsJsonArray("connectors")
            val targetConnector = connectors?.firstOrNull { element ->
                val accountObj = element.asJsonObject
                accountObj.safeGetString("type") == connectorType
            }
            if (targetConnector == null) {
                Log.e(TAG, "Connector not found: $connectorType")
                return JsonObject()
            }
            targetConnector.asJsonObject
        } catch(e:Exception){
            Log.e(TAG, "Failed to get cached connector: ${e.message}")
            return JsonObject()
        }
    }
    
    /**
     * 统一的认证令牌处理方法
     * @param authCode 认证码或签署的消息
     * @param connectorType 连接器类型（必需）
     * @param codeVerifier 代码验证器
     * @param accessToken 访问令牌（可选，用于钱包认证）
     * @param confirm 是否确认换绑
     */
    private fun handleAuthToken(authCode: String, connectorType: String, codeVerifier: String, accessToken: String = "", confirm:Boolean = false) {
        // Both isLoading and isAuthInProgress are set for the request, and every branch below
        // clears both, including the catch.
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true, isAuthInProgress = true) }
                Log.d(TAG, "Switch operation started, showing loading state")
                Log.d(TAG, "Calling /connector/switch API...")

                // The Binance id has its own bind endpoint and does not read a result code; on
                // success it only refreshes the injected MeViewModel and leaves the account list
                // as it is.
                if(connectorType == "Binance"){
                    okHttpUtil.post("/user/bind/binance/wallet", mapOf(
                        "signature" to authCode,
                        "message" to codeVerifier,
                        "address" to accessToken
                    )).onSuccess { response ->
                        Log.d(TAG, "Connector Switch Success: $response")
                        meViewModel.refreshData()
                            Log.d(TAG, "Switch successful, refreshing data...")
                        _uiState.update { it.copy(isLoading = false, isAuthInProgress = false) }
                    }.onFailure { error ->
                        Log.e(TAG, "Binance bind wallet Error: ${error.message}")
                        _uiState.update { it.copy(isLoading = false, error = error.message ?: "Failed to bind Binance wallet", isAuthInProgress = false) }
                        Log.d(TAG, "Switch failed, refreshing data...")
                    }
                }else {
                    // access_token is added only when it is non-empty, and confirm only when it is
                    // true, so a first attempt never sends either key.
                    val requestBody = mutableMapOf<String, Any>(
                        "connector_type" to connectorType,
                        "is_connect" to true,
                        "auth_code" to authCode,
                        "redirect_uri" to REDIRECT_URI,
                        "code_verifier" to codeVerifier
                    )
                    if(accessToken.isNotEmpty()) {
                        requestBody["access_token"] = accessToken
                    }
                    if (confirm) {
                        requestBody["confirm"] = true
                    }
                    okHttpUtil.post("/connector/switch", requestBody)
                        .onSuccess { response ->
                            Log.d(TAG, "Connector Switch Success: $response")

                            // 检查响应中的code字段
                            val responseCode = response.safeGetInt("code", 0)

                            // The result code decides the outcome: 0 binds, 2002001 asks the user
                            // to confirm, 5002001 and every other code become error messages.
                            when (responseCode) {
                                // On success the account is marked ACTIVE in memory at once, the
                                // data sync starts, the reminder modal may appear and the list is
                                // fetched again, and that fetch replaces the account with the
                                // server's view.
                                0 -> {
                                    // 绑定成功
                                    updateAccountStatus(connectorType, AccountStatus.ACTIVE)
                                    // The bound connector's data is fetched into memories
                                    dataSyncManager.startSync(connectorType)

                                    // 刷新数据连接器
                                    Log.d(TAG, "Switch successful, refreshing data...")
                                    showDataSyncingReminderModalIfNeeded()
                                    _uiState.update { it.copy(isLoading = false, isAuthInProgress = false) }
                                    refreshData()
                                }
                                // Everything needed to resend the request is kept in
                                // PendingBindData; confirmBindConnector sends it again with
                                // confirm set to true.
                                2002001 -> {
                                    // 需要确认换绑
                                    Log.d(TAG, "Code 2002001: Need confirmation for existing account")
                                    val pendingData = PendingBindData(authCode, connectorType, codeVerifier, accessToken)
                                    _uiState.update { it.copy(isLoading = false, isAuthInProgress = false) }
                                    showConnectorBindConfirmModal(pendingData)
                                }
                                5002001 -> {
                                    // 删除失败
                                    Log.e(TAG, "Code 5002001: Failed to delete existing account")
                                    _uiState.update {
                                        it.copy(
                                            isLoading = false,
                                            error = "Failed to bind account: Unable to remove existing account",
                                            isAuthInProgress = false
                                        )
                                    }
                                }
                                else -> {
                                    // 其他错误码
                                    Log.e(TAG, "Unexpected response code: $responseCode")
                                    _uiState.update {
                                        it.copy(
                                            isLoading = false,
                                            error = "Binding failed with error code: $responseCode",
                                            isAuthInProgress = false
                                        )
                                    }
                                }
                            }
                        }.onFailure { error ->
                            Log.e(TAG, "Connector Switch Error: ${error.message}")
                            _uiState.update {
                                it.copy(isLoading = false, error = error.message ?: "Failed to connect account", isAuthInProgress = false)
                            }
                            Log.d(TAG, "Switch failed, refreshing data...")
                        }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to handle auth token: ${e.message}")
                _uiState.update { it.copy(isLoading = false, error = "Authentication failed", isAuthInProgress = false) }
            }
        }
    }

    fun updateAccount(
        type: String,
        name: String,
        tier: Int,
        logo: String,
        available: Int,
        unlock: Int,
        powerGrowth: String,
        rewardPoints: String,
        authUrl: String,
        codeVerifier: String,
        connected: Int
    ) {
        // Only unlock == 1 counts as ACTIVE; 0, 2 or any other value gives PENDING, so EXPIRED
        // never comes from this method.
        val status = if (unlock == 1) AccountStatus.ACTIVE else AccountStatus.PENDING
        val newAccount = ConnectAccount(
            id = type,
            name = name,
            status = status,
            tier = tier,
            logo = logo,
            available = available,
            unlock = unlock,
            powerGrowth = powerGrowth,
            rewardPoints = rewardPoints,
            authUrl = authUrl,
            codeVerifier = codeVerifier,
            connected = connected
        )
        
        // Reads the list, changes a copy and writes it back, so callers must not interleave two
        // updates of accounts. An account with a matching id keeps its position, and a new id is
        // added at the end.
        val currentList = _uiState.value.accounts.toMutableList()
        val existingIndex = currentList.indexOfFirst { it.id == type }
        if (existingIndex != -1) {
            currentList[existingIndex] = newAccount
        } else {
            currentList.add(newAccount)
        }
        _uiState.update { it.copy(accounts = currentList) }
    }

    /**
     * unlock is set to 1 as well, so isAccountConnected agrees with the new status. An id that is
     * not in the list leaves every account unchanged.
     */
    fun updateAccountStatus(accountId: String, newStatus: AccountStatus) {
        viewModelScope.launch {
            val currentAccounts = _uiState.value.accounts
            val updatedAccounts = currentAccounts.map { account ->
                if (account.id == accountId) {
                    account.copy(
                        status = newStatus,
                        unlock = 1
                    )
                } else {
                    account
                }
            }
            // A StateFlow skips a new value equal to the current one, so a different lastUpdated
            // makes the state emit even when the accounts did not change.
            _uiState.update { it.copy(accounts = updatedAccounts) }
            // 每次更新都设置不同的时间戳值以确保触发刷新
            _uiState.value = _uiState.value.copy(lastUpdated = System.currentTimeMillis())
        }
    }

    fun isAccountConnected(accountId: String): Boolean {
        // An unknown id gives null, which is not equal to 1, so it returns false.
        return _uiState.value.accounts.find { it.id == accountId }?.unlock == 1
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun clearAuthUri() {
        // Only authUri is cleared; isLoading set by startWebAuth stays as it is.
        _uiState.update { it.copy(authUri = null) }
    }

    fun dismissWebView() {
        _uiState.update { it.copy(isLoading = false, showWebView = false, webViewUrl = null) }
    }

    fun resetLoadingState() {
        _uiState.update { it.copy(isLoading = false) }
    }

    // DataSyncingReminderModal 相关方法
    fun showDataSyncingReminderModalIfNeeded() {
        // The opt-out is stored as a boolean, unlike the security modal's string flag; when
        // nothing has been stored yet the modal is shown.
        val dontShowAgain = MMKVManager.getBooleanV(DATA_SYNCING_REMINDER_DONT_SHOW_KEY, false)
        Log.d(TAG, "DataSyncingReminderModal check - dontShowAgain: $dontShowAgain")

        if (!dontShowAgain) {
            Log.d(TAG, "Showing DataSyncingReminderModal")
            _uiState.update { it.copy(showDataSyncingReminderModal = true) }
        } else {
            Log.d(TAG, "DataSyncingReminderModal skipped - user chose not to show again")
        }
    }

    fun dismissDataSyncingReminderModal(dontShowAgain: Boolean = false) {
        if (dontShowAgain) {
            MMKVManager.saveKV(DATA_SYNCING_REMINDER_DONT_SHOW_KEY, true)
            Log.d(TAG, "DataSyncingReminderModal - saved dontShowAgain = true")
        }
        _uiState.update { it.copy(showDataSyncingReminderModal = false) }
    }

    // ConnectorBindConfirmModal 相关方法
    fun showConnectorBindConfirmModal(pendingData: PendingBindData) {
        _uiState.update {
            it.copy(
                showConnectorBindConfirmModal = true,
                pendingBindData = pendingData
            )
        }
    }

    fun dismissConnectorBindConfirmModal() {
        _uiState.update {
            it.copy(
                showConnectorBindConfirmModal = false,
                pendingBindData = null
            )
        }
    }

    fun confirmBindConnector() {
        // Does nothing when no bind is pending. The modal is closed, and pendingBindData cleared,
        // before the resend reads the values it copied out.
        val pendingData = _uiState.value.pendingBindData
        if (pendingData != null) {
            // 关闭模态框
            dismissConnectorBindConfirmModal()
            // 使用confirm参数重新调用switch接口
            handleAuthToken(
                authCode = pendingData.authCode,
                connectorType = pendingData.connectorType,
                codeVerifier = pendingData.codeVerifier,
                accessToken = pendingData.accessToken,
                confirm = true
            )
        }
    }

    /**
     * 测试 Valtatix AppKit 钱包连接流程
     */
    fun testValtatixConnection() {
        Log.d(TAG, "Starting Valtatix wallet connection test")

        // 设置loading状态并清除错误
        _uiState.update { it.copy(isLoading = true, error = null) }

        try {
            Log.d(TAG, "Valtatix connection test initiated")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initiate Valtatix connection", e)
            _uiState.update { it.copy(
                isLoading = false,
                error = "启动钱包连接失败: ${e.message}"
            ) }
        }
    }

    /**
     * 断开 Valtatix 钱包连接
     */
    fun disconnectValtatixWallet() {
        Log.d(TAG, "Disconnecting Valtatix wallet")
        // Only calls the wallet manager; unlike resetValtatix, it leaves the wallet fields in the
        // UI state as they are.
        valtatixWalletManager.disconnect()
    }
    
    /**
     * 完全重置 Valtatix 钱包状态
     * 包括断开连接和清理会话
     */
    fun resetValtatix() {
        Log.d(TAG, "Resetting Valtatix state")
        // Runs forceDisconnectAll first and only then clears the wallet fields; when the
        // disconnect throws, the catch skips the clearing, so the fields keep their values.
        viewModelScope.launch {
            try {
                // 强制完全断开
                valtatixWalletManager.forceDisconnectAll()
                
                // 清理相关状态
                // Loading and error belong to the bind request and its failure message, so they
                // are left as they are.
                _uiState.update { it.copy(
                    valtatixConnected = false,
                    valtatixAccount = null,
                    isWalletAuthInProgress = false,
                    expectedWalletType = null,
                    currentSignMessage = null,
                    currentWalletAddress = null,
                    currentWalletType = null
                ) }
                
                Log.d(TAG, "Valtatix state reset completed")
            } catch (e: Exception) {
                Log.e(TAG, "Error resetting Valtatix state: ${e.message}")
            }
        }
    }

    companion object {
        private const val OAUTH_CALLBACK_SCHEME = "pinaidemo"
        private const val REDIRECT_URI = "https://web.app.example/connect/callback"
        /**
         * Takes only the scheme and host of REDIRECT_URI, with no path, query or port, to fill the
         * domain placeholder in auth URLs.
         */
        private val REDIRECT_DOMAIN = Uri.parse(REDIRECT_URI).let { "${it.scheme}://${it.host}" }
        private const val SECURITY_MODAL_DONT_REMIND_KEY = "security_modal_dont_remind"
        private const val DATA_SYNCING_REMINDER_DONT_SHOW_KEY = "data_syncing_reminder_dont_show"

        /**
         * URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_PADDING drops '=', so the
         * result can be used as one route path segment. When encoding fails it returns an empty
         * string, and the detail route then ends in an empty segment.
         */
        fun encodeConnectAccount(account: ConnectAccount): String {
            return try {
                val jsonString = Json.encodeToString(account)
                Base64.encodeToString(
                    jsonString.toByteArray(),
                    Base64.URL_SAFE or Base64.NO_PADDING
                )
            } catch (e: Exception) {
                Log.e("DataConnectorViewModel", "Failed to encode account: ${e.message}")
                ""
            }
        }
    }

}
