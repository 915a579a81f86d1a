// Stand-in for Flutter's method channel (MethodChannel, by its minified name), which the real
// engine brings and which can't be had here.
package f.a.c.a;

public class j {
    private final BinaryMessenger messenger;
    private final String name;

    public j(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for the Dart side's calls on this channel. */
    public void e(c handler) {
        messenger.setHandler(name, handler);
    }

    /** Calls the Dart side's listener for this channel. */
    public void c(String method, Object arguments) {
        messenger.receive(name, new i_2(method, arguments));
    }

    public interface c {
        void a(i_2 call, d_2 result);
    }

    /** The answer to a call: b() is success. */
    public interface d_2 {
        void b(Object result);
    }
}
