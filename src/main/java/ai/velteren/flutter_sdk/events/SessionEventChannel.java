/*
 * Event channel for measurement session notifications. Device evaluation, ROI validity, errors,
 * warnings, results, state changes and single vital sign updates each get a fixed event name from
 * SessionEvents and go through the shared envelope of VelterenEventChannel. Payloads must be types
 * StandardMessageCodec can encode, such as strings, booleans, numbers and maps of them.
 */
package ai.velteren.flutter_sdk.events;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;

public class SessionEventChannel extends VelterenEventChannel {
    private static final String EVENT_CHANNEL_NAME = "plugins.velteren.ai/session_events";

    protected SessionEventChannel(BinaryMessenger messenger, String eventChannelName) {
        super(messenger, eventChannelName);
    }

    public static SessionEventChannel newInstance(BinaryMessenger messenger) {
        return new SessionEventChannel(messenger, EVENT_CHANNEL_NAME);
    }

    public void emitDeviceEvaluationResult(HashMap<String, Object> result) {
        sendEvent(SessionEvents.SESSION_DEVICE_EVALUATION, result);
    }

    public void emitRoiValid(boolean result) {
        sendEvent(SessionEvents.SESSION_ROI_VALID, result);
    }

    /**
     * Errors and warnings carry integer-only maps, unlike the other map events.
     */
    public void emitSessionHealthMonitorError(HashMap<String, Integer> result) {
        sendEvent(SessionEvents.SESSION_ERROR, result);
    }

    public void emitSessionHealthMonitorWarning(HashMap<String, Integer> result) {
        sendEvent(SessionEvents.SESSION_WARNING, result);
    }

    public void emitSessionResults(HashMap<String, Object> result) {
        sendEvent(SessionEvents.SESSION_RESULTS, result);
    }

    /**
     * The state is sent as a string because the codec cannot encode an enum.
     */
    public void emitSessionStateChange(String state) {
        sendEvent(SessionEvents.SESSION_STATE_CHANGE, state);
    }

    public void emitSessionVitalSign(HashMap<String, Object> result) {
        sendEvent(SessionEvents.SESSION_VITAL_SIGN, result);
    }

    private static class SessionEvents {
        static final String SESSION_DEVICE_EVALUATION = "device_evaluation_result";
        static final String SESSION_ERROR = "session_error";
        static final String SESSION_RESULTS = "session_results";
        static final String SESSION_ROI_VALID = "session_roi_valid";
        /**
         * Unlike the other names here, this one has no session prefix.
         */
        static final String SESSION_STATE_CHANGE = "state_change";
        static final String SESSION_VITAL_SIGN = "session_vital_sign";
        static final String SESSION_WARNING = "session_warning";
    }
}
