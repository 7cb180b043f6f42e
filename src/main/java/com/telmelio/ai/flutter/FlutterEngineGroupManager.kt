/*
 * A process-wide singleton holds one FlutterEngineGroup and hands out one FlutterEngine per route.
 * Each engine is stored in FlutterEngineCache under an ID derived from the route, and
 * routeToEngineIdMap remembers which ID belongs to which route. getOrCreateEngine looks up the
 * caller's ID first and otherwise falls back to createEngine, which builds the group lazily,
 * reuses or spawns the engine and registers it with FlutterMethodChannelHandler. destroyEngine,
 * cleanup and safeCleanupAllEngines tear engines down through safeDestroyEngine.
 * setupKeyboardHeightDetection reports IME insets to Dart, and the two send paths share the
 * main-looper Handler and the single pendingKeyboardUpdate slot.
 */
package com.telmelio.ai.flutter

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Window

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle

import io.flutter.embedding.android.ExclusiveAppComponent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

/**
 * 优化的FlutterEngineGroup管理器
 * 统一处理FlutterEngine的创建、缓存和管理
 */
object FlutterEngineGroupManager {
    /**
     * Used by the destroy, cleanup and keyboard logs; the engine creation paths log under a
     * separate fixed tag.
     */
    private const val TAG = "FlutterEngineGroupManager"
    
    // 单例FlutterEngineGroup实例
    private var engineGroup: FlutterEngineGroup? = null
    
    // 路由到引擎ID的映射，用于区分不同类型的引擎
    private val routeToEngineIdMap = mutableMapOf<String, String>()
    
    // 键盘高度更新相关变量
    private val keyboardUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * At most one debounced keyboard runnable waits here for the whole process, so a change in one
     * window cancels a pending send started by another window.
     */
    private var pendingKeyboardUpdate: Runnable? = null

    /**
     * 初始化FlutterEngineGroup
     */
    fun initEngineGroup(context: Context) {
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.initEngineGroup - Starting with context: ${context.javaClass.simpleName}")
        
        // The group is built only once per cleanup cycle, so later calls keep the group made from
        // the first caller's context.
        if (engineGroup == null) {
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.initEngineGroup - Creating new FlutterEngineGroup")
            engineGroup = FlutterEngineGroup(context)
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.initEngineGroup - FlutterEngineGroup created successfully")
        } else {
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.initEngineGroup - FlutterEngineGroup already exists")
        }
    }

    /**
     * 获取或创建FlutterEngine
     * @param context 上下文
     * @param engineId 引擎ID
     * @param route 默认路由
     * @return 引擎ID和FlutterEngine的Pair
     */
    fun getOrCreateEngine(context: Context, engineId: String, route: String): Pair<String, FlutterEngine> {
        // The ID given here is only a cache key to try first; it plays no part when a new engine
        // has to be made.
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.getOrCreateEngine - Starting for engineId: $engineId, route: $route")
        
        // 首先检查缓存中是否已有该引擎
        FlutterEngineCache.getInstance().get(engineId)?.let { existingEngine ->
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.getOrCreateEngine - Found cached engine: $engineId")
            // 确保context正确注册
            if (context is Activity) {
                // A cache hit re-registers only for an Activity; a non-Activity context gets the
                // engine back without registering.
                FlutterMethodChannelHandler.registerWith(context, existingEngine)
            }
            return Pair(engineId, existingEngine)
        }
        
        // 如果缓存中没有，创建新的引擎
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.getOrCreateEngine - Creating new engine for route: $route")
        // On a cache miss the requested ID is dropped and createEngine derives its own, so the
        // returned first value can differ from engineId.
        return createEngine(context, route)
    }

    /**
     * 创建新的FlutterEngine
     * @param context 上下文
     * @param route 默认路由
     * @return 引擎ID和FlutterEngine的Pair
     */
    fun createEngine(context: Context, route: String): Pair<String, FlutterEngine> {
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Starting for route: $route")
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Context: ${context.javaClass.simpleName}")
        
        // Must run before createAndRunEngine below, which dereferences engineGroup with !!.
        initEngineGroup(context)
        
        // Lookup goes by route, so every caller asking for the same route shares one engine.
        val mappedEngineId = routeToEngineIdMap[route]
        
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Existing engineId for route $route: $mappedEngineId")
        
        // 检查是否已存在该引擎
        val existingEngine = mappedEngineId?.let { FlutterEngineCache.getInstance().get(it) }
        
        // 基于路由生成引擎ID，确保不同类型的引擎有不同的ID
        val engineId = if (mappedEngineId != null && existingEngine != null) {
            mappedEngineId
        } else {
            // A mapping without a cached engine is left behind by destroyEngine, which empties the
            // cache but not the map. The new ID is "flutter_engine_" plus route.hashCode(), so
            // route "/" (hash 47) always gives "flutter_engine_47".
            if (mappedEngineId != null) {
                android.util.Log.w("flutterwscreen", "FlutterEngineGroupManager.createEngine - Cached engine was null, creating new one")
                // The removed entry is written back with the same ID once the new engine is
                // cached.
                routeToEngineIdMap.remove(route)
            }
            "flutter_engine_${route.hashCode()}"
        }
        
        // existingEngine is non-null only in the same case that picked mappedEngineId, so a reused
        // engine always pairs with its own ID.
        val engine = if (existingEngine != null) {
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Found cached engine: $engineId")
            existingEngine
        } else {
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Creating new Flutter engine with ID: $engineId for route: $route")
            
            // 创建新的引擎
            val entrypoint = DartExecutor.DartEntrypoint.createDefault()
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Creating engine with context type: ${context.javaClass.name}")
            // Runs Dart's default entrypoint with route as the initial route; engines spawned from
            // one group share the group's resources.
            val newEngine = engineGroup!!.createAndRunEngine(context, entrypoint, route)
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Engine created successfully")
            
            // 将引擎放入缓存
            FlutterEngineCache.getInstance().put(engineId, newEngine)
            // The cache entry and the map entry are written together, so a lookup by cache ID and
            // a lookup by route both find this engine.
            routeToEngineIdMap[route] = engineId
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Engine cached with ID: $engineId")
            newEngine
        }
        
        // 确保MethodChannel注册到正确的context
        if (context is Activity) {
            // Both branches make the same call, so registration repeats on every call, for a
            // reused engine as well as a new one.
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Registering/Updating MethodChannel with Activity context for engine $engineId")
            FlutterMethodChannelHandler.registerWith(context, engine)
        } else {
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.createEngine - Registering/Updating MethodChannel with non-Activity context for engine $engineId")
            // 对于非Activity context，我们仍然需要注册MethodChannel
            FlutterMethodChannelHandler.registerWith(context, engine)
        }
        
        return Pair(engineId, engine)
    }
    
    /**
     * 使用Activity context更新FlutterEngine
     * @param engine FlutterEngine
     * @param activity Activity
     */
    private fun updateEngineWithActivityContext(engine: FlutterEngine, activity: Activity) {
        // Attaches the engine's activity control surface to the given Activity. It passes a fresh
        // LifecycleRegistry instead of the activity's own lifecycle, so the attached lifecycle
        // does not follow the activity.
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - Starting")
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - Activity: ${activity.javaClass.simpleName}")
        android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - Engine: ${engine.hashCode()}")
        
        // Any failure here is only logged, including the ClassCastException when the activity is
        // not a LifecycleOwner.
        try {
            // 创建 ExclusiveAppComponent
            val appComponent = object : ExclusiveAppComponent<Activity> {
                override fun getAppComponent(): Activity {
                    return activity
                }
                
                // When another component takes the engine over, this callback only logs and
                // releases nothing.
                override fun detachFromFlutterEngine() {
                    android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - ExclusiveAppComponent detachFromFlutterEngine called")
                }
            }
            
            // 创建 LifecycleOwner - 使用 LifecycleRegistry
            val lifecycleOwner = activity as androidx.lifecycle.LifecycleOwner
            val lifecycle = androidx.lifecycle.LifecycleRegistry(lifecycleOwner)
            // The registry is forced straight to RESUMED and never moved afterwards.
            lifecycle.currentState = Lifecycle.State.RESUMED
            
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - Created lifecycle with state: ${lifecycle.currentState}")
            
            // 使用 attachToActivity 方法
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - Calling activityControlSurface.attachToActivity")
            engine.activityControlSurface.attachToActivity(appComponent, lifecycle)
            
            android.util.Log.d("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - Successfully attached Flutter engine to Activity context")
        } catch (e: Exception) {
            android.util.Log.e("flutterwscreen", "FlutterEngineGroupManager.updateEngineWithActivityContext - Error attaching Flutter engine to Activity context", e)
        }
    }
    
    /**
     * 销毁指定的FlutterEngine
     * @param engineId 引擎ID
     */
    fun destroyEngine(engineId: String) {
        try {
            FlutterEngineCache.getInstance().get(engineId)?.let { engine ->
                android.util.Log.d(TAG, "Destroying engine with ID: $engineId")
                // The engine leaves the cache before it is destroyed, but its route mapping stays
                // until createEngine finds it stale.
                FlutterEngineCache.getInstance().remove(engineId)
                // 安全地销毁引擎
                safeDestroyEngine(engine)
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error destroying engine with ID: $engineId", e)
        }
    }
    
    /**
     * 安全地销毁FlutterEngine，避免JNI错误
     * @param engine 要销毁的FlutterEngine
     */
    private fun safeDestroyEngine(engine: FlutterEngine) {
        // destroy() is called only while Dart is executing. Otherwise the engine is left
        // untouched, and because callers have already removed it from the cache, nothing here
        // tracks it afterwards.
        try {
            // 检查引擎是否还在运行，避免在已detached的状态下调用destroy
            if (engine.dartExecutor.isExecutingDart) {
                android.util.Log.d(TAG, "Engine is still executing Dart, proceeding with destroy")
                engine.destroy()
            } else {
                android.util.Log.d(TAG, "Engine is not executing Dart, skipping destroy to avoid JNI error")
                // 如果引擎没有在执行Dart，可能已经从JNI分离，直接忽略
            }
        } catch (e: RuntimeException) {
            // 捕获并忽略JNI相关的错误
            if (e.message?.contains("FlutterJNI is not attached to native") == true) {
                android.util.Log.w(TAG, "FlutterJNI already detached, ignoring destroy error")
            } else {
                android.util.Log.e(TAG, "Error destroying Flutter engine", e)
                // The rethrow escapes this method, because the sibling catch below does not see
                // it; callers' own catch blocks receive it.
                throw e // 重新抛出其他类型的错误
            }
        } catch (e: Exception) {
            // Only checked exceptions can land here, because every RuntimeException is handled by
            // the branch above.
            android.util.Log.e(TAG, "Unexpected error destroying Flutter engine", e)
        }
    }

    /**
     * 清理所有引擎
     */
    fun cleanup() {
        android.util.Log.d(TAG, "Cleaning up all engines")
        
        try {
            // 创建ID列表的副本，避免并发修改
            val engineIds = routeToEngineIdMap.values.toList()
            
            // Only engines whose IDs are in the route map are destroyed; any other cache entries
            // stay.
            for (engineId in engineIds) {
                destroyEngine(engineId)
            }
            
            routeToEngineIdMap.clear()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error cleaning up engines", e)
        }
        // Runs even if the loop failed, so the next createEngine builds a fresh group.
        engineGroup = null
    }
    
    /**
     * 安全地清理所有引擎（用于Activity销毁时）
     * 更加谨慎地处理引擎销毁，避免JNI错误
     */
    fun safeCleanupAllEngines() {
        android.util.Log.d(TAG, "Safe cleanup all engines")
        
        try {
            // 创建ID列表的副本，避免并发修改
            val engineIds = routeToEngineIdMap.values.toList()
            
            // Each engine is removed from the cache and then destroyed through safeDestroyEngine().
            // It also keeps engineGroup.
            for (engineId in engineIds) {
                try {
                    val cache = FlutterEngineCache.getInstance()
                    
                    // 检查引擎是否还存在
                    val engine = cache.get(engineId)
                    if (engine != null) {
                        android.util.Log.d(TAG, "Safe destroying engine with ID: $engineId")
                        cache.remove(engineId)
                        safeDestroyEngine(engine)
                        android.util.Log.d(TAG, "Engine $engineId removed from cache safely")
                    }
                } catch (e: Exception) {
                    // A non-JNI RuntimeException rethrown by safeDestroyEngine ends up here, and
                    // the loop moves on to the next ID.
                    android.util.Log.w(TAG, "Error safe destroying engine $engineId", e)
                }
            }
            
            routeToEngineIdMap.clear()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error in safe cleanup", e)
        }
    }
    
    /**
     * 设置键盘高度检测和通信
     * @param window Activity的Window
     * @param flutterEngine FlutterEngine实例
     */
    fun setupKeyboardHeightDetection(window: Window, flutterEngine: FlutterEngine) {
        android.util.Log.d(TAG, "Setting up keyboard height detection for engine: ${flutterEngine.hashCode()}")
        
        // Constructing a MethodChannel leaves the channel's handler unchanged; this one is used
        // only for outgoing calls.
        val methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.vallanix.flutter/native"
        )
        
        // Density is only logged, because heights are sent in raw pixels.
        val density = window.context.resources.displayMetrics.density
        android.util.Log.d(TAG, "Screen density: $density")
        
        // These values live in the listener's closure, so each set-up window tracks its own last
        // state.
        var lastImeVisible = false
        var lastImeHeightPx = 0f
        
        android.util.Log.d(TAG, "Setting up window insets listener")
        // Replaces any earlier insets listener on this decor view.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val imeHeightPx = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom.toFloat() // 直接使用像素值，不转换为dp
            
            // 在更新记录的状态之前计算变化
            val visibilityChanged = imeVisible != lastImeVisible
            // Differences of 1px or less count as no change: 840 to 841 is ignored, while 840 to
            // 842 fires.
            val heightChanged = Math.abs(imeHeightPx - lastImeHeightPx) > 1
            
            if (visibilityChanged || heightChanged) {
                android.util.Log.d(TAG, "Keyboard state changed: visible=$imeVisible (was $lastImeVisible), height=$imeHeightPx (was $lastImeHeightPx)")
                // The stored state updates before dispatch, so the next callback compares against
                // what was just reported.
                lastImeVisible = imeVisible
                lastImeHeightPx = imeHeightPx
                
                // 特殊处理键盘隐藏：如果键盘刚隐藏，立即发送更新
                if (!imeVisible && visibilityChanged) {
                    android.util.Log.d(TAG, "Keyboard hiding detected, sending immediate update to Flutter")
                    // A hide is sent at once and also cancels a pending debounced show, which
                    // could otherwise arrive later and report the keyboard as open.
                    sendKeyboardUpdateImmediately(methodChannel, imeVisible, imeHeightPx)
                } else {
                    // 使用防抖机制，避免过于频繁的更新
                    sendKeyboardUpdateWithDebounce(methodChannel, imeVisible, imeHeightPx, heightChanged)
                }
            } else {
                android.util.Log.d(TAG, "Keyboard state unchanged: visible=$imeVisible, height=$imeHeightPx")
            }
            
            // Passes the insets on to default handling so the decor view's children still receive
            // them.
            ViewCompat.onApplyWindowInsets(v, insets)
        }
    }
    
    /**
     * 带防抖机制的键盘更新发送
     */
    private fun sendKeyboardUpdateWithDebounce(methodChannel: MethodChannel, imeVisible: Boolean, imeHeightPx: Float, heightChanged: Boolean) {
        // 取消之前的待处理更新
        pendingKeyboardUpdate?.let { keyboardUpdateHandler.removeCallbacks(it) }
        
        // 创建新的更新任务
        pendingKeyboardUpdate = Runnable {
            // Each call cancels the previous runnable and posts a new one, so only the last values
            // of a burst reach Dart. Changes at 0ms and 30ms produce a single send at 80ms
            // carrying the 30ms values. The payload carries "forceUpdate" where the immediate path
            // carries "immediate".
            val keyboardInfo = hashMapOf<String, Any>(
                "visible" to imeVisible,
                "height" to imeHeightPx, // 直接使用像素值
                "timestamp" to System.currentTimeMillis(),
                "forceUpdate" to true
            )
            
            try {
                android.util.Log.d(TAG, "Sending debounced keyboard info to Flutter: visible=$imeVisible, height=$imeHeightPx")
                // No result callback is passed, so Dart's reply and any Dart-side error go
                // unobserved.
                methodChannel.invokeMethod("updateKeyboardInfo", keyboardInfo)
                android.util.Log.d(TAG, "Successfully sent debounced keyboard info to Flutter")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to send debounced keyboard info to Flutter: ${e.message}")
                e.printStackTrace()
            }
            // Clearing the slot after running stops a later cancel from targeting a runnable that
            // has already finished.
            pendingKeyboardUpdate = null
        }
        
        // 延迟执行更新
        keyboardUpdateHandler.postDelayed(pendingKeyboardUpdate!!, KEYBOARD_UPDATE_DEBOUNCE_DELAY)
        android.util.Log.d(TAG, "Scheduled debounced keyboard update with ${KEYBOARD_UPDATE_DEBOUNCE_DELAY}ms delay")
    }
    
    /**
     * 立即发送键盘更新（用于关键状态变化，如键盘隐藏）
     */
    private fun sendKeyboardUpdateImmediately(methodChannel: MethodChannel, imeVisible: Boolean, imeHeightPx: Float) {
        // 取消任何待处理的更新
        pendingKeyboardUpdate?.let { keyboardUpdateHandler.removeCallbacks(it) }
        // Clearing the slot here as well leaves no runnable for the debounce path to cancel.
        pendingKeyboardUpdate = null
        
        // The "immediate" key tells Dart this message skipped the debounce delay.
        val keyboardInfo = hashMapOf<String, Any>(
            "visible" to imeVisible,
            "height" to imeHeightPx, // 直接使用像素值
            "timestamp" to System.currentTimeMillis(),
            "immediate" to true // 标记为立即更新
        )
        
        try {
            android.util.Log.d(TAG, "Sending immediate keyboard info to Flutter: visible=$imeVisible, height=$imeHeightPx")
            methodChannel.invokeMethod("updateKeyboardInfo", keyboardInfo)
            android.util.Log.d(TAG, "Successfully sent immediate keyboard info to Flutter")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to send immediate keyboard info to Flutter: ${e.message}")
            e.printStackTrace()
        }
    }
    
    // 防抖延迟时间（毫秒）
    private const val KEYBOARD_UPDATE_DEBOUNCE_DELAY = 50L
}
