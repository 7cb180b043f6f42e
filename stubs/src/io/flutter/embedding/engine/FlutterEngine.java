// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: no Dart VM; an engine keeps
// its initial route, its channels (DartExecutor), the activity it is attached to and its
// lifecycle state. Back presses reach the Dart side as popRoute on "flutter/navigation".
package io.flutter.embedding.engine;

import android.app.Activity;
import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngine {
    private final String initialRoute;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final ActivityControlSurface activityControlSurface = new ActivityControlSurface();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();
    private final NavigationChannel navigationChannel = new NavigationChannel();

    FlutterEngine(String initialRoute) {
        this.initialRoute = initialRoute;
    }

    public String getInitialRoute() {
        return initialRoute;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return activityControlSurface;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public void destroy() {
        activityControlSurface.detachFromActivity();
        dartExecutor.onDetachedFromJNI();
    }

    /** The one activity the engine is attached to; a new attach detaches the previous one. */
    public static class ActivityControlSurface {
        public ExclusiveAppComponent<Activity> attached;

        public void attachToActivity(ExclusiveAppComponent<Activity> component, Lifecycle lifecycle) {
            if (attached != null && attached != component) attached.detachFromFlutterEngine();
            attached = component;
        }

        public void detachFromActivity() {
            attached = null;
        }
    }

    public static class LifecycleChannel {
        public String state = "AppLifecycleState.detached";

        public void appIsResumed() {
            state = "AppLifecycleState.resumed";
        }

        public void appIsInactive() {
            state = "AppLifecycleState.inactive";
        }

        public void appIsPaused() {
            state = "AppLifecycleState.paused";
        }
    }

    public class NavigationChannel {
        public void popRoute() {
            new MethodChannel(dartExecutor.getBinaryMessenger(), "flutter/navigation").invokeMethod("popRoute", null);
        }
    }
}
