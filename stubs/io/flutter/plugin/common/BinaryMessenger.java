// Stand-in for the Flutter embedding (the Dart engine can't run here): an in-process messenger.
// Messages are plain Java objects (a MethodCall, or a reply envelope), not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives a message sent on a channel; answers through reply (null: nothing to answer). */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message to the other side's handler of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets this side's handler of the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
