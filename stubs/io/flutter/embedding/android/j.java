// Stand-in for Flutter's activity (FlutterActivity, by its minified name), which the real engine
// brings and which can't be had here: it only creates the engine and hands it to i().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a;

public class j extends Activity {
    private a flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new a();
        i(flutterEngine);
    }

    /** Configures the engine; subclasses attach their channels here. */
    public void i(a flutterEngine) {
    }

    /** Lets the host, which plays the Dart side, reach the engine. */
    public a getFlutterEngine() {
        return flutterEngine;
    }
}
