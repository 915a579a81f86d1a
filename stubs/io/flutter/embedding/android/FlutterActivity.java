// Stand-in for Flutter's activity, which the real engine brings and which can't be had here: it
// only creates the engine and hands it to configureFlutterEngine().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Configures the engine; subclasses attach their channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Lets the host, which plays the Dart side, reach the engine. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
