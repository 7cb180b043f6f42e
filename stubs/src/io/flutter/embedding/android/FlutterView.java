// Stand-in for Flutter's io.flutter.embedding.android.FlutterView: Dart screens are not rendered;
// a plain view that shows the route of the engine it is attached to.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends TextView {
    private FlutterEngine engine;

    public FlutterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        engine = flutterEngine;
        setText(flutterEngine.getInitialRoute());
    }

    public void detachFromFlutterEngine() {
        engine = null;
        setText("");
    }

    public boolean isAttachedToFlutterEngine() {
        return engine != null;
    }
}
