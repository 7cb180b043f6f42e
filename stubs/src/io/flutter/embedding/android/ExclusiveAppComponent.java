// Stand-in for Flutter's io.flutter.embedding.android.ExclusiveAppComponent.
package io.flutter.embedding.android;

public interface ExclusiveAppComponent<T> {
    void detachFromFlutterEngine();

    T getAppComponent();
}
