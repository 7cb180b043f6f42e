/*
 * Picks what the AI screen shows from a prediction config flow: a full-size web page when
 * prediction mode is enabled, otherwise a Flutter engine started at the "/personal_ai" route. The
 * Flutter branch ties together three pieces that share one engine. A lifecycle observer attaches
 * the engine to the activity on resume and detaches it on pause. An AndroidView connects one
 * remembered FlutterView to the engine. A back handler sends back presses to Flutter's navigator.
 * The attach work is undone in onDispose and onRelease when the branch leaves composition.
 */
package com.telmelio.ai.ui.screens

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telmelio.ai.flutter.FlutterEngineGroupManager
import com.telmelio.ai.utils.FeatureConfigManager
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
 * Because the config is collected as state, a change to enabled recomposes this function and
 * switches branches, which disposes the other branch's effect, view and back handler.
 */
@Composable
fun AIAppScreen() {
    // Track screen view
    TrackScreenView(screenName = "AIApp")

    // Check if prediction mode is enabled
    val predictionConfig by FeatureConfigManager.predictionConfig.collectAsState()
    Log.d("AIAppScreen", "Rendering with predictionConfig: enabled=${predictionConfig.enabled}, url=${predictionConfig.url}")

    if (predictionConfig.enabled) {
        // Show WebView with prediction URL
        val url = FeatureConfigManager.getPredictionUrl()
        Log.d("AIAppScreen", ">>> Showing Prediction WebView with URL: $url")
        PredictionWebViewContent(url = url)
    } else {
        // Show Flutter AI App
        Log.d("AIAppScreen", ">>> Showing Flutter AI App content")
        FlutterAIAppContent()
    }
}

/**
 * Hosts the Prediction WebView within AIAppScreen.
 */
@Composable
private fun PredictionWebViewContent(url: String) {
    // This branch installs no BackHandler, and the back callback passed here does nothing.
    PolymarketWebViewScreen(
        modifier = Modifier.fillMaxSize(),
        initialUrl = url,
        onBackClick = { /* No-op */ }
    )
}

/**
 * The Flutter AI App content.
 */
@Composable
private fun FlutterAIAppContent() {
    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = LocalContext.current as Activity

    // Keyed on the activity, so recompositions reuse the same engine and a new one is created only
    // for a different activity instance. Only the second element of the returned pair is used.
    val (_, engine) = remember(activity) {
        FlutterEngineGroupManager.createEngine(
            context = activity,
            route = "/personal_ai"
        )
    }

    // Remembered without keys, so one FlutterView instance is reused while this call stays in
    // composition. That is why the factory below first pulls it out of any old parent.
    val flutterView = remember { FlutterView(activity) }

    // The effect restarts when the lifecycle owner, engine or activity changes. The previous run's
    // onDispose detaches and removes its observer before the new run starts.
    DisposableEffect(lifecycleOwner, engine, activity) {
        // Used only to tag log lines so that messages from different engines can be told apart.
        val engineId = System.identityHashCode(engine)
        // Shared by the observer, the delayed job and onDispose. Lifecycle callbacks and
        // Dispatchers.Main both run on the main thread, so these reads and writes do not race.
        var isAttachedToActivity = false
        var attachJob: Job? = null
        // Owned by this effect run and cancelled in onDispose, so a pending attach cannot fire
        // after the composable is gone.
        val coroutineScope = CoroutineScope(Dispatchers.Main)

        // addObserver replays events up to the current state, so adding this while already resumed
        // delivers ON_RESUME at once and triggers the first attach.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    if (!isAttachedToActivity) {
                        Log.d("flutterwscreen", "AIAppScreen[$engineId] - Lifecycle.Event.ON_RESUME: Scheduling attach to activity.")
                        // Cancelling the earlier job means that repeated resume events lead to at
                        // most one attach.
                        attachJob?.cancel()
                        attachJob = coroutineScope.launch {
                            // For example, a resume at 0 ms followed by a pause at 20 ms cancels
                            // this job before it attaches anything.
                            delay(50) // Debounce attach action
                            if (!isAttachedToActivity) { // Re-check after the delay
                                try {
                                    // Its detach callback is empty, so a request from Flutter to
                                    // give up the engine does nothing here. Detaching is done only
                                    // by ON_PAUSE and onDispose.
                                    val appComponent = object : ExclusiveAppComponent<Activity> {
                                        override fun getAppComponent(): Activity = activity
                                        override fun detachFromFlutterEngine() {}
                                    }

                                    engine.activityControlSurface.attachToActivity(appComponent, lifecycleOwner.lifecycle)

                                    // Set up keyboard height detection for this engine
                                    val activityWindow = activity.window
                                    FlutterEngineGroupManager.setupKeyboardHeightDetection(activityWindow, engine)

                                    // Notify engine that app is resumed
                                    engine.lifecycleChannel.appIsResumed()
                                    // Set only after all three calls succeed. If one throws, the
                                    // flag stays false and the next ON_RESUME tries again.
                                    isAttachedToActivity = true
                                    Log.d("flutterwscreen", "AIAppScreen[$engineId] - Successfully attached to activity.")
                                } catch (e: Exception) {
                                    Log.e("flutterwscreen", "AIAppScreen[$engineId] - Error attaching to activity: ${e.message}")
                                }
                            }
                        }
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // Stops an attach that is still waiting out its delay from landing after the
                    // pause.
                    attachJob?.cancel() // Cancel pending attach on pause
                    if (isAttachedToActivity) {
                        Log.d("flutterwscreen", "AIAppScreen[$engineId] - Lifecycle.Event.ON_PAUSE: Detaching from activity.")
                        try {
                            // Flutter hears that the app is inactive before the activity is
                            // detached. If the detach throws, the flag stays true, so onDispose
                            // tries the detach again.
                            engine.lifecycleChannel.appIsInactive()
                            engine.activityControlSurface.detachFromActivity()
                            isAttachedToActivity = false
                        } catch (e: Exception) {
                            Log.e("flutterwscreen", "AIAppScreen[$engineId] - Error detaching from activity: ${e.message}")
                        }
                    }
                }
                // Runs whether or not the engine is attached, and it does not change the attach
                // flag.
                Lifecycle.Event.ON_STOP -> {
                    try {
                        engine.lifecycleChannel.appIsPaused()
                    } catch (e: Exception) {
                        Log.e("flutterwscreen", "AIAppScreen[$engineId] - Error on app paused: ${e.message}")
                    }
                }
                else -> {}
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            Log.d("flutterwscreen", "AIAppScreen[$engineId] - DisposableEffect.onDispose: Cleaning up.")
            try {
                attachJob?.cancel()
                // Cleanup detaches the activity but sends no lifecycle-channel message to the
                // engine.
                if (isAttachedToActivity) {
                    engine.activityControlSurface.detachFromActivity()
                    isAttachedToActivity = false
                }
                lifecycleOwner.lifecycle.removeObserver(observer)
                // Cancelling the scope last also stops any job started between the first cancel
                // and this line.
                coroutineScope.cancel() // Cancel the entire coroutine scope
            } catch (e: Exception) {
                Log.e("flutterwscreen", "AIAppScreen[$engineId] - Error in onDispose: ${e.message}")
            }
        }
    }

    // Render the Flutter view with explicit connection management
    AndroidView(
        factory = {
            val engineId = System.identityHashCode(engine)
            Log.d("flutterwscreen", "AIAppScreen[$engineId] - AndroidView.factory: Attaching view to engine.")
            try {
                // Remove view from previous parent if it exists
                flutterView.parent?.let { parent ->
                    if (parent is ViewGroup) {
                        Log.d("flutterwscreen", "AIAppScreen[$engineId] - Removing view from previous parent")
                        // Android throws if a view that still has a parent is added to another
                        // one, so the reused view is detached here first.
                        parent.removeView(flutterView)
                    }
                }
            } catch (e: Exception) {
                Log.w("flutterwscreen", "AIAppScreen[$engineId] - Error removing view from parent: ${e.message}")
            }
            try {
                // A failure here is only logged. The update block below checks
                // isAttachedToFlutterEngine on every update and attaches again if needed.
                flutterView.attachToFlutterEngine(engine)
            } catch (e: Exception) {
                Log.e("flutterwscreen", "AIAppScreen[$engineId] - Error attaching view to engine: ${e.message}")
            }
            flutterView
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            val engineId = System.identityHashCode(engine)
            Log.d("flutterwscreen", "AIAppScreen[$engineId] - AndroidView.update: Verifying engine connection.")
            try {
                // This check makes attaching repeatable, so an update never attaches a view that
                // is already connected to an engine.
                if (!view.isAttachedToFlutterEngine) {
                    Log.d("flutterwscreen", "AIAppScreen[$engineId] - View not attached, re-attaching to engine.")
                    view.attachToFlutterEngine(engine)
                }
            } catch (e: Exception) {
                Log.e("flutterwscreen", "AIAppScreen[$engineId] - Error in update: ${e.message}")
            }
        },
        onRelease = {
            val engineId = System.identityHashCode(engine)
            Log.d("flutterwscreen", "AIAppScreen[$engineId] - AndroidView.onRelease: Detaching view from engine.")
            try {
                // Releases only the view's link to the engine. The engine's link to the activity
                // is handled by the effect's onDispose.
                it.detachFromFlutterEngine()
            } catch (e: Exception) {
                Log.e("flutterwscreen", "AIAppScreen[$engineId] - Error detaching view from engine: ${e.message}")
            }
        }
    )

    // Handle intercepting the back press
    BackHandler(true) {
        // The handler is always enabled, so while this branch is composed every back press pops a
        // Flutter route instead of reaching the system default.
        engine.navigationChannel.popRoute()
    }
}
