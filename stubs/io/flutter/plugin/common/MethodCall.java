// Stand-in for Flutter's method call, which the real engine brings and which can't be had here.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One argument out of a map of them. */
    public Object argument(String key) {
        return ((Map<?, ?>) arguments).get(key);
    }
}
