/*
 * Base for plugin event channels: it registers itself as the stream handler, keeps the sink only
 * while Flutter is listening, and wraps each event in a map with event and payload keys. Events
 * sent with no listener are dropped, not queued.
 */
package ai.velteren.flutter_sdk.events;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

public class VelterenEventChannel implements EventChannel.StreamHandler {
    private EventChannel.EventSink mEventSink;

    protected VelterenEventChannel(BinaryMessenger messenger, String eventChannelName) {
        EventChannel eventChannel = new EventChannel(messenger, eventChannelName);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
    }

    protected void sendEvent(String name, Object payload) {
        // Posting to the main looper lets callers emit from any thread, since the sink is used on
        // the main thread. The sink is checked when the post runs, not when sendEvent is called.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mEventSink != null) {
                mEventSink.success(new HashMap<String, Object>() {
                    {
                        put("event", name);
                        put("payload", payload);
                    }
                });
            }
        });
    }
}
