// Stand-in for the Flutter embedding: a named stream of events. The Dart side starts it with a
// "listen" call and ends it with "cancel"; each event travels as an envelope (see MethodChannel),
// and the end of the stream as null.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            MethodChannel.Result result = MethodChannel.resultOf(reply);
            // A second listen does not cancel the stream already open; Flutter's channel calls
            // onCancel before starting the new one.
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    private final MethodChannel.Result events = MethodChannel.resultOf(
                            envelope -> messenger.send(name, envelope, null));

                    @Override
                    public void success(Object event) {
                        // Events still go out after the stream ended or was cancelled; Flutter's
                        // sink drops them.
                        events.success(event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        events.error(errorCode, errorMessage, errorDetails);
                    }

                    @Override
                    public void endOfStream() {
                        events.notImplemented();
                    }
                });
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }
}
