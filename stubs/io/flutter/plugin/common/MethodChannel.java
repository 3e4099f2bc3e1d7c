// Stand-in for the Flutter embedding: a named channel of method calls over a BinaryMessenger.
// A reply travels as an envelope: [result] for success, [code, message, details] for an error,
// null for a method that is not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> {
                    // As the engine does: an exception thrown by the handler becomes an error reply.
                    try {
                        handler.onMethodCall((MethodCall) message, resultOf(reply));
                    } catch (RuntimeException e) {
                        resultOf(reply).error("error", e.getMessage(), null);
                    }
                });
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // An exception thrown by the callback reaches the sender here; Flutter's channel catches
        // it and logs it.
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : envelope -> deliver(envelope, callback));
    }

    /** Hands a reply envelope to a Result. */
    public static void deliver(Object envelope, Result result) {
        List<?> list = (List<?>) envelope;
        if (list == null) {
            result.notImplemented();
        } else if (list.size() == 1) {
            result.success(list.get(0));
        } else {
            result.error((String) list.get(0), (String) list.get(1), list.get(2));
        }
    }

    /** A Result that answers a received call once, as an envelope. */
    public static Result resultOf(BinaryMessenger.BinaryReply reply) {
        // Answering twice sends two replies here; Flutter's reply throws IllegalStateException on
        // the second.
        return new Result() {
            @Override
            public void success(Object result) {
                reply.reply(Collections.singletonList(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.reply(null);
            }
        };
    }
}
