// Stand-in for Flutter's method channel, which the real engine brings and which can't be had here.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for the Dart side's calls on this channel. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Calls the Dart side's listener for this channel. */
    public void invokeMethod(String method, Object arguments) {
        messenger.receive(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to a call. */
    public interface Result {
        void success(Object result);
    }
}
