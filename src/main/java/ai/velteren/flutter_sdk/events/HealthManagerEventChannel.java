/*
 * Event channel for health manager notifications. Each emit method tags its payload with a fixed
 * event name from HealthManagerEvents, so receivers on the Flutter side tell events apart by that
 * name.
 */
package ai.velteren.flutter_sdk.events;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;

public class HealthManagerEventChannel extends VelterenEventChannel {
    private static final String EVENT_CHANNEL_NAME = "plugins.velteren.ai/health_manager_events";

    protected HealthManagerEventChannel(BinaryMessenger messenger, String eventChannelName) {
        super(messenger, eventChannelName);
    }

    public static HealthManagerEventChannel newInstance(BinaryMessenger messenger) {
        return new HealthManagerEventChannel(messenger, EVENT_CHANNEL_NAME);
    }

    /**
     * The payload is a single boxed integer rather than a map.
     */
    public void emitHealthManagerError(Integer error) {
        sendEvent(HealthManagerEvents.ERROR, error);
    }

    public void emitEnabledVitalSigns(HashMap<String, Object> result) {
        // Carries the enabled vital signs map (info event 51001).
        sendEvent(HealthManagerEvents.ENABLED_VITAL_SIGNS, result);
    }

    public void emitOfflineMeasurements(HashMap<String, Object> result) {
        sendEvent(HealthManagerEvents.OFFLINE_MEASUREMENTS, result);
    }

    /**
     * Changing a name here changes the event value Flutter receives.
     */
    private static class HealthManagerEvents {
        static final String ENABLED_VITAL_SIGNS = "enabled_vital_signs";
        static final String ERROR = "error";
        static final String OFFLINE_MEASUREMENTS = "offline_measurements";
    }
}
