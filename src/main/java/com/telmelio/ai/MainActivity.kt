/*
 * Hosts the app's main Compose screen and routes launch requests into it. Before super.onCreate it
 * removes some restored state entries so that fragments and navigation are not rebuilt from saved
 * state. After that, onCreate sets up keyboard handling, asks for permissions, starts the update
 * check, database creation and Flutter engine group setup, and then builds a modal bottom sheet
 * around NavigationGraph. Keyboard handling pads the decor view's bottom by the IME height. That
 * padding depends on the anti-jitter flag and on a per-device decision cached in MMKV. Navigation
 * arrives as a "navigate_to" extra or a deep link, both at launch and through onNewIntent.
 */
package com.telmelio.ai

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.compose.rememberNavController
import com.google.gson.JsonObject
import com.telmelio.ai.annotation.LoginRequired
import com.telmelio.ai.base.BaseActivity
import com.telmelio.ai.domain.keyboard.service.RecordingDatabaseHelper
import com.telmelio.ai.domain.usecase.ChunksUseCase
import com.telmelio.ai.flutter.FlutterEngineGroupManager
import com.telmelio.ai.flutter.FlutterMethodChannelHandler
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.TestEnvironmentManager
import com.telmelio.ai.viewmodel.AIEvaluationViewModel
import com.telmelio.ai.viewmodel.DashboardViewModel
import com.telmelio.ai.viewmodel.GodNodeRunStatus
import com.telmelio.ai.viewmodel.UpdateViewModel
import com.valtatix.appkit.client.AppKit
import com.valtatix.appkit.ui.AppKitComponent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

@LoginRequired
class MainActivity : BaseActivity() {
    // Track if WebView anti-jitter mode is enabled
    private var isWebViewAntiJitterEnabled = false
    private val TAG = "MainActivity"
    private val dashboardViewModel: DashboardViewModel by inject()
    private val navigationManager: NavigationManager by inject()
    /**
     * Public, so code holding the activity can reach it. onCreate marks its run status COMPLETED
     * on every creation, including recreations.
     */
    val viewModel: AIEvaluationViewModel by inject()
    // Kept in the activity's ViewModelStore, so NavigationGraph's update modal gets this instance.
    private val updateViewModel: UpdateViewModel by viewModel()
    private val okHttpUtil: OkHttpUtil by inject()
    /**
     * This scope is cancelled in onDestroy. Inside setContent a composable local with the same
     * name shadows it, so the lambdas there use the composition's scope, not this one.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * Set WebView anti-jitter mode to prevent WebView content from jumping when keyboard opens
     * @param enabled Whether to enable anti-jitter mode for WebView
     */
    fun setWebViewAntiJitterMode(enabled: Boolean) {
        // The inset listener and the animation callback both read this flag on every callback.
        // Turning it on stops further padding updates but does not reset the bottom padding
        // already applied, so the decor view keeps the last IME height until the flag is turned
        // off.
        isWebViewAntiJitterEnabled = enabled
        Log.d(TAG, "WebView anti-jitter mode: $enabled")
    }

    // 位置权限请求
    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        when {
            // Checked first, so when both location permissions come back granted only the precise
            // message is logged. If neither is granted, nothing is logged.
            permissions.getOrDefault(android.Manifest.permission.ACCESS_FINE_LOCATION, false) -> {
                Log.d(TAG, "Precise location permission granted")
            }
            permissions.getOrDefault(android.Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                Log.d(TAG, "Approximate location permission granted")
            }
        }
    }

    // 权限请求Launcher
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Only missing permissions are asked for, so a microphone granted before has no entry.
        val audioGranted = permissions[android.Manifest.permission.RECORD_AUDIO]
            ?: (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        // An absent entry counts as not granted, because this launcher's map holds only the
        // permissions passed to launch.
        val notificationGranted = permissions[android.Manifest.permission.POST_NOTIFICATIONS] ?: false
        
        if (audioGranted) {
            Log.d(TAG, "Microphone permission granted")
        } else {
            Log.w(TAG, "Microphone permission denied")
            Toast.makeText(
                this,
                "Microphone permission is required for voice input keyboard",
                Toast.LENGTH_LONG
            ).show()
        }
        
        if (!notificationGranted) {
            Log.w(TAG, "Notification permission denied")
        }
    }
    
    // 检查并请求必要的权限
    private fun requestMicrophonePermissionIfNeeded() {
        // Both permissions go through the same launcher, so the user sees a single request
        // covering whichever of the two are still missing.
        val permissionsToCheck = arrayOf(
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.POST_NOTIFICATIONS
        )
        
        val permissionsToRequest = permissionsToCheck.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        
        // When both are already granted the launcher is never started, and the result callback
        // does not run.
        if (permissionsToRequest.isNotEmpty()) {
            Log.d(TAG, "Requesting permissions: ${permissionsToRequest.joinToString()}")
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            Log.d(TAG, "All required permissions already granted")
        }
    }

    private fun requestLocationPermissionIfNeeded() {
        val locationPermissions = arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )
        
        // Fine and coarse are filtered separately. For example, with coarse already granted, only
        // ACCESS_FINE_LOCATION is requested.
        val permissionsToRequest = locationPermissions.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        
        if (permissionsToRequest.isNotEmpty()) {
            locationPermissionRequest.launch(permissionsToRequest.toTypedArray())
        }
    }

    /**
     * Android 15+ 键盘兼容性处理（保留键盘支持但避免强制隐藏）
     * 注意：API 30+使用WindowInsets APIs
     */
    private fun setupAndroid15KeyboardCompat() {
        // API 35+ (Android 15)
        if (Build.VERSION.SDK_INT >= 35) {
            // 使用 STATE_UNCHANGED 避免键盘状态被强制更改
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            
            // Sets the same soft input mode as the API 30 to 34 branch below. Either way the inset
            // listener decides per device, through shouldHandleKeyboardManually, whether padding
            // is applied.
            setupKeyboardInsetListener()
        } 
        // API 30-34 (Android 11-14) - 设置键盘处理监听器
        else if (Build.VERSION.SDK_INT >= 30) {
            // 使用传统的window.setSoftInputMode配合OnApplyWindowInsetsListener
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            setupKeyboardInsetListener()
        }
        // API < 30 使用传统模式
        else {
            // Below API 30 no inset listener or animation callback is installed, so the window
            // relies on ADJUST_RESIZE alone and the padding logic below never runs.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE // 使用RESIZE而不是PAN
            )
        }
        
        Log.d("MainActivity", "Keyboard compatibility setup complete - using STATE_UNCHANGED to avoid forced hiding")
    }
    
    /**
     * 设置键盘inset监听器来手动处理键盘显示/隐藏
     */
    private fun setupKeyboardInsetListener() {
        // Repeats the caller's API 30 guard, so calling this directly on older devices does
        // nothing.
        if (Build.VERSION.SDK_INT >= 30) {
            // 用于检测键盘处理是否需要手动干预
            var hasInsetListenerFired = false
            // These two locals are captured by both the listener and the animation callback below,
            // so they share one state per installation. hasInsetListenerFired never goes back to
            // false.
            var keyboardDetectionMethod = "unknown"
            
            // 设置OnApplyWindowInsetsListener来检测键盘变化
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
                // 记录IME insets回调已触发
                hasInsetListenerFired = true
                // Once this listener has run, the animation callback stops treating keyboard
                // heights as a reason to cache manual handling.
                keyboardDetectionMethod = "OnApplyWindowInsetsListener"
                
                // WebView防抖动模式：跳过IME处理避免抖动
                if (isWebViewAntiJitterEnabled) {
                    // Returns before any padding change, leaving whatever bottom padding was set
                    // earlier in place.
                    return@setOnApplyWindowInsetsListener windowInsets
                }
                
                // 只在需要手动处理的设备上应用padding
                if (shouldHandleKeyboardManually()) {
                    // The IME bottom inset becomes the decor view's bottom padding, which pushes
                    // content up by the keyboard height. For example, an 840 px keyboard gives
                    // padding (0, 0, 0, 840), and a closed keyboard gives 0 again.
                    val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
                    
                    // 应用键盘往上顶的效果，而不是压缩
                    view.setPadding(0, 0, 0, imeInsets.bottom)
                }
                
                // The insets are returned as received, not consumed, so child views still get the
                // IME inset along with this padding.
                windowInsets
            }
            
            // 同时设置WindowInsetsAnimationCallback来处理动画过程
            ViewCompat.setWindowInsetsAnimationCallback(window.decorView, object : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {
                // Holds the last height applied by onProgress or onEnd, so frames with an
                // unchanged height skip setPadding.
                private var lastImeHeight = 0
                // Counts every onProgress frame, including those skipped in anti-jitter mode, for
                // the onEnd log only.
                private var animationCount = 0
                
                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>
                ): WindowInsetsCompat {
                    // With DISPATCH_MODE_STOP this callback gets the animation and the decor
                    // view's children do not.
                    val imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    
                    // 检测是否有键盘动画，记录检测方式
                    if (!hasInsetListenerFired && imeHeight > 0) {
                        // This is the only call that writes the per-device cache, and it always
                        // stores true. After the first keyboard animation seen before any inset
                        // listener call, shouldHandleKeyboardManually returns true for this device
                        // on later launches.
                        keyboardDetectionMethod = "AnimationCallback"
                        // 保存检测到的行为
                        saveDeviceKeyboardBehavior(true)
                    }
                    
                    // 如果启用了WebView防抖动模式，跳过动画处理
                    if (isWebViewAntiJitterEnabled) {
                        // Frames are counted but no padding is applied while anti-jitter mode is
                        // on.
                        animationCount++
                        return insets
                    }
                    
                    // 只在需要手动处理的设备上执行
                    if (shouldHandleKeyboardManually() && imeHeight != lastImeHeight) {
                        // Padding follows the keyboard height frame by frame. The comparison
                        // avoids a layout pass when the height is the same as the last frame.
                        window.decorView.setPadding(0, 0, 0, imeHeight)
                        lastImeHeight = imeHeight
                    }
                    
                    animationCount++
                    return insets
                }
                
                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    if (shouldHandleKeyboardManually()) {
                        // 动画结束时获取最终的insets状态
                        val finalInsets = ViewCompat.getRootWindowInsets(window.decorView)
                        // Reads the settled root insets so the final padding matches the
                        // keyboard's end state even if the last progress frame differed. If no
                        // root insets are available, the padding stays as the last frame left it.
                        finalInsets?.getInsets(WindowInsetsCompat.Type.ime())?.let { imeInsets ->
                            window.decorView.setPadding(0, 0, 0, imeInsets.bottom)
                            lastImeHeight = imeInsets.bottom
                        }
                    }
                    
                    // 调试日志
                    Log.d(TAG, "Keyboard handling - Method: $keyboardDetectionMethod, " +
                        "Device: ${Build.MANUFACTURER} ${Build.MODEL}, " +
                        "InsetListener fired: $hasInsetListenerFired, " +
                        "AntiJitter: $isWebViewAntiJitterEnabled, " +
                        "Animation frames: $animationCount")
                    
                    // Runs after the padding and log steps, whether or not manual handling
                    // applies.
                    super.onEnd(animation)
                }
            })
        }
    }
    
    /**
     * 判断是否需要手动处理键盘
     * 对于API 35+和已知需要手动处理的设备返回true
     * 使用缓存避免每次都检测
     */
    private fun shouldHandleKeyboardManually(): Boolean {
        // API 35 and above always get manual padding, without consulting the cache or the brand
        // list.
        if (Build.VERSION.SDK_INT >= 35) {
            return true
        }
        
        // 生成设备唯一标识
        val deviceKey = "${Build.MANUFACTURER}_${Build.MODEL}"
        
        // 检查缓存的结果
        val cachedResult = MMKVManager.getV("keyboard_needs_manual_${deviceKey}")
        // A cached "true" returns true and any other non-empty value returns false. The key
        // combines manufacturer and model, for example "keyboard_needs_manual_Acme_X1" for
        // manufacturer Acme and model X1.
        if (!cachedResult.isNullOrEmpty()) {
            return cachedResult == "true"
        }
        
        // 没有缓存时按已知设备列表判断
        val needsManual = isKnownProblematicDevice()
        
        // The brand-list answer is not written to the cache. It is worked out again on each call
        // until saveDeviceKeyboardBehavior stores a value.
        return needsManual
    }
    
    /**
     * 保存设备的键盘行为信息到持久化存储
     * 首次检测到某种行为后，缓存这个设备的特征以供后续使用
     */
    private fun saveDeviceKeyboardBehavior(needsManualHandling: Boolean) {
        val deviceKey = "${Build.MANUFACTURER}_${Build.MODEL}"
        // Writes "true" or "false" under the same key that shouldHandleKeyboardManually reads.
        MMKVManager.saveKV("keyboard_needs_manual_${deviceKey}", needsManualHandling.toString())
    }
    
    /**
     * 已知需要手动处理的设备列表
     */
    private fun isKnownProblematicDevice(): Boolean {
        // Matching is against the whole manufacturer string, ignoring case. For example, "xiaomi"
        // matches "Xiaomi", while "Google" matches nothing and falls through to the model list.
        val knownProblematicBrands = arrayOf(
            "Xiaomi",
            "OPPO",
            "Vivo",
            "OnePlus",
            "Realme",
            "Honor",
            "Huawei"
        )
        
        // 检查是否是已知有问题的品牌
        for (brand in knownProblematicBrands) {
            if (Build.MANUFACTURER.equals(brand, ignoreCase = true)) {
                return true
            }
        }
        
        // 对于特定型号，可以添加例外列表
        val knownProblematicModels = emptyList<String>()
        
        // The model list is empty, so this loop never returns true and the result depends on the
        // brand list alone.
        for (model in knownProblematicModels) {
            if (Build.MODEL.equals(model, ignoreCase = true)) {
                return true
            }
        }
        
        // 默认策略：对于其他品牌，不强制手动处理
        return false
    }

    /**
     * The order matters. Window flags and the saved-state pruning come before super.onCreate,
     * because super restores fragments and view state from this same bundle. Everything after it
     * depends on BaseActivity not having finished the activity.
     */
    @OptIn(ExperimentalMaterialApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "===== MainActivity onCreate =====")
        
        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With decor fitting turned off, content draws behind both system bars. Any bottom inset
        // for the keyboard comes only from the padding set by the inset logic above.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        
        // 异常处理：确保savedInstanceState不会干扰Compose Navigation
        if (savedInstanceState != null) {
            // 记录状态中的键，用于诊断
            try {
                val debugFile = File("/Users/devuser/Documents/workspace/project/app/.cursor/debug.log")
                val logEntry = JSONObject().apply {
                    put("location", "MainActivity.kt:onCreate")
                    put("message", "Inspecting savedInstanceState keys")
                    put("data", JSONObject().apply {
                        put("topLevelKeys", JSONArray(savedInstanceState.keySet()))
                        savedInstanceState.getBundle("androidx.compose.runtime.saveable.Saver")?.let {
                             put("composeSaverKeys", JSONArray(it.keySet()))
                        }
                    })
                    put("timestamp", System.currentTimeMillis())
                    put("sessionId", "debug-session")
                    put("runId", "run1")
                    put("hypothesisId", "state_restoration")
                }
                debugFile.appendText("$logEntry\n")
            } catch (e: Exception) {
                Log.e(TAG, "Debug log failed", e)
            }
            
            // The removals below change the bundle in place, so they take effect only because
            // super.onCreate has not read it yet.
            Log.d(TAG, "Processing savedInstanceState to prevent navigation crash")
            
            // 针对性地移除 Navigation Compose 相关的状态
            // 1. FragmentManager States
            savedInstanceState.getBundle("androidx.fragment.app:states")?.let { fragmentStates ->
                 val keysToRemove = fragmentStates.keySet().filter { 
                     // Fragment states whose keys mention valtatix, appkit or walletconnect, in any
                     // case, are dropped so those fragments are not recreated from saved state.
                     // All other fragment states are kept.
                     it.contains("valtatix", true) || it.contains("appkit", true) || it.contains("walletconnect", true) 
                 }
                 // Fragment state keys are collected first and removed afterwards, so the bundle's
                 // key set is not changed while it is being filtered.
                 keysToRemove.forEach { 
                     fragmentStates.remove(it)
                     Log.d(TAG, "Removing fragment state: $it")
                 }
            }
            
            // 2. ViewHierarchy State
            savedInstanceState.getBundle("android:viewHierarchyState")?.let { viewState ->
                if (viewState.containsKey("androidx.navigation:navigation:navController")) {
                    // Only this single navController key is removed from the view hierarchy state.
                    // Other view states are still restored.
                    viewState.remove("androidx.navigation:navigation:navController")
                    Log.d(TAG, "Removed navigation controller state from view hierarchy")
                }
            }
            
            // 3. Compose Saver State
             savedInstanceState.getBundle("androidx.compose.runtime.saveable.Saver")?.let { composeState ->
                 val keysToRemove = composeState.keySet().filter {
                     // Compose saver keys containing "navigation" or "appkit", in any case, are
                     // dropped, so the NavController and AppKit UI start from fresh state after
                     // recreation.
                     it.contains("navigation", true) || it.contains("appkit", true)
                 }
                 keysToRemove.forEach {
                     composeState.remove(it)
                     Log.d(TAG, "Removing compose state: $it")
                 }
            }
        }
        
        // When savedInstanceState is null, none of the pruning runs and this receives null.
        super.onCreate(savedInstanceState)
        // Signed out: BaseActivity has handed over to LoginActivity and finished this one.
        if (isFinishing) return
        
        // 设置Android 15键盘兼容性
        setupAndroid15KeyboardCompat()
        
        // 检查并请求必要的权限
        requestMicrophonePermissionIfNeeded()
        // The location request is launched right after the microphone and notification request, so
        // both launchers may be pending at the same time.
        requestLocationPermissionIfNeeded()
        
        // Set GodNodeRunStatus to COMPLETED on app start
        viewModel.updateRunStatus(GodNodeRunStatus.COMPLETED)
        Log.i(TAG, "已将 GodNodeRunStatus 设置为 COMPLETED")
        
        // Check app updates
        updateViewModel.checkForUpdate()
        
        // Initialize RecordingDatabaseHelper (for unified database creation)
        RecordingDatabaseHelper.getInstance(applicationContext).ensureDatabaseCreated()
        
        // Initialize Flutter group 
        Log.d(TAG, "Initializing FlutterEngineGroupManager with ApplicationContext")
        // Uses the application context, so the engine group is not tied to this activity instance.
        // onDestroy still cleans up the engines.
        FlutterEngineGroupManager.initEngineGroup(applicationContext)
        
        // 处理初始Intent中的导航请求
        intent?.let { initialIntent ->
            Log.d(TAG, "初始Intent: ${initialIntent.data}")
            initialIntent.getStringExtra("route")
            // Only logged here. The LaunchedEffect inside setContent performs the navigation once
            // the NavController's graph has a destination.
            initialIntent.getStringExtra("navigate_to")?.let { destination ->
                Log.d(TAG, "Navigation requested from InputMethodService: $destination")
                // 由于NavigationManager还未初始化，延迟处理
            }
            
            // 处理DeepLink
            handleDeepLink(initialIntent)
        }
        
        // Set Compose content
        setContent {
            // skipHalfExpanded makes the sheet go straight between Hidden and Expanded.
            val bottomSheetState = rememberModalBottomSheetState(
                initialValue = ModalBottomSheetValue.Hidden,
                skipHalfExpanded = true
            )
            // This scope belongs to the composition and shadows the activity's coroutineScope
            // field for every lambda below.
            val coroutineScope = rememberCoroutineScope()
            
            // Get navigation controller
            val navController = rememberNavController()
            
            // Set NavController in NavigationManager
            navigationManager.setNavController(navController)
            
            // Expected to be this activity. The casts below use as?, so another context makes
            // finish() a no-op.
            val context = LocalContext.current
            
            // 自定义返回键处理，解决导航堆栈问题
            BackHandler(enabled = true) {
                // This replaces default back handling entirely while the content is composed. Back
                // pops one entry when a previous entry exists, and otherwise finishes the
                // activity.
                try {
                    val currentEntry = navController.currentBackStackEntry
                    val previousEntry = navController.previousBackStackEntry
                    
                    Log.d(TAG, "BackHandler triggered - Current: ${currentEntry?.destination?.route}, Previous: ${previousEntry?.destination?.route}")
                    
                    // 检查返回堆栈状态
                    if (navController.currentBackStackEntry != null && navController.previousBackStackEntry != null) {
                        // 尝试正常的返回导航
                        val handled = navController.navigateUp()
                        // navigateUp can return false even with two entries, for example when the
                        // graph gives no up destination. The fallback then finishes the activity.
                        Log.d(TAG, "navigateUp result: $handled")
                        
                        // 如果navigateUp失败，作为备用方案，尝试finish activity
                        if (!handled) {
                            Log.d(TAG, "navigateUp failed, finishing activity")
                            (context as? Activity)?.finish()
                        }
                    } else {
                        // 没有其他页面，退出应用
                        Log.d(TAG, "Cannot navigate up, finishing activity")
                        (context as? Activity)?.finish()
                    }
                } catch (e: Exception) {
                    // Any exception while navigating ends with an attempt to finish, so a failing
                    // back press leaves the screen instead of doing nothing.
                    Log.e(TAG, "Error in BackHandler: ${e.message}", e)
                    // 发生错误时，尝试直接退出应用
                    try {
                        (context as? Activity)?.finish()
                    } catch (finishException: Exception) {
                        Log.e(TAG, "Error finishing activity: ${finishException.message}")
                    }
                }
            }
            
            // 初始化时检查导航意图
            LaunchedEffect(Unit) {
                // Keyed on Unit, this runs once per composition entry and reads the activity's
                // intent at that moment. Later intents are handled in onNewIntent instead.
                intent?.let { currentIntent ->
                    val navigateTo = currentIntent.getStringExtra("navigate_to")
                    if (navigateTo != null) {
                        Log.d(TAG, "Navigating to: $navigateTo")
                        
                        when (navigateTo) {
                            "voice_input_settings" -> {
                                // "voice_input_settings" maps to the "input" route; any other
                                // value is ignored. On a cold start the NavHost sets its graph
                                // later (in a subcomposition): wait for its first destination.
                                navController.currentBackStackEntryFlow.first()
                                navController.navigate("input") // Use the correct input screen route
                            }
                        }
                        
                    }
                }
                
            }
            
            // Set AppKit modal open callback
            navigationManager.setOpenAppKit {
                // The callback is registered on every recomposition and always points at this
                // composition's sheet state and scope.
                try {
                    coroutineScope.launch {
                        bottomSheetState.show()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to open AppKit modal", e)
                }
            }
            
            // Check if should show attribution modal
            val inviterCode = MMKVManager.getV("inviter")
            // Read on each recomposition. Because the flag is reset to "false" just below, only
            // the first composition sees true.
            val hasFreshLogin = MMKVManager.getV("fresh_login") == "true"
            // Show attribution modal only if user just logged in fresh AND no inviter code
            var showAttributionModal by remember { 
                // Remembered from the first composition. For example, with fresh_login "true" and
                // no inviter stored, the modal shows, and it stays shown after the flag reset
                // because later recompositions do not rerun this initializer.
                mutableStateOf(hasFreshLogin && inviterCode.isNullOrEmpty()) 
            }
            var attributionCode by remember { mutableStateOf("") }
            val attributionScope = rememberCoroutineScope()
            
            // Clear the fresh login flag after checking
            if (hasFreshLogin) {
                // Written during composition, so the flag is cleared even if the modal is never
                // displayed.
                MMKVManager.saveKV("fresh_login", "false")
            }
            
            // Check for app updates
            val showUpdateDialog by updateViewModel.showUpdateDialog.collectAsState()
            // Both update values come from updateViewModel's flows, so NavigationGraph sees
            // changes made by checkForUpdate after composition.
            val updateInfo by updateViewModel.updateInfo.collectAsState()
            
            // Check if Valtatix AppKit is ready
            val isValtatixReady by HIPINApplication.isValtatixInitialized().collectAsState()
            
            // NavigationGraph is the sheet's main content. The sheet opens only through the
            // callback given to navigationManager.setOpenAppKit.
            ModalBottomSheetLayout(
                sheetState = bottomSheetState,
                sheetContent = { 
                    // AppKit modal content, shown once Valtatix is initialized
                    if (isValtatixReady) {
                        // Until initialization reports ready, the sheet content is empty. Once
                        // isValtatixReady becomes true, recomposition adds the component.
                        AppKitComponent(
                            shouldOpenChooseNetwork = true,
                            closeModal = {
                                coroutineScope.launch {
                                    bottomSheetState.hide()
                                }
                            }
                        )
                    }
                },
                modifier = Modifier.fillMaxSize()
            ) {                
                // Main content area with navigation
                NavigationGraph(
                    navController = navController,
                    activity = this@MainActivity,
                    modifier = Modifier,
                    showUpdateModal = showUpdateDialog,
                    updateInfo = updateInfo,
                    showAttributionModal = showAttributionModal,
                    attributionCode = attributionCode,
                    onAttributionCodeChange = { newCode ->
                        attributionCode = newCode
                    },
                    onAttributionModalDismiss = { shouldSkip ->
                        if (shouldSkip) {
                            // Skipping stores an inviter entry. Either way the modal is hidden for
                            // the rest of this composition.
                            MMKVManager.saveKV("inviter", "")
                        }
                        showAttributionModal = false
                    },
                    onUpdateModalDismiss = {
                        updateViewModel.dismissUpdateDialog()
                    }
                )
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later reads of intent, for example after
        // recreation, see this one rather than the launch intent.
        setIntent(intent)
        
        // 处理导航请求
        intent?.let { newIntent ->
            val navigateTo = newIntent.getStringExtra("navigate_to")
            if (navigateTo != null) {
                Log.d(TAG, "New intent navigation requested: $navigateTo")
                
                when (navigateTo) {
                    "voice_input_settings" -> {
                        navigationManager.navigate("input")
                    }
                }
            }
        }
        
        // Deep links are checked for every new intent, whether or not a navigate_to extra was
        // handled above.
        handleDeepLink(intent)
    }
    
    private fun handleDeepLink(intent: Intent?) {
        intent?.data?.let { uri ->
            val deepLink = uri.toString()
            Log.d(TAG, "Handling deep link: $deepLink")
            
            if (deepLink.contains("wc_ev") || deepLink.startsWith("pinaidemo://wc")) {
                // 处理WalletConnect deep link
                AppKit.handleDeepLink(deepLink) { error ->
                    Log.e(TAG, "Deep link handling error: ${error.throwable}")
                }
            }
        }
    }
    
    /**
     * Adds each fixed entry through chunksUseCase.addChunk with type "gcalendar", one call per
     * entry. Nothing here checks for entries that already exist.
     */
    private fun initializeTestData(chunksUseCase: ChunksUseCase) {
        Log.d(TAG, "初始化测试数据")
        
        val testData = listOf(
            "2024-12-19 10:00 AM: Next Event:Acme Weekly AI Model Training Review - Discussion on latest LLM optimization results and deployment strategy | Location: 101 Example Ave, Sample City, CA 00001",
            "2024-12-20 2:00 PM: Next Event:Web3 Integration Planning - Smart contract implementation for AI model marketplace | Location: 202 Example Blvd, Sample City, CA 00002",
            "2024-12-21 11:00 AM: Next Event:Acme AI Security Protocol Meeting - Review of federated learning security measures | Location: 303 Example St, Sample City, CA 00001",
            "2024-12-22 3:00 PM: Next Event:Cross-chain AI Assets Discussion - Planning for multi-chain support in Acme ecosystem | Location: 404 Sample St, Sample City, CA 00001",
            "2024-12-23 9:30 AM: Next Event: Acme Product Roadmap 2025 - AI features prioritization and Web3 integration timeline | Location: 505 Example Blvd, Sample City, CA 00002",
            "2024-12-24 1:30 PM: Next Event:Tokenomics Strategy Meeting - AI utility token distribution and staking mechanism review | Location: 606 Demo Blvd, Sample City, CA 00003",
            "2024-12-25 10:30 AM: Next Event: Technical Architecture Review - Scalability solutions for AI inference on blockchain | Location: 707 Example Ave, Sample City, CA 00001",
            "2024-12-26 4:00 PM: Next Event:Community Governance Planning - DAO structure for AI model validation and rewards | Location: 808 Example St, Sample City, CA 00004",
            "2024-12-27 2:30 PM: Next Event: AI Model Marketplace Demo - Beta testing of decentralized AI model trading platform | Location: 909 Sample Ave, Sample City, CA 00003",
            "2024-12-28 11:30 AM: Next Event: Q1 2025 Strategy Alignment - Integration of AI capabilities with Web3 infrastructure | Location: 1010 Sample Ave, Sample City, CA 00002"
        )
        
        Log.d(TAG, "添加 ${testData.size} 条测试数据")
        testData.forEach { item ->
            // addChunk需要(type, content)两个参数
            chunksUseCase.addChunk("gcalendar", item)
        }
        
        Log.d(TAG, "测试数据添加完成")
    }
    
    /**
     * Submit referrer code for attribution
     */
    private suspend fun submitReferrerCode(code: String, onResult: (Boolean) -> Unit) {
        try {
            val requestBody = JsonObject().apply {
                addProperty("referrer_code", code)
            }
            
            // Sends a JSON body with a single "referrer_code" field. The response body is not
            // read, and only success or failure reaches onResult.
            val result = okHttpUtil.post("/referral/set", requestBody.toString())
            
            result.onSuccess { response ->
                onResult(true)
            }.onFailure { exception ->
                Log.e(TAG, "Failed to submit referrer code: ${exception.message}")
                // Both a failed result and a thrown exception report false, so onResult is called
                // exactly once per call.
                onResult(false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception when submitting referrer code", e)
            onResult(false)
        }
    }
    
    /**
     * 检查是否是Debug构建
     */
    private fun isDebugBuild(): Boolean {
        return try {
            val applicationInfo = applicationInfo
            // True when the FLAG_DEBUGGABLE bit is set in the application flags. Any other flag
            // bits do not affect the result.
            0 != (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 处理环境切换
     */
    private fun handleEnvironmentSwitch() {
        // Outside debuggable builds this does nothing at all.
        if (isDebugBuild()) {
            // 切换环境
            TestEnvironmentManager.toggleEnvironment()
            
            // 清理旧的登录信息
            MMKVManager.clearAllTokens()
            
            // 重新初始化OkHttp以使用新的环境URL
            okHttpUtil.init()
            
            // 通知Flutter更新API配置
            try {
                // A failure here is logged and does not stop the switch, so the move to the login
                // screen still happens.
                FlutterMethodChannelHandler.notifyEnvironmentChange()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to notify Flutter about environment change: ${e.message}")
            }
            
            // Navigate to login screen
            val intent = Intent(this, LoginActivity::class.java)
            // The order matters: the environment is toggled before okHttpUtil.init so the client
            // is rebuilt for the new environment, and tokens are cleared so old credentials are
            // dropped. The clear-task flags then make LoginActivity the only activity in the new
            // task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "===== MainActivity onDestroy =====")
        // Clean up flutter group safely
        try {
            // Runs before super.onDestroy, and exceptions are caught so that super.onDestroy and
            // the scope cancellation below still run.
            FlutterEngineGroupManager.safeCleanupAllEngines()
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up Flutter engines in onDestroy", e)
        }
        super.onDestroy()
        // Cancel all coroutines
        Log.d(TAG, "Cancelling all coroutines")
        // Cancels the field scope only. The composition scopes in setContent end with the
        // composition itself.
        coroutineScope.cancel()
    }
}
