// Stand-in for Flutter's engine, which can't be had here: it runs no Dart code and holds only the
// Dart executor, whose messenger carries the channels.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Stand-in for the engine's Dart executor, which holds the binary messenger. */
    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }
}
