// Stand-in for Flutter's binary messenger, which the real engine supplies: it carries method calls
// between the app and the Dart side by channel name, as plain objects with no encoding.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartListeners = new HashMap<>();

    /** The Dart side calls the app: the channel's handler answers through result. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        appHandlers.get(channel).onMethodCall(call, result);
    }

    /** The Dart side listens for the app's calls on a channel. */
    public void listen(String channel, Consumer<MethodCall> listener) {
        dartListeners.put(channel, listener);
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        appHandlers.put(channel, handler);
    }

    /** A call to a channel that the Dart side doesn't listen on is dropped. */
    void receive(String channel, MethodCall call) {
        Consumer<MethodCall> listener = dartListeners.get(channel);
        if (listener != null) {
            listener.accept(call);
        }
    }
}
