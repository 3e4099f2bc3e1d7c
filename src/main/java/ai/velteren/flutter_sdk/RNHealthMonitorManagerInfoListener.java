/*
 * Bridges health monitor manager callbacks to Flutter. Two info event types, offline measurement
 * counting and license-enabled vital signs, are each parsed into a map by VelterenUtils. The map
 * goes first to the optional in-process HealthManagerListener, then to the health manager event
 * channel. Errors are forwarded to the channel, while the ready and session state callbacks do
 * nothing here.
 */
package ai.velteren.flutter_sdk;

import ai.velteren.flutter_sdk.events.HealthManagerEventChannel;
import ai.velteren.hrv.HealthMonitorManager;
import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.api.HealthMonitorInfoCodes;
import ai.velteren.hrv.api.HealthMonitorLicenseInfoOfflineMeasurements;
import ai.velteren.hrv.api.HealthMonitorSession;

import java.util.HashMap;

public class RNHealthMonitorManagerInfoListener implements HealthMonitorManager.HealthMonitorManagerInfoListener {
    private final HealthManagerEventChannel mEventChannel;
    private final HealthManagerListener mListener;
    private final VelterenUtils mUtils;

    public RNHealthMonitorManagerInfoListener(VelterenUtils utils, HealthManagerEventChannel eventChannel, HealthManagerListener listener) {
        mUtils = utils;
        mEventChannel = eventChannel;
        mListener = listener;
    }

    @Override
    public void onHealthManagerError(int error, int reason) {
        // The error kind is dropped, so Flutter receives only the reason.
        mEventChannel.emitHealthManagerError(reason);
    }

    @Override
    public void onHealthManagerReady() {
    }

    @Override
    public void onHealthMonitorManagerInfo(int eventType, Object info) {
        // 51000: offline measurement counting, 51001: enabled vital signs
        if (eventType == HealthMonitorInfoCodes.HEALTH_MONITOR_INFO_MEASUREMENT_COUNTING) {
            // The cast relies on the info object matching the event type and throws
            // ClassCastException otherwise; any other event type falls through both branches and
            // is dropped.
            HashMap<String, Object> map = mUtils.parseLicenseMeasurementCounting((HealthMonitorLicenseInfoOfflineMeasurements) info);
            // With no listener, only the Flutter channel gets the map; otherwise both receive the
            // same map instance, and the listener runs before the event is posted.
            if (mListener != null) {
                mListener.onOfflineMeasurement(map);
            }
            mEventChannel.emitOfflineMeasurements(map);
        } else if (eventType == HealthMonitorInfoCodes.HEALTH_MONITOR_INFO_LICENSE_ENABLED_VITAL_SIGNS) {
            HashMap<String, Object> map = mUtils.parseLicenseEnabledVitalSigns((HealthMonitorEnabledVitalSigns) info);
            if (mListener != null) {
                mListener.onEnabledVitalSigns(map);
            }
            mEventChannel.emitEnabledVitalSigns(map);
        }
    }

    @Override
    public void onSessionStateChange(HealthMonitorSession session, HealthMonitorSession.SessionState state) {
    }

    /**
     * Lets Java-side code receive the same parsed maps that are sent to Flutter, called
     * synchronously from onHealthMonitorManagerInfo.
     */
    interface HealthManagerListener {
        void onOfflineMeasurement(HashMap<String, Object> result);

        void onEnabledVitalSigns(HashMap<String, Object> result);
    }
}
