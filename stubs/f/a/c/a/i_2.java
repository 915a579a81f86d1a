// Stand-in for Flutter's method call (MethodCall, by its minified name), which the real engine
// brings and which can't be had here.
package f.a.c.a;

import java.util.Map;

public class i_2 {
    /** The method's name. */
    public final String a;
    /** The arguments. */
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /** One argument out of a map of them. */
    public Object a(String key) {
        return ((Map<?, ?>) b).get(key);
    }
}
