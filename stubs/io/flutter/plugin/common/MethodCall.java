// Stand-in for the Flutter embedding: a method call with its name and arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value of key in a map of arguments; null when absent or when the arguments are no map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Other non-null arguments give null here; Flutter's MethodCall throws ClassCastException
        // unless they are a JSONObject.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
