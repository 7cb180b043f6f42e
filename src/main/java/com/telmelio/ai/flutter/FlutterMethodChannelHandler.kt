/*
 * Connects a Flutter engine to native Android features over one MethodChannel. Dart calls arrive
 * in onMethodCall, which dispatches by method name to handlers for navigation, deep links, device
 * and status-bar data, input-method status, stored recordings, AI recommendations, text refinement
 * and environment settings. The companion keeps one shared handler instance and the most recently
 * created channel. registerWith or updateContext must run before calls can arrive, and each run
 * rebinds the handler's context and installs a fresh channel on the given engine. Handlers reply
 * through MethodChannel.Result, either inline or after posting back to the main looper when the
 * work is deferred or runs on another thread.
 */
package com.telmelio.ai.flutter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.telmelio.ai.domain.keyboard.service.RecordingDatabaseHelper
import com.telmelio.ai.domain.keyboard.speech.TextRewriter
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.AnalyticsManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.TwitterUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.koin.java.KoinJavaComponent

/**
 * 统一的 Flutter MethodChannel 处理器
 * 统一管理所有方法调用
 */
class FlutterMethodChannelHandler(private var context: Context) : MethodChannel.MethodCallHandler {

    /**
     * Resolved from Koin on first access rather than at construction, so creating the handler does
     * not need NavigationManager to be ready; only the navigateToPage path reads it.
     */
    private val navigationManager: NavigationManager by KoinJavaComponent.inject(NavigationManager::class.java)

    companion object {
        // The Dart side must open a MethodChannel with exactly this name on the same engine for
        // its calls to reach onMethodCall; notifyEnvironmentChange also sends outbound events over
        // it.
        const val CHANNEL_NAME = "com.vallanix.flutter/native"

        // Process-wide singleton shared by every engine registered through this companion. Each
        // registerWith or updateContext overwrites its context, so the most recently supplied
        // context serves all channels.
        private var instance: FlutterMethodChannelHandler? = null
        // Holds only the channel from the latest registration. notifyEnvironmentChange pushes
        // events on this one, so an earlier engine stops receiving them once another registration
        // runs.
        private var methodChannel: MethodChannel? = null
        // Ensures the lifecycle callback is added only once. The callback is registered on the
        // Application, so it sees every Activity's destruction, and that single registration also
        // covers any Activity context supplied later.
        private var lifecycleCallbacksRegistered = false

        /**
         * When the Activity held as context is destroyed, fall back to the application context.
         */
        private fun watchActivity(context: Context) {
            // A non-Activity context is not tied to a screen that can be destroyed, so there is
            // nothing to watch.
            if (context !is Activity || lifecycleCallbacksRegistered) return
            lifecycleCallbacksRegistered = true
            context.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityDestroyed(activity: Activity) {
                    // Identity check: only the Activity currently held is replaced, so destroying
                    // some other Activity leaves a newer context alone. Example: the handler holds
                    // Activity A and B is destroyed, so nothing changes; when A is destroyed, the
                    // context becomes A's application context.
                    if (instance?.context === activity) instance?.context = activity.applicationContext
                }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            })
        }

        /**
         * 注册 MethodChannel
         */
        fun registerWith(context: Context, engine: FlutterEngine) {
            // The first registration creates the handler. Later registrations keep the same
            // instance, so pending callbacks and the injected NavigationManager refer to one
            // object, and only the context is swapped.
            if (instance == null) {
                instance = FlutterMethodChannelHandler(context)
            } else {
                // 更新 Context
                instance?.context = context
            }
            // Runs after the context is set, so the callback later compares against the context
            // now held.
            watchActivity(context)
            
            // A new channel is built on every call and bound to this engine's messenger. Setting
            // the handler on it routes that engine's calls to the shared instance.
            methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            methodChannel?.setMethodCallHandler(instance)
            
            // 注册 Firebase Analytics Channel
            val analyticsChannel = MethodChannel(engine.dartExecutor.binaryMessenger, "firebase_log")
            // AnalyticsManager is given a second channel, named firebase_log, on the same engine.
            // Like the main channel, it is replaced on every registration.
            AnalyticsManager.getInstance().setMethodChannel(analyticsChannel)
        }
        
        /**
         * 更新已有实例的 Context 并重新注册 MethodChannel
         * 实例不存在时执行完整注册
         */
        fun updateContext(context: Context, engine: FlutterEngine) {
            // 如果instance已存在，更新其context
            if (instance != null) {
                // With an existing instance this performs the same steps as registerWith's reuse
                // branch: swap the context, watch it, and rebuild both channels. The only extra
                // step is this log line.
                android.util.Log.d("FlutterMethodChannel", "Updating context to: ${context.javaClass.simpleName}")
                instance?.context = context
                watchActivity(context)
                
                // 重新注册MethodChannel
                methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
                methodChannel?.setMethodCallHandler(instance)
                
                // 更新 Firebase Analytics Channel
                val analyticsChannel = MethodChannel(engine.dartExecutor.binaryMessenger, "firebase_log")
                AnalyticsManager.getInstance().setMethodChannel(analyticsChannel)
            } else {
                // 如果instance不存在，则创建并注册
                registerWith(context, engine)
            }
        }

        /**
         * 处理来自Flutter的方法调用
         */
        fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // Lets a caller that owns its own channel forward calls to the shared instance. Before
            // any registration there is no instance, so the call is answered notImplemented rather
            // than left without a reply.
            instance?.onMethodCall(call, result) ?: run {
                android.util.Log.e("FlutterMethodChannel", "No FlutterMethodChannelHandler instance available")
                result.notImplemented()
            }
        }
  
        /**
         * 通知Flutter环境配置已改变
         * 发送onEnvironmentChanged事件到Flutter
         */
        fun notifyEnvironmentChange() {
            // The outer try only covers creating the Handler and posting. Failures while reading
            // the environment happen later on the main thread and are caught by the inner try.
            try {
                // 确保在主线程中执行
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    try {
                        // Read when the posted block runs, so Dart receives the values current at
                        // that moment, not at the time this method was called.
                        val isTestEnv = com.telmelio.ai.utils.TestEnvironmentManager.isTestEnvironment()
                        val baseUrl = com.telmelio.ai.utils.TestEnvironmentManager.getCurrentBaseUrl()
                        
                        // isDebug falls back to false when no handler has been registered, because
                        // the debuggable flag is read through the instance's context.
                        val eventData = mapOf(
                            "isDebug" to (instance?.isDebugBuild() ?: false),
                            "baseUrl" to baseUrl,
                            "isTestEnvironment" to isTestEnv
                        )
                        
                        // If no channel has been registered yet, the event is dropped silently. No
                        // reply from Dart is awaited.
                        methodChannel?.invokeMethod("onEnvironmentChanged", eventData)
                    } catch (e: Exception) {
                        android.util.Log.e("FlutterMethodChannel", "Error getting environment config: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("FlutterMethodChannel", "Error notifying Flutter about environment change: ${e.message}")
            }
        }
    }

    /**
     * Dispatches on the method name; each branch must reply to result exactly once, either inline
     * or from a posted or asynchronous callback. Unknown names fall through to notImplemented,
     * which the Dart side sees as a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getRecordingsDirectory" -> {
                handleGetRecordingsDirectory(result)
            }

            "getStatusBarHeight" -> {
                handleGetStatusBarHeight(result)
            }

            "closeFlutterPage" -> {
                // 关闭 FlutterActivity 应该由 PinFlutterActivity 直接处理
                // 这里的 context 很可能不是 FlutterActivity 实例
                android.util.Log.w("FlutterMethodChannel", "closeFlutterPage应该由PinFlutterActivity直接处理，当前context可能不正确")
                // Replies true without closing anything, because the held context is not reliably
                // the Flutter activity.
                result.success(true)
            }

            "openFlutterRoute" -> {
                handleOpenFlutterRoute(call, result)
            }

            "navigateToPage" -> {
                handleNavigateToPage(call, result)
            }

            "getDeviceInfo" -> {
                handleGetDeviceInfo(result)
            }

            "getDeviceContext" -> {
                handleGetDeviceContext(result)
            }

            "openDeepLink" -> {
                try {
                    // The argument is expected to be a bare string, not a map. Any other type
                    // casts to null and is rejected with INVALID_ARGUMENT, the same as an empty
                    // string.
                    val deepLink = call.arguments as? String
                    if (deepLink.isNullOrEmpty()) {
                        result.error("INVALID_ARGUMENT", "Deep link cannot be null or empty", null)
                        return
                    }
                    // openDeepLink catches its own failures and returns false, so a link that
                    // nothing can open reaches Dart as success(false). DEEP_LINK_ERROR is only
                    // reached by exceptions thrown outside that call.
                    val success = openDeepLink(deepLink)
                    result.success(success)
                } catch (e: Exception) {
                    android.util.Log.e("FlutterMethodChannel", "Error opening deep link: ${e.message}")
                    result.error("DEEP_LINK_ERROR", "Failed to open deep link: ${e.message}", null)
                }
            }

            "isDeepLinkHandlingAvailable" -> {
                // 支持处理深层链接
                result.success(true)
            }

            "checkInputMethodStatus" -> {
                handleCheckInputMethodStatus(result)
            }

            "refreshInputMethodStatus" -> {
                // 刷新输入法状态，和 checkInputMethodStatus 功能一样
                handleCheckInputMethodStatus(result)
            }

            "openInputMethodSettings" -> {
                handleOpenInputMethodSettings(result)
            }

            "switchToInputMethod" -> {
                handleSwitchToInputMethod(result)
            }

            "getImeRecordings" -> {
                handleGetImeRecordings(result)
            }

            "getRecommendations" -> {
                handleGetRecommendations(call, result)
            }

            "refineText" -> {
                handleRefineText(call, result)
            }
            "getToken" -> {
                // A missing token is sent as an empty string, so Dart always receives a String and
                // must treat "" as absent.
                val accessToken = MMKVManager.getVallanixAccessToken()
                result.success(accessToken ?: "")
            }

            "getEnvironmentConfig" -> {
                handleGetEnvironmentConfig(result)
            }
            
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * 打开深层链接
     */
    private fun openDeepLink(deepLink: String): Boolean {
        android.util.Log.d("FlutterMethodChannel", "Opening deep link: $deepLink")
        
        // Builds an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK, which is required because the
        // context may be the application context. The package query first checks that some
        // activity resolves the intent, so startActivity is only called for a URI with a match.
        return try {
            // 创建 Intent 来处理深层链接
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
            
            // 在新任务中打开
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // 检查是否有应用可以处理这个 Intent
            val packageManager = context.packageManager
            // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which
            // are the ones an implicit startActivity can launch.
            val resolveInfoList = packageManager.queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
            
            if (resolveInfoList.isNotEmpty()) {
                context.startActivity(intent)
                true
            } else {
                android.util.Log.w("FlutterMethodChannel", "No app found to handle deep link: $deepLink")
                false
            }
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error opening deep link: ${e.message}")
            false
        }
    }
    
    /**
     * 获取录音目录路径
     */
    private fun handleGetRecordingsDirectory(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Getting recordings directory")
            // Uses the app-specific external files directory, which needs no storage permission,
            // with the subfolder ime_recordings.
            val recordingsDir = java.io.File(
                context.getExternalFilesDir(null),
                "ime_recordings"
            )
            // The outcome of mkdirs is only logged. The absolute path is returned whether or not
            // creation succeeded.
            if (!recordingsDir.exists()) {
                val created = recordingsDir.mkdirs()
                android.util.Log.d("FlutterMethodChannel", "Created recordings directory: $created")
            }
            val path = recordingsDir.absolutePath
            android.util.Log.d("FlutterMethodChannel", "Recordings directory path: $path")
            result.success(path)
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error getting recordings directory: ${e.message}")
            result.error("DIRECTORY_ERROR", "Failed to get recordings directory: ${e.message}", null)
        }
    }

    /**
     * 处理导航到指定页面请求
     * 使用NavigationManager执行导航
     */
    private fun handleNavigateToPage(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Expected shape is {page: String, params: Map?}. Anything that is not a map is
            // rejected before navigation is touched.
            val navigationData = call.arguments as? Map<*, *>
            if (navigationData == null) {
                result.error("INVALID_ARGUMENTS", "Navigation data is missing or invalid", null)
                return
            }
            
            val pageName = navigationData["page"] as? String
            if (pageName.isNullOrEmpty()) {
                result.error("INVALID_PAGE", "Page name cannot be null or empty", null)
                return
            }
            
            android.util.Log.d("FlutterMethodChannel", "Navigating to native page: $pageName")
            
            // 获取可选的参数
            val params = navigationData["params"] as? Map<*, *>
            
            // 构建路径（如果有参数，添加到查询字符串）
            val route = if (params != null && params.isNotEmpty()) {
                // Example: page "settings" with params {tab: "a b"} becomes "settings?tab=a%20b".
                // An absent or empty params map leaves the bare page name.
                buildRouteWithParams(pageName, params)
            } else {
                pageName
            }
            
            // 检查 navController 是否初始化
            if (navigationManager.getNavController() == null) {
                // When the NavController is not set yet, one retry is scheduled on the main looper
                // after 100 ms. That retry answers the result, either through performNavigation or
                // with NAVIGATION_ERROR, and no further attempt is made.
                android.util.Log.e("FlutterMethodChannel", "Navigation failed: navController is null")

                // 尝试稍后再次导航（给导航控制器时间初始化）
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    if (navigationManager.getNavController() != null) {
                        android.util.Log.d("FlutterMethodChannel", "Delayed navigation - navController is now available")
                        performNavigation(route, result)
                    } else {
                        android.util.Log.e("FlutterMethodChannel", "Delayed navigation failed: navController is still null")
                        result.error("NAVIGATION_ERROR", "Navigation controller is not initialized", null)
                    }
                }, 100) // 100ms 延迟

                // Returning here keeps performNavigation from running now as well as in the
                // delayed retry, which would reply to result twice.
                return
            }

            performNavigation(route, result)
            
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error navigating to page: ${e.message}")
            result.error("NAVIGATION_ERROR", "Failed to navigate to page: ${e.message}", null)
        }
    }
    
    /**
     * 构建带参数的路由路径
     */
    private fun buildRouteWithParams(pageName: String, params: Map<*, *>): String {
        // Keys are inserted as they are, while values are percent-encoded with Uri.encode after
        // toString(). Example: {id: 5, q: "x&y"} gives "id=5&q=x%26y". Entries keep the map's
        // iteration order.
        val queryString = params.entries.joinToString("&") { (key, value) ->
            "${key}=${Uri.encode(value.toString())}"
        }
        // A non-empty map always yields a non-empty query, so the bare-name branch is only taken
        // for an empty map.
        return if (queryString.isNotEmpty()) "$pageName?$queryString" else pageName
    }

    /**
     * 执行导航操作
     */
    private fun performNavigation(route: String, result: MethodChannel.Result) {
        // Navigation is posted to the main looper, so the result is answered later from inside
        // that post. The outer catch only covers failures while logging or posting. An exception
        // thrown by navigate is reported from inside the post.
        try {
            android.util.Log.d("FlutterMethodChannel", "Attempting to navigate to route: $route")

            // 确保在主线程中执行导航
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try {
                    navigationManager.navigate(route)
                    android.util.Log.d("FlutterMethodChannel", "Navigation completed successfully")
                    result.success(true)
                } catch (e: Exception) {
                    android.util.Log.e("FlutterMethodChannel", "Navigation failed with exception: ${e.message}", e)
                    result.error("NAVIGATION_ERROR", "Navigation failed: ${e.message}", null)
                }
            }

        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error preparing navigation: ${e.message}", e)
            result.error("NAVIGATION_ERROR", "Failed to prepare navigation: ${e.message}", null)
        }
    }

    /**
     * 处理打开Flutter路由请求
     */
    private fun handleOpenFlutterRoute(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Expected shape is {route: String, arguments: Map?}. Of the nested arguments map,
            // only the cardParamsBase64 entry is carried into the route; other entries are
            // ignored.
            val arguments = call.arguments as? Map<*, *>
            if (arguments == null) {
                result.error("INVALID_ARGUMENTS", "Arguments must be a map", null)
                return
            }
            
            val route = arguments["route"] as? String
            if (route.isNullOrEmpty()) {
                result.error("INVALID_ROUTE", "Route cannot be null or empty", null)
                return
            }
            
            android.util.Log.d("FlutterMethodChannel", "Opening Flutter route: $route")
            
            // 添加参数到路由
            var fullRoute = route
            if (arguments.containsKey("arguments") && arguments["arguments"] is Map<*, *>) {
                val routeParams = arguments["arguments"] as Map<*, *>

                // 处理 cardParamsBase64 参数的特殊情况
                if (routeParams.containsKey("cardParamsBase64")) {
                    // Example: the value "ab+/=" is encoded to "ab%2B%2F%3D", so the base64
                    // characters survive query parsing. It is then appended as the query, as in
                    // "/card?cardParamsBase64=ab%2B%2F%3D".
                    val cardParams = routeParams["cardParamsBase64"].toString()
                    // URL encode the base64 string to handle special characters like + / =
                    val encodedParams = Uri.encode(cardParams)
                    // Add the encoded parameters to the route
                    fullRoute += "?cardParamsBase64=$encodedParams"
                    android.util.Log.d("FlutterMethodChannel", "添加cardParamsBase64参数到路由: $fullRoute")
                }
            }
            
            // 获取或创建Flutter引擎
            val (engineId, _) = com.telmelio.ai.flutter.FlutterEngineGroupManager.createEngine(context, fullRoute)
            
            // 启动专用Flutter Activity
            val intent = com.telmelio.ai.flutter.PinFlutterActivity.createIntent(
                context, 
                engineId, 
                fullRoute
            )
            
            // 使用原始 context（如果是 Activity）或添加 NEW_TASK flag
            if (context is Activity) {
                // An Activity context launches the page in its own task, so the new screen stacks
                // above it.
                context.startActivity(intent)
                android.util.Log.d("FlutterMethodChannel", "Created PinFlutterActivity with engine ID: $engineId for route: $fullRoute")
                result.success(true)
            } else {
                // 如果不是 Activity，添加 FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK. Without it Android throws, and the catch would reply
                // with ROUTE_ERROR.
                context.startActivity(intent)
                android.util.Log.d("FlutterMethodChannel", "Created PinFlutterActivity with engine ID: $engineId for route: $fullRoute (with FLAG_ACTIVITY_NEW_TASK)")
                result.success(true)
            }
            
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error opening Flutter route: ${e.message}")
            e.printStackTrace()
            result.error("ROUTE_ERROR", "Failed to open Flutter route: ${e.message}", null)
        }
    }
    
    /**
     * 处理获取状态栏高度请求
     */
    private fun handleGetStatusBarHeight(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Getting status bar height")
            
            // Looks up the framework's status_bar_height dimen by name. getIdentifier returns 0
            // when the resource does not exist, which selects the 24.0 fallback.
            val heightId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            val density = context.resources.displayMetrics.density
            // Converts pixels to density-independent units for Dart. Int-by-float division keeps
            // fractions: 63 px at density 2.625 gives 24.0, and 96 px at density 3.0 gives 32.0.
            val heightDp = if (heightId > 0) {
                (context.resources.getDimensionPixelSize(heightId) / density).toDouble()
            } else {
                24.0 // 默认值
            }
            
            android.util.Log.d("FlutterMethodChannel", "Status bar height: $heightDp")
            result.success(heightDp)
            
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error getting status bar height: ${e.message}")
            result.error("STATUS_BAR_ERROR", "Failed to get status bar height: ${e.message}", null)
        }
    }
    
    /**
     * 处理获取设备信息请求
     */
    private fun handleGetDeviceInfo(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Getting device info")
            
            // Flags 0 requests only the basic package info. A null versionName is reported as
            // "1.0.0".
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Keys use header-style names. The model joins manufacturer and model and strips all
            // spaces, so "Acme" plus "X 10 Pro" gives "AcmeX10Pro".
            val deviceInfo = mapOf(
                "os" to "android",
                "device-model" to "${android.os.Build.MANUFACTURER}${android.os.Build.MODEL}".replace(" ", ""),
                "os-version" to android.os.Build.VERSION.RELEASE,
                "app-version" to (packageInfo.versionName ?: "1.0.0"),
                "X-Platform" to "mobile"
            )
            
            android.util.Log.d("FlutterMethodChannel", "Device info: $deviceInfo")
            result.success(deviceInfo)
            
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error getting device info: ${e.message}")
            result.error("DEVICE_INFO_ERROR", "Failed to get device info: ${e.message}", null)
        }
    }
    
    /**
     * 处理获取设备上下文请求
     */
    private fun handleGetDeviceContext(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Getting device context")
            // DeviceContextProvider alone decides the returned value, which is passed to Dart
            // unchanged. It must therefore be a type the standard message codec can encode.
            val deviceContext = com.telmelio.ai.utils.DeviceContextProvider.getDeviceContext(context)
            result.success(deviceContext)
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error getting device context: ${e.message}")
            result.error("DEVICE_CONTEXT_ERROR", "Failed to get device context: ${e.message}", null)
        }
    }
    
    /**
     * 处理检查输入法状态请求
     */
    private fun handleCheckInputMethodStatus(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Checking input method status")
            
            // Replies with {isEnabled, isDefault, inputMethodId}. Enabled status comes from
            // InputMethodManager first, and from the ENABLED_INPUT_METHODS secure setting only
            // when that call throws.
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            val packageName = context.packageName
            // The same service can be listed under its fully qualified ID or under the short form
            // that starts with a dot. For example,
            // "pkg/com.telmelio.ai.domain.keyboard.service.PinVoiceInputService" and
            // "pkg/.domain.keyboard.service.PinVoiceInputService". Both forms are accepted.
            val pinInputMethodIdLong = "$packageName/com.telmelio.ai.domain.keyboard.service.PinVoiceInputService"
            val pinInputMethodIdShort = "$packageName/.domain.keyboard.service.PinVoiceInputService"
            var enabledMethods = false
            // foundId starts as the long form and is replaced by whichever ID was actually
            // matched. isDefault is compared against it, so a default stored in short form only
            // counts when the short form was also the one found enabled.
            var foundId = pinInputMethodIdLong // 未找到时默认为长格式ID
            
            // Primary detection method: InputMethodManager
            try {
                val inputMethodList = inputMethodManager.enabledInputMethodList
                android.util.Log.d("FlutterMethodChannel", "Found ${inputMethodList.size} enabled input methods")
                
                for (inputMethodInfo in inputMethodList) {
                    android.util.Log.d("FlutterMethodChannel", "Enabled method: ${inputMethodInfo.id}")
                }
                
                // Requires an exact match with either form, so IDs of other packages or services
                // never match.
                val pinMethod = inputMethodList.find { 
                    it.id == pinInputMethodIdLong || it.id == pinInputMethodIdShort 
                }
                
                if (pinMethod != null) {
                    foundId = pinMethod.id // 保存实际找到的ID
                    android.util.Log.d("FlutterMethodChannel", "PIN input method found with ID: $foundId")
                } else {
                    android.util.Log.d("FlutterMethodChannel", "PIN input method not found in enabled methods")
                }
                enabledMethods = pinMethod != null
                
            } catch (e: Exception) {
                android.util.Log.w("FlutterMethodChannel", "Failed to get enabled input methods via InputMethodManager: ${e.message}")
                
                // Fallback method: Settings API
                try {
                    val enabledInputMethods = android.provider.Settings.Secure.getString(
                        context.contentResolver,
                        android.provider.Settings.Secure.ENABLED_INPUT_METHODS
                    ) ?: ""
                    
                    // 检查两种可能的ID格式
                    val containsLongId = enabledInputMethods.contains(pinInputMethodIdLong)
                    // The fallback is a plain substring test over the raw setting string. When
                    // both forms appear, the short form wins for foundId.
                    val containsShortId = enabledInputMethods.contains(pinInputMethodIdShort)
                    enabledMethods = containsLongId || containsShortId
                    
                    if (enabledMethods) {
                        // 如果找到的是短格式ID，则更新foundId
                        foundId = if (containsShortId) {
                            pinInputMethodIdShort
                        } else {
                            pinInputMethodIdLong
                        }
                    }
                                
                    android.util.Log.d("FlutterMethodChannel", "Fallback enabled methods check: $enabledInputMethods")
                } catch (fallbackException: Exception) {
                    android.util.Log.w("FlutterMethodChannel", "Settings fallback also failed: ${fallbackException.message}")
                    enabledMethods = false
                }
            }
            
            // Check if it's the default input method
            val isDefault = try {
                // DEFAULT_INPUT_METHOD holds a single ID. A missing value becomes "", which never
                // equals foundId, giving false. Example: a setting of
                // "pkg/.domain.keyboard.service.PinVoiceInputService" with foundId in that same
                // short form gives true.
                val defaultInputMethod = android.provider.Settings.Secure.getString(
                    context.contentResolver,
                    android.provider.Settings.Secure.DEFAULT_INPUT_METHOD
                ) ?: ""
                val isDefaultMethod = defaultInputMethod == foundId
                
                android.util.Log.d("FlutterMethodChannel", "Default input method: $defaultInputMethod")
                android.util.Log.d("FlutterMethodChannel", "Checking against PIN ID: $foundId")
                
                isDefaultMethod
            } catch (e: Exception) {
                android.util.Log.w("FlutterMethodChannel", "Failed to get default input method: ${e.message}")
                false
            }
          
            val status = mapOf(
                "isEnabled" to enabledMethods,
                "isDefault" to isDefault,
                "inputMethodId" to foundId // 返回实际找到或默认的ID
            )
            
            android.util.Log.d("FlutterMethodChannel", "Input method status: $status")
            result.success(status)
            
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error checking input method status: ${e.message}")
            result.error("INPUT_METHOD_ERROR", "Failed to check input method status: ${e.message}", null)
        }
    }
    
    /**
     * 处理打开输入法设置请求
     */
    private fun handleOpenInputMethodSettings(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Opening input method settings")
            
            // 直接打开输入法设置页面
            val intent = Intent().apply {
                // ACTION_INPUT_METHOD_SETTINGS opens the system keyboard list. NEW_TASK is added
                // because the context may be the application context.
                action = android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // 检查是否有应用可以处理这个Intent
            val packageManager = context.packageManager
            val resolveInfoList = packageManager.queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
            // If no activity handles it, the main settings screen is opened instead. That second
            // launch is not pre-checked, so a failure there surfaces as SETTINGS_ERROR through the
            // catch.
            if (resolveInfoList.isNotEmpty()) {
                // 启动系统设置应用
                context.startActivity(intent)
                result.success(true)
            } else {
                // 回退方案：打开系统设置主页面
                android.util.Log.w("FlutterMethodChannel", "Input method settings not found, trying general settings")

                val fallbackIntent = Intent().apply {
                    action = android.provider.Settings.ACTION_SETTINGS
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
                result.success(true)
            }

        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error opening input method settings: ${e.message}")
            result.error("SETTINGS_ERROR", "Failed to open input method settings: ${e.message}", null)
        }
    }
    
    /**
     * 处理切换到输入法请求
     */
    private fun handleSwitchToInputMethod(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Showing input method picker")
            
            // The picker is only shown while the held context is an Activity. Once the destroy
            // callback has swapped in the application context, this method answers CONTEXT_ERROR.
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            
            // 仅在 Activity context 中显示输入法选择器
            if (context is Activity) {
                inputMethodManager.showInputMethodPicker()
                result.success(true)
            } else {
                android.util.Log.e("FlutterMethodChannel", "Context is not an Activity, cannot show input method picker")
                result.error("CONTEXT_ERROR", "Cannot show input method picker: context is not an Activity", null)
            }
            
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error showing input method picker: ${e.message}")
            result.error("PICKER_ERROR", "Failed to show input method picker: ${e.message}", null)
        }
    }
    
    /**
     * 处理获取IME录音数据请求
     */
    private fun handleGetImeRecordings(result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Getting IME recordings from database")
            
            // 从RecordingDatabaseHelper获取数据
            val dbHelper = RecordingDatabaseHelper.getInstance(context)
            // Runs on the calling thread. The list is sent as returned, so its elements must be
            // codec-encodable values.
            val recordings = dbHelper.getAllRecordings()
            
            android.util.Log.d("FlutterMethodChannel", "Retrieved ${recordings.size} recordings from database")
            
            // An empty database result is answered with an explicitly typed empty list. Dart
            // receives an empty list in either branch.
            if (recordings.isEmpty()) {
                android.util.Log.d("FlutterMethodChannel", "No recordings in database, returning test data")
                result.success(emptyList<Map<String, Any>>())
            } else {
                result.success(recordings)
            }
            
        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error getting IME recordings: ${e.message}")
            result.error("RECORDINGS_ERROR", "Failed to get IME recordings: ${e.message}", null)
        }
    }

    /**
     * 处理获取AI推荐请求
     */
    private fun handleGetRecommendations(call: MethodCall, result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Getting AI recommendations")

            // Arguments are optional: a non-map becomes an empty map, and every field then reads
            // as null and is passed on to RecommendationService as null.
            val arguments = call.arguments as? Map<*, *> ?: mapOf<String, Any>()
            val originalContent = arguments["originalContent"] as? String
            val appName = arguments["appName"] as? String
            val packageName = arguments["packageName"] as? String
            val fullContent = arguments["fullContent"] as? String
            val clipboardText = arguments["clipboardText"] as? String

            android.util.Log.d("FlutterMethodChannel", "Request params: originalContent=$originalContent, appName=$appName")

            // 用于在主线程返回结果
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            
            // 在后台线程中执行耗时操作
            Thread {
                try {
                    // 使用RecommendationService获取推荐命令
                    val recommendationService = com.telmelio.ai.domain.keyboard.service.RecommendationService(context)

                    // 在同步方法中使用协程
                    kotlinx.coroutines.runBlocking {
                        val recommendations = recommendationService.getRecommendations(
                            originalContent,
                            appName,
                            packageName,
                            fullContent,
                            clipboardText,
                            false
                        )

                        // 在主线程中返回结果
                        handler.post {
                            // The reply is sent on the main looper because Flutter requires
                            // MethodChannel replies on the platform thread. Each command is
                            // flattened into a map of its fields so the codec can encode it.
                            recommendations.onSuccess { recommendedCommands ->
                                android.util.Log.d("FlutterMethodChannel", "Got ${recommendedCommands.size} recommendations")
                                result.success(recommendedCommands.map { command ->
                                    mapOf(
                                        "commandId" to command.commandId,
                                        "name" to command.name,
                                        "description" to command.description,
                                        "icon" to command.icon,
                                        "prompt" to command.prompt,
                                        "commandType" to command.commandType,
                                        "sortOrder" to command.sortOrder,
                                        "isActive" to command.isActive
                                    )
                                })
                            }.onFailure { error ->
                                android.util.Log.e("FlutterMethodChannel", "Failed to get recommendations: ${error.message}")
                                result.error("RECOMMENDATIONS_ERROR", "Failed to get recommendations: ${error.message}", null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions thrown while building the service or inside runBlocking land
                    // here. They are also posted to the main thread before replying.
                    android.util.Log.e("FlutterMethodChannel", "Error in recommendations thread: ${e.message}")
                    handler.post {
                        result.error("RECOMMENDATIONS_ERROR", "Failed to get recommendations: ${e.message}", null)
                    }
                }
            }.start()

        } catch (e: Exception) {
            // Only failures before the thread starts reach this catch. They are answered directly,
            // since this code still runs on the calling thread.
            android.util.Log.e("FlutterMethodChannel", "Error getting recommendations: ${e.message}")
            result.error("RECOMMENDATIONS_ERROR", "Failed to get recommendations: ${e.message}", null)
        }
    }

    /**
     * 处理AI文本润色请求
     * 使用TextRewriter模块执行文本润色
     */
    private fun handleRefineText(call: MethodCall, result: MethodChannel.Result) {
        try {
            android.util.Log.d("FlutterMethodChannel", "Refining text with AI")

            val arguments = call.arguments as? Map<*, *>
            if (arguments == null) {
                result.error("INVALID_ARGUMENTS", "Arguments must be a map", null)
                return
            }

            val originalText = arguments["originalText"] as? String
            // Only originalText is mandatory, and an empty string passes this check. The other
            // optional strings default to "", while commandId and instruction stay null.
            if (originalText == null) {
                result.error("MISSING_TEXT", "Original text is required", null)
                return
            }

            val commandId = arguments["commandId"] as? String
            val prompt = arguments["instruction"] as? String
            val appName = arguments["appName"] as? String ?: ""
            val packageName = arguments["packageName"] as? String ?: ""
            val contextBefore = arguments["contextBefore"] as? String ?: ""
            val contextAfter = arguments["contextAfter"] as? String ?: ""
            val clipboardText = arguments["clipboardText"] as? String ?: ""

            // The request below is built positionally, so its argument order must match the
            // TextRewriter.RewriteRequest constructor. The timestamp is the local date-time in ISO
            // text, and the fixed literals fill the remaining slots unchanged.
            android.util.Log.d("FlutterMethodChannel", "Refine params: text=$originalText, commandId=$commandId, instruction=$prompt")

            // 创建 TextRewriter 实例
            val textRewriter = TextRewriter()

            // 生成时间戳
            val timestamp = java.time.LocalDateTime.now().toString()

            // 创建重写请求
            val request = TextRewriter.RewriteRequest(
                originalText,
                contextBefore,
                contextAfter,
                appName,
                packageName,
                clipboardText,
                timestamp,
                "recording",
                "",
                "voice_recording",
                "",
                commandId,
                prompt
            )

            // 异步执行文本润色
            textRewriter.rewriteAsync(context, request,
                { refinedText ->
                    if (refinedText != null) {
                        // A null text from the success callback is treated as failure and answered
                        // with REFINE_FAILED. The failure callback's errorMessage is forwarded as
                        // REFINE_ERROR.
                        android.util.Log.d("FlutterMethodChannel", "Text refined successfully")
                        android.util.Log.d("FlutterMethodChannel", "Command ID: $commandId")

                        // 处理推文功能 - x_style command
                        if (commandId == "x_style" && refinedText.isNotEmpty()) {
                            // For the x_style command with non-empty output, TwitterUtils launches
                            // an external app with the text, and the same text is still returned
                            // to Dart, so both happen for one request.
                            android.util.Log.d("FlutterMethodChannel", "x_style (Twitter post) detected, launching Twitter app")
                            TwitterUtils.launchTwitterWithText(context, refinedText)
                        }

                        result.success(refinedText)
                    } else {
                        android.util.Log.w("FlutterMethodChannel", "Text refinement returned null")
                        result.error("REFINE_FAILED", "Failed to refine text", null)
                    }
                },
                { errorMessage ->
                    android.util.Log.e("FlutterMethodChannel", "Text refinement failed: $errorMessage")
                    result.error("REFINE_ERROR", errorMessage, null)
                }
            )

        } catch (e: Exception) {
            android.util.Log.e("FlutterMethodChannel", "Error refining text: ${e.message}")
            result.error("REFINE_ERROR", "Failed to refine text: ${e.message}", null)
        }
    }

    /**
     * 检查当前是否为 debug 构建
     */
    fun isDebugBuild(): Boolean {
        // Tests the FLAG_DEBUGGABLE bit of the installed package's ApplicationInfo rather than a
        // compile-time constant, and yields false on any exception. It is public because
        // notifyEnvironmentChange reads it through the shared instance.
        return try {
            val appInfo = context.applicationInfo
            (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 处理获取环境配置请求
     */
    private fun handleGetEnvironmentConfig(result: MethodChannel.Result) {
        try {
            // Uses the same three keys as the onEnvironmentChanged event, so Dart can parse the
            // pulled config and the pushed event the same way.
            val config = mapOf(
                "isDebug" to isDebugBuild(),
                "baseUrl" to com.telmelio.ai.utils.TestEnvironmentManager.getCurrentBaseUrl(),
                "isTestEnvironment" to com.telmelio.ai.utils.TestEnvironmentManager.isTestEnvironment()
            )

            android.util.Log.d("FlutterMethodChannel", "Environment config: $config")
            result.success(config)

        } catch (e: Exception) {
            // On failure a fixed default map is still returned through success. Dart therefore
            // never gets an error for this method and instead receives non-debug, non-test values.
            android.util.Log.e("FlutterMethodChannel", "Error getting environment config: ${e.message}")
            // 返回默认配置
            result.success(mapOf(
                "isDebug" to false,
                "baseUrl" to "https://api.service.example",
                "isTestEnvironment" to false
            ))
        }
    }
}
