/*
 * A FlutterActivity that shows a page on an engine supplied by FlutterEngineGroupManager. onCreate
 * resolves that engine before super.onCreate and writes its ID into the intent's
 * "cached_engine_id", so FlutterActivity attaches to the cached engine instead of creating one.
 * The activity handles "closeFlutterPage" itself and passes other calls to
 * FlutterMethodChannelHandler, and it reports back presses to Dart before the default back
 * handling runs.
 */
package com.telmelio.ai.flutter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 通用的FlutterActivity，用于显示各种Flutter页面
 */
class PinFlutterActivity : FlutterActivity() {
    companion object {
        private const val TAG = "PinFlutterActivity"
        
        // 创建启动PinFlutterActivity的Intent
        fun createIntent(context: Context, engineId: String, route: String): Intent {
            return Intent(context, PinFlutterActivity::class.java).apply {
                putExtra("flutter_route", route)
                putExtra("flutter_engine_id", engineId)
                // With this false, FlutterActivity leaves the engine running after the activity
                // dies, so the cache can reuse it; teardown is left to FlutterEngineGroupManager.
                putExtra("destroy_engine_with_activity", false)
                
                // 添加缓存引擎相关属性
                putExtra("cached_engine_id", engineId)
                
                // 设置背景模式为不透明
                putExtra("background_mode", "opaque")
            }
        }
    }

    /**
     * 创建时获取或创建FlutterEngine，并写入Intent参数
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "PinFlutterActivity onCreate")
        
        // 获取引擎ID和路由信息
        val engineId = intent.getStringExtra("flutter_engine_id")
        val defaultRoute = intent.getStringExtra("flutter_route") ?: "/"
        // Tracks whether super.onCreate already ran, so the catch block calls it at most once
        // before finishing.
        var superCreated = false
        
        try {
            // 获取或创建FlutterEngine
            val (cachedEngineId, engine) = if (engineId != null) {
                FlutterEngineGroupManager.getOrCreateEngine(this, engineId, defaultRoute)
            } else {
                FlutterEngineGroupManager.createEngine(this, defaultRoute)
            }
            
            // 将引擎ID传递给Intent
            intent.putExtra("cached_engine_id", cachedEngineId)
            // Both extras are overwritten with the returned ID, which can differ from the
            // requested one when the cache missed.
            intent.putExtra("flutter_engine_id", cachedEngineId)
            
            Log.d(TAG, "Using engine with ID: $cachedEngineId for route: $defaultRoute")
            
            // Must come after the extras are written, because FlutterActivity reads
            // "cached_engine_id" while it is being created.
            super.onCreate(savedInstanceState)
            superCreated = true
            
            // 设置窗口标志，允许布局超出屏幕边界
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            
            // 更新FlutterMethodChannelHandler的context为当前的Activity
            FlutterMethodChannelHandler.updateContext(this, engine)
            // Setting a handler replaces any earlier handler on this channel name for this
            // engine's messenger. This one becomes the active handler for
            // "com.vallanix.flutter/native".
            registerMethodCallHandler(engine)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get or create Flutter engine", e)
            if (!superCreated) {
                // Dropping the extra keeps super.onCreate from looking up a cache ID that may not
                // exist.
                intent.removeExtra("cached_engine_id")
                super.onCreate(savedInstanceState)
            }
            finish()
        }
    }
    
    /**
     * Activity销毁时的清理工作
     */
    override fun onDestroy() {
        Log.d(TAG, "PinFlutterActivity onDestroy")
        super.onDestroy()
    }
    
    /**
     * 注册MethodChannel的方法调用处理器
     */
    private fun registerMethodCallHandler(flutterEngine: FlutterEngine) {
        intent.getStringExtra("flutter_engine_id")
        
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.vallanix.flutter/native")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "closeFlutterPage" -> {
                        // The activity finishes before replying true to Dart.
                        finish()
                        result.success(true)
                    }
                    else -> {
                        // 调用统一的方法处理器处理其他方法
                        FlutterMethodChannelHandler.handleMethodCall(call, result)
                    }
                }
            }
    }
    
    /**
     * 重写 onBackPressed 方法，通知 Flutter 端处理返回事件
     */
    override fun onBackPressed() {
        Log.d(TAG, "PinFlutterActivity onBackPressed")
        
        try {
            // 通过 MethodChannel 通知 Flutter 端处理返回事件
            flutterEngine?.let { engine ->
                val methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, "com.vallanix.flutter/native")
                // Dart is only notified and its reply is not awaited; the default back handling
                // below always runs.
                methodChannel.invokeMethod("onBackPressed", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error invoking onBackPressed method: ${e.message}")
        }
        
        // 调用父类方法处理默认的返回逻辑
        super.onBackPressed()
    }
}
