/*
 * Hosts a Flutter route ("/input") inside a Compose screen by pairing an engine from
 * FlutterEngineGroupManager with a remembered FlutterView. A lifecycle observer attaches the
 * engine to the Activity shortly after each resume and detaches it on pause. The AndroidView
 * callbacks connect the view to the engine separately from that Activity attachment. The flags,
 * the pending job and the coroutine scope are shared by the observer and onDispose, and all of
 * them run on the main thread. Back presses are routed to Flutter's navigator.
 */
package com.telmelio.ai.ui.screens

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telmelio.ai.flutter.FlutterEngineGroupManager
import com.telmelio.ai.utils.TrackScreenView
import io.flutter.embedding.android.ExclusiveAppComponent
import io.flutter.embedding.android.FlutterView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Must be composed inside an Activity, because the local context is cast directly to Activity and
 * a non-Activity context throws ClassCastException.
 */
@Composable
fun InputScreen() {
    TrackScreenView("Input")
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val activity = context as Activity
    
    // 创建 Flutter 引擎
    val (_, flutterEngine) = remember(activity) {
        // Because the call is keyed on activity, the engine is created once per Activity instance
        // and reused across recompositions. The first element of the returned pair is discarded.
        FlutterEngineGroupManager.createEngine(activity, "/input")
    }
    
    // 创建 FlutterView
    val flutterView = remember { FlutterView(activity) }
    
    // 使用 DisposableEffect 管理生命周期和资源清理
    DisposableEffect(lifecycleOwner, flutterEngine, activity) {
        // The identity hash is used only to tell engines apart in log lines.
        val enginId = System.identityHashCode(flutterEngine)
        val TAG ="flutterwscreen"
        // Guards against a double attach or a detach without an attach. It is set only after every
        // attach step succeeds, so a failed attach is retried on the next ON_RESUME.
        var isAttached = false // 引擎是否已附加到 Activity 的标志 (用于 onResume/onPause)
        var attachJob: Job? = null
        // Uses the Main dispatcher so the delayed attach touches the engine and the window on the
        // UI thread. onDispose cancels the scope together with any pending job.
        val scope = CoroutineScope(Dispatchers.Main) // 用于启动协程
        
        // 创建生命周期观察者
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    if (!isAttached) {
                        Log.d(TAG, "InputScreen[$enginId] - Lifecycle.Event.ON_RESUME: Scheduling attach to activity.")
                        // Cancelling a still-pending attach keeps two quick resumes from queuing
                        // two attach coroutines.
                        attachJob?.cancel()
                        attachJob = scope.launch {
                            delay(50) // 添加延迟
                            // The flag is checked again after the delay because the state may have
                            // changed while the coroutine was suspended.
                            if (!isAttached) {
                                try {
                                    // 附加到Activity
                                    val exclusiveAppComponent =
                                        object : ExclusiveAppComponent<Activity> {
                                            override fun getAppComponent(): Activity = activity
                                            override fun detachFromFlutterEngine() {}
                                        }
                                    // The order is attach to the Activity, then set up keyboard
                                    // detection, then report resumed. If any step throws, the
                                    // steps after it are skipped and isAttached stays false.
                                    flutterEngine.activityControlSurface.attachToActivity(
                                        exclusiveAppComponent, lifecycleOwner.lifecycle
                                    )

                                    // 设置键盘高度检测
                                    FlutterEngineGroupManager.setupKeyboardHeightDetection(
                                        activity.window,
                                        flutterEngine
                                    )
                                    flutterEngine.lifecycleChannel.appIsResumed()

                                    isAttached = true

                                    Log.d(TAG, "InputScreen[$enginId] - Successfully attached to activity.")
                                } catch (e: Exception) {
                                    Log.e(TAG, "InputScreen[$enginId] - Error attaching to activity: ${e.message}")
                                }
                            }
                        }
                    }
                }

                Lifecycle.Event.ON_PAUSE -> {
                    // A pause that arrives within the 50 ms delay cancels the attach before it
                    // runs, so nothing is attached and nothing needs detaching.
                    attachJob?.cancel()
                    if (isAttached) {
                        Log.d(TAG, "InputScreen[$enginId] - Lifecycle.Event.ON_PAUSE: Detaching from activity.")
                        try {
                            // 先通知应用已停用
                            flutterEngine.lifecycleChannel.appIsInactive()
                            // 然后再与 Activity 分离
                            flutterEngine.activityControlSurface.detachFromActivity()
                            // If either call above throws, the flag stays true, so onDispose will
                            // call detachFromActivity again.
                            isAttached = false
                        } catch (e: Exception) {
                            Log.e(TAG, "InputScreen[$enginId] - Error detaching from activity: ${e.message}")
                        }
                    }
                }

                Lifecycle.Event.ON_STOP -> {
                    try {
                        // Runs on every stop, whether or not the engine is currently attached.
                        flutterEngine.lifecycleChannel.appIsPaused()
                    } catch (e: Exception) {
                        Log.e(TAG, "InputScreen[$enginId] - Error on app paused: ${e.message}")
                    }
                }

                else -> {
                }
            }
        }
        // 添加观察者
        lifecycleOwner.lifecycle.addObserver(observer)

        // Runs when the screen leaves composition or when lifecycleOwner, engine or activity
        // change. It detaches without sending a lifecycle-channel message and removes the observer
        // so no later events reach this engine.
        onDispose {
            Log.d(TAG, "InputScreen[$enginId] - DisposableEffect.onDispose: Cleaning up.")
            try {
                attachJob?.cancel()
                if (isAttached) {
                    flutterEngine.activityControlSurface.detachFromActivity()
                    isAttached = false
                }
                lifecycleOwner.lifecycle.removeObserver(observer)
                scope.cancel()
            } catch (e: Exception) {
                Log.e(TAG, "InputScreen[$enginId] - Error in onDispose: ${e.message}")
            }
        }
    }
    
    // 显示 Flutter 视图
    AndroidView(
        factory = {
            val enginId = System.identityHashCode(flutterEngine)
            val TAG = "flutterwscreen"
            Log.d(TAG, "InputScreen[$enginId] - AndroidView.factory: Attaching view to engine.")
            
            // 确保视图没有父容器
            try {
                // The same remembered FlutterView can still sit in an earlier container. Adding a
                // view that already has a parent throws IllegalStateException, so it is removed
                // first.
                val parent = flutterView.parent
                if (parent != null && parent is ViewGroup) {
                    Log.d(TAG, "InputScreen[$enginId] - Removing view from previous parent")
                    parent.removeView(flutterView)
                }
            } catch (e: Exception) {
                Log.w(TAG, "InputScreen[$enginId] - Error removing view from parent: ${e.message}")
            }
            
            // 连接引擎
            try {
                // Connects rendering and input to the engine. This is independent of the Activity
                // attachment done in the observer.
                flutterView.attachToFlutterEngine(flutterEngine)
            } catch (e: Exception) {
                Log.e(TAG, "InputScreen[$enginId] - Error attaching view to engine: ${e.message}")
            }
            
            flutterView
        }, 
        modifier = Modifier.fillMaxSize(), 
        update = {
            val enginId = System.identityHashCode(flutterEngine)
            val TAG = "flutterwscreen"
            Log.d(TAG, "InputScreen[$enginId] - AndroidView.update: Verifying engine connection.")
            try {
                // 确保视图已连接引擎
                if (!it.isAttachedToFlutterEngine) {
                    // update runs again on recomposition, so a view whose engine link was dropped
                    // gets reconnected here.
                    Log.d(TAG, "InputScreen[$enginId] - View not attached, re-attaching to engine.")
                    it.attachToFlutterEngine(flutterEngine)
                }
            } catch (e: Exception) {
                Log.e(TAG, "InputScreen[$enginId] - Error in update: ${e.message}")
            }
        }, 
        onRelease = {
            val enginId = System.identityHashCode(flutterEngine)
            val TAG = "flutterwscreen"
            Log.d(TAG, "InputScreen[$enginId] - AndroidView.onRelease: Detaching view from engine.")
            try {
                // Only the view's connection is released here. The engine and its Activity
                // attachment are handled by the DisposableEffect.
                it.detachFromFlutterEngine()
            } catch (e: Exception) {
                Log.e(TAG, "InputScreen[$enginId] - Error detaching view from engine: ${e.message}")
            }
        }
    )

    BackHandler(true, {
        // The handler is always enabled, so every back press is consumed here and forwarded as a
        // route pop to Flutter. The Activity's default back action never runs while this screen is
        // composed.
        flutterEngine.navigationChannel.popRoute()
    })
}
