/*
 * Delivers device-evaluation events to listeners on the background looper the factory started for
 * it. It stands alone as a Handler and does not reuse MessageHandler. Each dispatcher callback
 * wraps its payload in a Message tagged with an integer code and queues it. handleMessage later
 * unpacks the message on the looper thread. Code 400 (frame) and code 500 (evaluation result) go
 * first to the weakly held session listener, then to the optional direct listener. Errors and
 * warnings are queued under the same codes MessageHandler uses, but they are posted without null
 * checks or showAllAlerts filtering. Only codes 400 and 500 produce callbacks here.
 */
package ai.velteren.hrv.dispatcher;

import ai.velteren.hrv.api.HealthMonitorDeviceEvaluationSessionListener;
import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.listeners.DeviceEvaluationListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.dispatcher.processor.DeviceEvaluationProcessorMessageDispatcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

class FingerEvaluationMessageHandler extends Handler implements DeviceEvaluationProcessorMessageDispatcher {

    /**
     * Null when no listener was passed. The weak reference means this handler does not keep the
     * session listener reachable.
     */
    private WeakReference<HealthMonitorDeviceEvaluationSessionListener> listenerRef;
    /**
     * Optional; checked for null before each use in handleMessage.
     */
    private final DeviceEvaluationListener deviceEvaluationListener;
    private final ImageListener imageListener;

    FingerEvaluationMessageHandler(
        Looper mainLooper,
        HealthMonitorDeviceEvaluationSessionListener listener,
        DeviceEvaluationListener deviceEvaluationListener,
        ImageListener imageListener
    ) {
        super(mainLooper);
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
        this.deviceEvaluationListener = deviceEvaluationListener;
        this.imageListener = imageListener;
    }

    /**
     * Message.obtain takes a pooled Message. sendMessage appends it to this handler's queue, so
     * the listener call happens later on the looper thread, not on the caller's thread.
     */
    private void postEvent(int event, Object payload) {
        Message message = Message.obtain();
        message.what = event;
        message.obj = payload;
        sendMessage(message);
    }

    /**
     * Skips silently when no listener was given or it has been collected; the direct
     * DeviceEvaluationListener is still called afterwards.
     */
    private void notifyEvaluationResult(HealthMonitorEnabledVitalSigns deviceEvaluationInfo) {
        if (listenerRef == null) {
            return;
        }
        HealthMonitorDeviceEvaluationSessionListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        listener.onDeviceEvaluationResult(deviceEvaluationInfo);
    }

    /**
     * Unlike the face handler, the session listener gets only whether the ROI is valid, not its
     * rectangle.
     */
    private void notifyNewImage(ImageData imageData) {
        if (listenerRef == null) {
            return;
        }

        HealthMonitorDeviceEvaluationSessionListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        listener.onNewImage(imageData.getImage(), imageData.getRoiData().isRoiValid());
    }

    @Override
    public void close() {
        // Passing null removes every pending callback and message, so events queued before close
        // are never delivered. The thread the factory started for this handler then ends.
        removeCallbacksAndMessages(null);
        // After the looper quits, later sendMessage calls return false and their events are not
        // delivered.
        getLooper().quitSafely();
    }

    @Override
    public void handleMessage(@NonNull Message msg) {

        // Only 400 and 500 have cases; the alert codes posted below match none and produce no
        // callback.
        switch (msg.what) {
            // The session listener is notified before the generic ImageListener.
            case 400: { // image available
                ImageData imageData = (ImageData) msg.obj;
                notifyNewImage(imageData);
                if (imageListener != null) {
                    imageListener.onImage(imageData);
                }
            }
            // This break ends case 400. Without it, a frame would fall into case 500 and the cast
            // of an ImageData to HealthMonitorEnabledVitalSigns would throw ClassCastException.
            break;
            case 500: { // device evaluation info
                HealthMonitorEnabledVitalSigns info = (HealthMonitorEnabledVitalSigns) msg.obj;
                notifyEvaluationResult(info);
                if (deviceEvaluationListener != null) {
                    deviceEvaluationListener.onEvaluationResult(info);
                }

            }
            break;

        }

    }

    @Override
    public void onDeviceEvaluationInfo(HealthMonitorEnabledVitalSigns deviceEvaluationInfo) {
        // Code 500 is the case handleMessage maps to both evaluation-result listeners.
        postEvent(500, deviceEvaluationInfo);
    }

    @Override
    public void onImageAvailable(ImageData imageData) {
        // Builds the same message postEvent(400, imageData) would. imageData must be non-null,
        // because handleMessage dereferences it whenever a session listener is reachable.
        Message message = Message.obtain();
        message.what = 400;
        message.obj = imageData;
        sendMessage(message);
    }

    @Override
    public void onProcessorError(ErrorData error) {
        // This and the next three callbacks queue alerts under 301, 302, 1001 and 1002 without the
        // null and showAllAlerts checks MessageHandler applies.
        postEvent(301, error);
    }

    @Override
    public void onProcessorWarning(WarningData warning) {
        postEvent(302, warning);
    }

    @Override
    public void onSessionError(ErrorData error) {
        postEvent(1001, error);
    }

    @Override
    public void onSessionWarning(WarningData warning) {
        postEvent(1002, warning);
    }
}
