// Stand-in for Flutter's binary messenger, which the real engine supplies: it carries method calls
// between the app and the Dart side by channel name, as plain objects with no encoding.
package f.a.c.a;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    private final Map<String, j.c> appHandlers = new HashMap<>();
    private final Map<String, Consumer<i_2>> dartListeners = new HashMap<>();

    /** The Dart side calls the app: the channel's handler answers through result. */
    public void send(String channel, i_2 call, j.d_2 result) {
        appHandlers.get(channel).a(call, result);
    }

    /** The Dart side listens for the app's calls on a channel. */
    public void listen(String channel, Consumer<i_2> listener) {
        dartListeners.put(channel, listener);
    }

    void setHandler(String channel, j.c handler) {
        appHandlers.put(channel, handler);
    }

    /** A call to a channel that the Dart side doesn't listen on is dropped. */
    void receive(String channel, i_2 call) {
        Consumer<i_2> listener = dartListeners.get(channel);
        if (listener != null) {
            listener.accept(call);
        }
    }
}
