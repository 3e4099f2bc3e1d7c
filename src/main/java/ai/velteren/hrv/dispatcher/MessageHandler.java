/*
 * Moves processor and session callbacks from whatever thread calls them onto listener calls on one
 * looper thread. Each on... callback filters its input, wraps the value in a Message with an
 * integer code, and queues it. handleMessage later unpacks the message by code. Vital signs go raw
 * to the session listener and, after conversion to integers, as typed objects to
 * VitalSignsListener. Alerts go as a bare code to the session listener and as full objects to
 * AlertsListener. Images and final results reach only their direct listeners here. Subclasses
 * supply the weakly held session listener and add their own image callback after this dispatch.
 */
package ai.velteren.hrv.dispatcher;

import ai.velteren.hrv.Utils;
import ai.velteren.hrv.api.BloodPressureValue;
import ai.velteren.hrv.api.HealthMonitorReport;
import ai.velteren.hrv.api.HealthMonitorSessionListener;
import ai.velteren.hrv.api.v4.alerts.AlertData;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;
import ai.velteren.hrv.api.v4.vitals.VitalSignBreathingRate;
import ai.velteren.hrv.api.v4.vitals.VitalSignHeartRate;
import ai.velteren.hrv.api.v4.vitals.VitalSignOxygenSaturation;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;
import ai.velteren.hrv.dispatcher.processor.VitalSignsProcessorMessageDispatcher;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class MessageHandler extends Handler implements VitalSignsProcessorMessageDispatcher, SessionMessageDispatcher {

    /**
     * All three listeners are optional; each is checked for null before use in handleMessage.
     */
    private final VitalSignsListener vitalSignsListener;
    private final ImageListener imageListener;
    private final AlertsListener alertsListener;
    /**
     * When false, shouldDropAlert discards alerts coded 40000 or more before they are queued.
     */
    private final boolean showAllAlerts;

    MessageHandler(Looper mainLooper,
                   VitalSignsListener vitalSignsListener,
                   ImageListener imageListener,
                   AlertsListener alertsListener,
                   boolean showAllAlerts) {

        super(mainLooper);

        this.vitalSignsListener = vitalSignsListener;
        this.imageListener = imageListener;
        this.alertsListener = alertsListener;
        this.showAllAlerts = showAllAlerts;
    }

    /**
     * Called once per message on the looper thread; returning null skips every session-listener
     * call for that message.
     */
    abstract HealthMonitorSessionListener getSessionListener();

    /**
     * Leaves msg.obj null; used only for events with no payload.
     */
    private void postEvent(int event) {
        Message message = Message.obtain();
        message.what = event;
        sendMessage(message);
    }

    /**
     * sendMessage appends to the queue, so events posted from one thread are handled in the order
     * they were posted.
     */
    private void postEvent(int event, Object payload) {
        Message message = Message.obtain();
        message.what = event;
        message.obj = payload;
        sendMessage(message);
    }

    // Alerts with codes from 40000 up are dropped unless all alerts are shown.
    private boolean shouldDropAlert(AlertData alert) {
        // With showAllAlerts false, code 40000 is dropped and 39999 is kept; with showAllAlerts
        // true every code is kept.
        return alert.getCode() >= 40000 && !showAllAlerts;
    }

    @Override
    public void close() {
        // Passing null removes every pending callback and message, so events queued before close
        // are never delivered. The thread the factory started for this handler then ends.
        removeCallbacksAndMessages(null);
        // Once the looper has quit, later sendMessage calls return false and their events are
        // lost.
        getLooper().quitSafely();
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);

        // Resolved once per message, so every branch below sees the same listener, or the same
        // null.
        HealthMonitorSessionListener sessionListener = getSessionListener();
        switch (msg.what) {
            case 1: { // heart rate
                if (sessionListener != null) {
                    // The session listener receives the raw Double payload under the same code,
                    // before any conversion.
                    sessionListener.onHealthMonitorMessage(1, msg.obj);
                }
                // Without a VitalSignsListener there is nothing to convert, so the branch ends
                // here.
                if (vitalSignsListener == null) {
                    break;
                }
                // The cast expects the Double that onHeartRate queues under code 1.
                int value = Utils.doubleToInteger((Double) msg.obj);
                VitalSignHeartRate vs = new VitalSignHeartRate(value);
                vitalSignsListener.onVitalSign(vs);
                break;
            }
            case 2: { // oxygen saturation
                if (sessionListener != null) {
                    sessionListener.onHealthMonitorMessage(2, msg.obj);
                }
                if (vitalSignsListener == null) {
                    break;
                }
                int value = Utils.doubleToInteger((Double) msg.obj);
                VitalSignOxygenSaturation vs = new VitalSignOxygenSaturation(value);
                vitalSignsListener.onVitalSign(vs);
                break;
            }
            case 3: { // breathing rate
                if (sessionListener != null) {
                    sessionListener.onHealthMonitorMessage(3, msg.obj);
                }
                if (vitalSignsListener == null) {
                    break;
                }
                int value = Utils.doubleToInteger((Double) msg.obj);
                VitalSignBreathingRate vs = new VitalSignBreathingRate(value);
                vitalSignsListener.onVitalSign(vs);
                break;


            }
            // Both warning sources share one branch. The session listener sees only the numeric
            // code, while AlertsListener gets the full WarningData.
            case 302: // processor warning
            case 1002: { // session warning
                WarningData warning = (WarningData) msg.obj;
                if (sessionListener != null) {
                    sessionListener.onHealthMonitorError(warning.getCode());
                }

                if (alertsListener != null) {
                    alertsListener.onWarning(warning);
                }
                break;
            }
            // Errors also reach the session listener through onHealthMonitorError, the same call
            // used for warnings, so only the code tells them apart.
            case 301: // processor error
            case 1001: { // session error
                ErrorData error = (ErrorData) msg.obj;
                if (sessionListener != null) {
                    sessionListener.onHealthMonitorError(error.getCode());
                }

                if (alertsListener != null) {
                    alertsListener.onError(error);
                }
                break;
            }
            // Queued internally as 7 but handed to the session listener as 100. This is separate
            // from the internal code 100 that onFaceDetected posts.
            case 7: { // report, passed on as message 100
                HealthMonitorReport report = (HealthMonitorReport) msg.obj;
                if (sessionListener != null) {
                    sessionListener.onHealthMonitorMessage(100, report);
                }
                break;
            }
            // Only the generic ImageListener is called here; subclasses add their session-listener
            // image callback after super returns.
            case 400: { // image available
                ImageData imageData = (ImageData) msg.obj;
                if (imageListener != null) {
                    imageListener.onImage(imageData);
                }
                break;
            }
            // Final results go only to VitalSignsListener; the session listener is not told.
            case 600: { // final results
                VitalSignsResults results = (VitalSignsResults) msg.obj;
                if (vitalSignsListener != null) {
                    vitalSignsListener.onFinalResults(results);
                }
                break;
            }
            // Codes 100 to 103 from the face and finger detection callbacks land here and produce
            // no listener call in this class.
            default:
                break;
        }
    }

    /**
     * Accepted but nothing is queued, so blood pressure never reaches a listener.
     */
    @Override
    public void onBloodPressure(BloodPressureValue value) {
    }

    @Override
    public void onBreathingRate(Double value) {
        postEvent(3, value);
    }

    @Override
    public void onFaceDetected(RectF roi) {
        postEvent(100, roi);
    }

    @Override
    public void onFaceUndetected() {
        postEvent(101);
    }

    @Override
    public void onFinalResults(VitalSignsResults results) {
        postEvent(600, results);
    }

    @Override
    public void onFingerDetected() {
        postEvent(102);
    }

    @Override
    public void onFingerUndetected() {
        postEvent(103);
    }

    @Override
    public void onHeartRate(Double value) {
        postEvent(1, value);
    }

    @Override
    public void onImageAvailable(@Nullable ImageData imageData) {
        // Dropping null frames before queuing is what lets subclasses dereference imageData in
        // handleMessage without a check.
        if (imageData == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = 400;
        message.obj = imageData;
        sendMessage(message);
    }

    /**
     * Nothing is queued for the start of measuring.
     */
    @Override
    public void onMeasuringStart(String path) {

    }

    @Override
    public void onOxygenSaturation(Double value) {
        postEvent(2, value);
    }

    @Override
    public void onProcessorError(ErrorData error) {
        // The null check must come first, because shouldDropAlert calls getCode on the alert.
        if (error == null) {
            return;
        }
        if (shouldDropAlert(error)) {
            return;
        }
        postEvent(301, error);
    }

    @Override
    public void onProcessorWarning(WarningData warning) {
        if (warning == null) {
            return;
        }
        if (shouldDropAlert(warning)) {
            return;
        }
        postEvent(302, warning);
    }

    @Override
    public void onReport(HealthMonitorReport report) {
        postEvent(7, report);
    }

    @Override
    public void onSessionError(ErrorData error) {
        if (error == null) {
            return;
        }
        // Session alerts use the same 40000 threshold as processor alerts.
        if (shouldDropAlert(error)) {
            return;
        }
        postEvent(1001, error);
    }

    @Override
    public void onSessionWarning(WarningData warning) {
        if (warning == null) {
            return;
        }
        if (shouldDropAlert(warning)) {
            // A warning coded 40000 or more is dropped here unless showAllAlerts is set, so it
            // never reaches either listener.
            return;
        }
        postEvent(1002, warning);
    }
}
