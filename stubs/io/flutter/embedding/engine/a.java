// Stand-in for Flutter's engine (FlutterEngine, by its minified name), which can't be had here:
// it runs no Dart code and holds only the Dart executor, whose messenger carries the channels.
package io.flutter.embedding.engine;

import f.a.c.a.BinaryMessenger;

public class a {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor h() {
        return dartExecutor;
    }

    /** Stand-in for the engine's Dart executor: h() gives its binary messenger. */
    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger h() {
            return messenger;
        }
    }
}
