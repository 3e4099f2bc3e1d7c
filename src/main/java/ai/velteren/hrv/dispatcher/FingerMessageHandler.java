/*
 * Finger-session counterpart of the face handler, running on the looper thread the factory
 * started. The shared MessageHandler dispatch runs first for every message. Code 400 then also
 * tells the weakly held finger session listener about the frame, passing only whether its ROI is
 * valid. The same weak reference backs getSessionListener. Heart rate, alerts and reports
 * therefore reach the session listener only while that listener is still reachable.
 */
package ai.velteren.hrv.dispatcher;

import ai.velteren.hrv.api.HealthMonitorFingerSessionListener;
import ai.velteren.hrv.api.HealthMonitorSessionListener;
import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;

import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

class FingerMessageHandler extends MessageHandler {
    /**
     * Null when the constructor got no listener; otherwise weak, so this handler does not keep the
     * listener alive.
     */
    private WeakReference<HealthMonitorFingerSessionListener> listenerRef;

    FingerMessageHandler(Looper mainLooper,
                         HealthMonitorFingerSessionListener listener,
                         VitalSignsListener vitalSignsListener,
                         ImageListener imageListener,
                         AlertsListener alertsListener,
                         boolean showAllAlerts
    ) {

        super(mainLooper, vitalSignsListener, imageListener, alertsListener, showAllAlerts);
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * Returns early when the listener is absent or collected. imageData is non-null because the
     * base onImageAvailable drops null frames before posting code 400.
     */
    private void notifyNewImage(ImageData imageData) {
        if (listenerRef == null) {
            return;
        }

        HealthMonitorFingerSessionListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        listener.onNewImage(imageData.getImage(), imageData.getRoiData().isRoiValid());
    }

    @Override
    HealthMonitorSessionListener getSessionListener() {
        // Null either way; the base handleMessage then skips all session-listener calls for that
        // message.
        return listenerRef == null ? null : listenerRef.get();
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // Runs first, so the generic ImageListener sees a frame before the finger session
        // listener.
        super.handleMessage(msg);

        switch (msg.what) {
            case 400: { // image available
                ImageData imageData = (ImageData) msg.obj;
                notifyNewImage(imageData);
                break;
            }
        }
    }
}
