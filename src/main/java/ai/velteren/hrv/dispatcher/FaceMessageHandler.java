/*
 * Extends the shared MessageHandler dispatch for face sessions, running on the looper thread the
 * factory started. super.handleMessage runs first for every message, so the generic listeners are
 * served before anything here. Code 400 then also hands the frame and its region-of-interest
 * rectangle to the face session listener. That listener is held only weakly, and
 * getSessionListener exposes it to the base class. When it is absent or has been collected, both
 * the face callback and the base class's session callbacks are skipped.
 */
package ai.velteren.hrv.dispatcher;

import ai.velteren.hrv.api.HealthMonitorFaceSessionListener;
import ai.velteren.hrv.api.HealthMonitorSessionListener;
import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;

import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

class FaceMessageHandler extends MessageHandler {
    /**
     * Null when the constructor got no listener. Otherwise a weak reference, so this handler is
     * not what keeps the listener reachable.
     */
    private WeakReference<HealthMonitorFaceSessionListener> listenerRef;

    public FaceMessageHandler(
        Looper mainLooper,
        HealthMonitorFaceSessionListener listener,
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
     * Returns quietly when no listener was given or it has been garbage-collected. imageData is
     * non-null here because the base onImageAvailable drops null frames before posting code 400.
     */
    private void notifyNewImage(ImageData imageData) {
        if (listenerRef == null) {
            return;
        }

        HealthMonitorFaceSessionListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        listener.onNewImage(imageData.getImage(), imageData.getRoiData().getRoi());
    }

    @Override
    HealthMonitorSessionListener getSessionListener() {
        // Null in both absent cases; the base handleMessage then skips every session-listener call
        // for the message.
        return listenerRef == null ? null : listenerRef.get();
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // Called first, so for code 400 the generic ImageListener receives the frame before the
        // face session listener does.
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
