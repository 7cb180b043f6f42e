// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: shows the engine cached
// under the "cached_engine_id" extra in a FlutterView; the engine is destroyed with the activity
// unless "destroy_engine_with_activity" is false.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String engineId = getIntent().getStringExtra("cached_engine_id");
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + engineId + "'");
        }
        FlutterView view = new FlutterView(this);
        view.attachToFlutterEngine(flutterEngine);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null && getIntent().getBooleanExtra("destroy_engine_with_activity", true)) flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
