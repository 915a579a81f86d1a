// Stand-in for the registrant that the Flutter tool writes from the Dart side's plugins: this
// project has none, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
