/*
 * Builds each dispatcher on its own freshly started HandlerThread, so listener callbacks run on
 * that background thread, not on the caller's thread. Every create method starts the thread before
 * handing its looper to the handler. The returned object's close() clears the queue and quits that
 * looper, which ends the thread; until then the thread keeps running. Face and finger dispatchers
 * share MessageHandler's dispatch, while the evaluation dispatcher is a separate Handler exposed
 * only through its dispatcher interface.
 */
package ai.velteren.hrv.dispatcher;

import ai.velteren.hrv.api.HealthMonitorDeviceEvaluationSessionListener;
import ai.velteren.hrv.api.HealthMonitorFaceSessionListener;
import ai.velteren.hrv.api.HealthMonitorFingerSessionListener;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.DeviceEvaluationListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;
import ai.velteren.hrv.dispatcher.processor.DeviceEvaluationProcessorMessageDispatcher;

import android.os.HandlerThread;

public class MessageDispatcherFactory {

    public static MessageHandler createFaceDispatcher(
        HealthMonitorFaceSessionListener sessionListener,
        VitalSignsListener vitalSignsListener,
        ImageListener imageListener,
        AlertsListener alertsListener,
        boolean showAllAlerts
    ) {
        // start must come before getLooper: HandlerThread.getLooper returns null for a thread that
        // was never started, and otherwise blocks until the looper exists.
        HandlerThread messageHandlingThread = new HandlerThread("MessageHandlingThread");
        messageHandlingThread.start();

        return new FaceMessageHandler(
            messageHandlingThread.getLooper(),
            sessionListener,
            vitalSignsListener,
            imageListener,
            alertsListener,
            showAllAlerts);
    }

    public static MessageHandler createFingerDispatcher(
        HealthMonitorFingerSessionListener sessionListener,
        VitalSignsListener vitalSignsListener,
        ImageListener imageListener,
        AlertsListener alertsListener,
        boolean showAllAlerts
    ) {
        // Each call creates a new thread, so two dispatchers never share a queue or a thread, and
        // each must be closed on its own.
        HandlerThread messageHandlingThread = new HandlerThread("MessageHandlingThread");
        messageHandlingThread.start();

        return new FingerMessageHandler(
            messageHandlingThread.getLooper(),
            sessionListener,
            vitalSignsListener,
            imageListener,
            alertsListener,
            showAllAlerts);
    }
    public static DeviceEvaluationProcessorMessageDispatcher createFingerEvaluationDispatcher(
        HealthMonitorDeviceEvaluationSessionListener sessionListener,
        DeviceEvaluationListener deviceEvaluationListener,
        ImageListener imageListener
    ) {
        // Callers only see the DeviceEvaluationProcessorMessageDispatcher interface; its close()
        // is what quits this thread.
        HandlerThread messageHandlingThread = new HandlerThread("MessageHandlingThread");
        messageHandlingThread.start();

        return new FingerEvaluationMessageHandler(
            messageHandlingThread.getLooper(),
            sessionListener,
            deviceEvaluationListener,
            imageListener);

    }
}
