/*
 * Shows a Flutter-rendered chat interface inside Compose and keeps a Flutter engine in step with
 * the host screen's lifecycle. The engine comes from FlutterEngineGroupManager and is remembered
 * per activity, and the FlutterView is remembered for as long as the composable stays in
 * composition. A lifecycle observer attaches the engine to the activity on resume (after a 50 ms
 * delay), detaches it on pause and reports paused on stop. A local isAttached flag, shared by the
 * observer, the delayed job and onDispose, stops a double attach or detach. The AndroidView binds
 * the view to the engine, and back presses are passed to Flutter's navigator.
 */
package com.telmelio.ai.ui.screens

import android.app.Activity
import android.content.Context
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
import io.flutter.embedding.android.FlutterView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ask AI screen powered by Flutter using engine group approach
 * This screen displays the Ask AI chat interface
 */
@Composable
fun AskAIScreen() {
    TrackScreenView("AskAI")

    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // The composition's context must itself be an Activity, because a wrapped context fails this
    // cast.
    val activity = context as Activity
    
    // Create the Flutter engine for ask_ai using the shared engine group
    val (_, engine) = remember(key1 = activity) {
        // Only the engine from the returned pair is kept, and a new engine is created only when
        // the activity instance changes.
        FlutterEngineGroupManager.createEngine(
            context = activity,
            route = "/ask_ai"
        )
    }
    
    // Create a distinct FlutterView that is kept across recompositions
    val flutterView = remember { 
        // No key is given, so recomposition reuses the same view instead of building a new one.
        FlutterView(activity)
    }
    
    // Attach the engine to the activity while the screen is resumed
    DisposableEffect(key1 = lifecycleOwner, engine, activity) {
        // The identity hash serves only to label log lines, so output from different engines can
        // be told apart.
        val engineInstanceId = System.identityHashCode(engine)
        // This is reset each time the effect restarts. It is written by the delayed attach job and
        // by the pause and dispose paths, which all run on the main thread.
        var isAttached = false
        var attachJob: kotlinx.coroutines.Job? = null
        // The Main dispatcher runs the attach job on the UI thread, the same thread as the
        // lifecycle callbacks, so isAttached is read and written in order.
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Hide keyboard when screen resumes
                    try {
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                        imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
                        android.util.Log.d("flutterwscreen", "AskAIScreen[$engineInstanceId] - Keyboard hidden on screen resume")
                    } catch (e: Exception) {
                        android.util.Log.e("flutterwscreen", "AskAIScreen[$engineInstanceId] - Error hiding keyboard on resume: ${e.message}")
                    }
                    
                    // Only attach if not already attached
                    if (!isAttached) {
                        // If an attach is still pending, it is cancelled before a new one is
                        // scheduled, so at most one attach job exists at a time.
                        android.util.Log.d("flutterwscreen", "AskAIScreen[$engineInstanceId] - Lifecycle.Event.ON_RESUME: Scheduling attach to activity.")
                        // Cancel any pending attach operations
                        attachJob?.cancel()
                        // Attach after a short delay
                        attachJob = coroutineScope.launch {
                            // If ON_PAUSE arrives within these 50 ms, it cancels the job. A quick
                            // resume followed by a pause therefore never attaches.
                            delay(50)
                            // Double-check that we're not attached yet
                            if (!isAttached) {
                                try {
                                    // Component exposing the activity to the engine
                                    val appComponent = object : io.flutter.embedding.android.ExclusiveAppComponent<Activity> {
                                        override fun getAppComponent(): Activity = activity
                                        override fun detachFromFlutterEngine() {}
                                    }
                                    // Passing the host lifecycle lets plugins registered on the
                                    // engine follow the activity's lifecycle as well as its
                                    // instance.
                                    engine.activityControlSurface.attachToActivity(appComponent, lifecycleOwner.lifecycle)
                                    
                                    // Keyboard height detection and resumed app state
                                    FlutterEngineGroupManager.setupKeyboardHeightDetection(activity.window, engine)
                                    // isAttached becomes true only after attachment, keyboard
                                    // setup and the resumed signal have all succeeded. If any of
                                    // them throws, the flag stays false and the next ON_RESUME
                                    // tries again.
                                    engine.lifecycleChannel.appIsResumed()
                                    isAttached = true
                                    android.util.Log.d("flutterwscreen", "AskAIScreen[$engineInstanceId] - Successfully attached to activity.")
                                } catch (e: Exception) {
                                    android.util.Log.e("flutterwscreen", "AskAIScreen[$engineInstanceId] - Error attaching to activity: ${e.message}")
                                }
                            }
                        }
                    }
                }
                // Any pending attach is cancelled first. Dart is then told the app is inactive
                // before the engine lets go of the activity.
                Lifecycle.Event.ON_PAUSE -> {
                    // Hide keyboard when screen is paused (including when app is backgrounded)
                    try {
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                        imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
                        android.util.Log.d("flutterwscreen", "AskAIScreen[$engineInstanceId] - Keyboard hidden on screen pause (app exit detected)")
                    } catch (e: Exception) {
                        android.util.Log.e("flutterwscreen", "AskAIScreen[$engineInstanceId] - Error hiding keyboard on pause: ${e.message}")
                    }
                    
                    // Cancel any pending attach operations
                    attachJob?.cancel()
                    
                    // Only detach if currently attached
                    if (isAttached) {
                        android.util.Log.d("flutterwscreen", "AskAIScreen[$engineInstanceId] - Lifecycle.Event.ON_PAUSE: Detaching from activity.")
                        try {
                            // The inactive signal comes before detachFromActivity, so the Dart
                            // side sees the state change while the engine is still bound to the
                            // activity.
                            engine.lifecycleChannel.appIsInactive()
                            engine.activityControlSurface.detachFromActivity()
                            isAttached = false
                        } catch (e: Exception) {
                            android.util.Log.e("flutterwscreen", "AskAIScreen[$engineInstanceId] - Error detaching from activity: ${e.message}")
                        }
                    }
                }
                // Detaching already happened on pause, so this branch only moves the Dart side
                // from inactive to paused.
                Lifecycle.Event.ON_STOP -> {
                    try {
                        engine.lifecycleChannel.appIsPaused()
                    } catch (e: Exception) {
                        android.util.Log.e("flutterwscreen", "AskAIScreen[$engineInstanceId] - Error on app paused: ${e.message}")
                    }
                }
                else -> {}
            }
        }
        
        // A newly added observer receives the catch-up events up to the current state. If the
        // screen is already resumed, ON_RESUME fires right away and the attach is scheduled.
        lifecycleOwner.lifecycle.addObserver(observer)
        
        // This runs when the screen leaves composition or a key changes. It detaches the engine
        // and stops the observer and the scope, but sends no lifecycle-channel signal.
        onDispose {
            android.util.Log.d("flutterwscreen", "AskAIScreen[$engineInstanceId] - DisposableEffect.onDispose: Cleaning up.")
            
            try {
                // Cancel any pending operations
                attachJob?.cancel()
                
                // Only detach if we're currently attached
                if (isAttached) {
                    engine.activityControlSurface.detachFromActivity()
                    isAttached = false
                }
                
                // Remove the lifecycle observer
                lifecycleOwner.lifecycle.removeObserver(observer)
                
                // Cancel the coroutine scope
                coroutineScope.cancel()
            } catch (e: Exception) {
                android.util.Log.e("flutterwscreen", "AskAIScreen[$engineInstanceId] - Error in onDispose: ${e.message}")
            }
        }
    }
    
    // Display the Flutter UI using AndroidView
    AndroidView(
        factory = { ctx ->
            val viewEngineInstanceId = System.identityHashCode(engine)
            android.util.Log.d("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - AndroidView.factory: Attaching view to engine.")
            
            try {
                // Ensure the view is not attached to a different parent
                // First, remove it from any existing parent
                if (flutterView.parent != null && flutterView.parent is ViewGroup) {
                    // Because the view is remembered, it can still sit in a container from an
                    // earlier AndroidView, and Android refuses to add a view that already has a
                    // parent.
                    android.util.Log.d("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - Removing view from previous parent")
                    (flutterView.parent as ViewGroup).removeView(flutterView)
                }
            } catch (e: Exception) {
                android.util.Log.w("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - Error removing view from parent: ${e.message}")
            }
            
            // Attach this specific view to the engine
            try {
                // If the attach fails, the error is logged and the view is still returned. The
                // update block then retries the attach on the next pass.
                flutterView.attachToFlutterEngine(engine)
            } catch (e: Exception) {
                android.util.Log.e("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - Error attaching view to engine: ${e.message}")
            }
            
            flutterView
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { view ->
            val viewEngineInstanceId = System.identityHashCode(engine)
            android.util.Log.d("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - AndroidView.onRelease: Detaching view from engine.")
            
            try {
                // Detach the view from the engine
                view.detachFromFlutterEngine()
            } catch (e: Exception) {
                // An error here is only logged, so releasing the AndroidView never fails even if
                // the view was never attached.
                android.util.Log.e("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - Error detaching view from engine: ${e.message}")
            }
        },
        update = { view ->
            val viewEngineInstanceId = System.identityHashCode(engine)
            android.util.Log.d("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - AndroidView.update: Verifying engine connection.")
            
            try {
                // Ensure the view is attached to the engine
                if (!view.isAttachedToFlutterEngine) {
                    // update runs after factory and again on recomposition. This is where a reused
                    // view gets reconnected after onRelease detached it.
                    android.util.Log.d("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - View not attached, re-attaching to engine.")
                    view.attachToFlutterEngine(engine)
                }
            } catch (e: Exception) {
                android.util.Log.e("flutterwscreen", "AskAIScreen[$viewEngineInstanceId] - Error in update: ${e.message}")
            }
        }
    )
    
    // When back button is pressed, send event to Flutter
    BackHandler(enabled = true) {
        // With the handler always enabled, the host activity never gets the back press while this
        // screen is composed, and Flutter's navigator decides what popping the route does.
        engine.navigationChannel.popRoute()
    }
}
