/*
 * Builds measurement sessions for three modes: face video on the front camera, finger video on the
 * back camera, and a finger device-evaluation run. Each public factory method records fixed
 * session metadata in CoreDataDriver, reads the session configuration from NativeAdapter, and
 * builds a message dispatcher. It then opens the camera through openCamera and picks a rotation
 * helper. The face and finger methods finish in createSession, which may wrap the dispatcher in
 * logging decorators, builds the processor and chooses between a developer session and a managed
 * licensed session. The evaluation method builds its own processor and session directly.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.NativeAdapter;
import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorDeviceEvaluationSessionListener;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorFaceSessionListener;
import ai.velteren.hrv.api.HealthMonitorFingerSessionListener;
import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.HealthMonitorSessionMode;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.DeviceEvaluationListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;
import ai.velteren.hrv.camera.CameraFactory;
import ai.velteren.hrv.camera.api.Camera;
import ai.velteren.hrv.dispatcher.MessageDispatcherFactory;
import ai.velteren.hrv.dispatcher.MessageHandler;
import ai.velteren.hrv.dispatcher.logger.MeasurementsLoggerDecorator;
import ai.velteren.hrv.dispatcher.logger.MeasurementsLoggerPpg;
import ai.velteren.hrv.dispatcher.logger.MeasurementsLoggerRppg;
import ai.velteren.hrv.dispatcher.logger.RRILoggerDecorator;
import ai.velteren.hrv.dispatcher.logger.RRILoggerImpl;
import ai.velteren.hrv.dispatcher.processor.DeviceEvaluationProcessorMessageDispatcher;
import ai.velteren.hrv.dispatcher.processor.VitalSignsProcessorMessageDispatcher;
import ai.velteren.hrv.driver.data.CoreDataDriver;
import ai.velteren.hrv.imagemanipulation.DeviceOrientation;
import ai.velteren.hrv.imagemanipulation.DeviceRotationAccelerometer;
import ai.velteren.hrv.imagemanipulation.DeviceRotationHelper;
import ai.velteren.hrv.imagemanipulation.ImageManipulatorFactory;
import ai.velteren.hrv.imagemanipulation.ImageRotation;
import ai.velteren.hrv.imagemanipulation.ImageRotationConstant;
import ai.velteren.hrv.imagemanipulation.api.ImageManipulator;
import ai.velteren.hrv.processor.ProcessorFactory;
import ai.velteren.hrv.processor.api.Processor;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;
import ai.velteren.hrv.session.api.SessionPrerequisites;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SessionFactory {

    /**
     * Algorithm selectors shared by createSession and openCamera: PPG goes with the back camera
     * and finger sessions, RPPG with the front camera and face sessions.
     */
    public static final int ALGO_TYPE_PPG = 0;
    public static final int ALGO_TYPE_RPPG = 1;
    /**
     * Upper bound, in the same units as processingTime, for a caller-supplied processing time; the
     * lower bound of 20 is written inline in resolveProcessingTime.
     */
    private static long maxProcessingTime = 180L;

    /**
     * A positive processing time from the native configuration always wins and is not
     * range-checked. Otherwise the caller's value must lie in 20..180 inclusive. For example,
     * native 0 with caller 60 returns 60, native 0 with caller 15 throws, and native 90 with
     * caller 500 returns 90.
     */
    private static long resolveProcessingTime(long nativeProcessingTime, long processingTime) {
        if (nativeProcessingTime > 0) {
            return nativeProcessingTime;
        }
        // The upper bound is the static field, the 180 cap.
        if ( processingTime > SessionFactory.maxProcessingTime || processingTime < 20) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_INVALID_PROCESSING_TIME_ERROR);
        }
        return processingTime;

    }

    private static HealthMonitorSession createSession(Context context, MessageHandler messageHandler, Camera camera, ImageManipulator imageManipulator,
                                                      DeviceRotationHelper deviceRotationHelper, int algoType, boolean isPreviewEnabled,
                                                      long processingTime, boolean stopSessionMessagesEnabled, boolean isAutoStopEnabled, SessionConfigurations sessionConfigurations) {
        // The same object fills both roles, so the processor's output and the session's messages
        // pass through the same chain.
        SessionMessageDispatcher decorator;
        VitalSignsProcessorMessageDispatcher logger;

        // With result logging on, the chain is RRI logger, then measurements logger, then the
        // original handler. The measurements logger is chosen by algorithm type.
        if (sessionConfigurations.isLogResults()) {
            MeasurementsLoggerDecorator measurementsLoggerDecorator = new MeasurementsLoggerDecorator(context, algoType == ALGO_TYPE_RPPG ? new MeasurementsLoggerRppg() : new MeasurementsLoggerPpg(), messageHandler, messageHandler);
            RRILoggerDecorator rriLoggerDecorator = new RRILoggerDecorator(new RRILoggerImpl(), measurementsLoggerDecorator, measurementsLoggerDecorator);

            logger = rriLoggerDecorator;
            decorator = rriLoggerDecorator;
        } else {
            logger = messageHandler;
            decorator = messageHandler;
        }

        // The processor is given the possibly decorated logger, so logging sees every processor
        // message before the handler does.
        final Processor processor = ProcessorFactory.createProcessor(context, logger, algoType, isPreviewEnabled, stopSessionMessagesEnabled, sessionConfigurations);

        if (sessionConfigurations.isDeveloperSession()) {
            // Both session kinds get freshly built prerequisites and the resolved processing time.
            // An out-of-range time throws here, after the processor has been created.
            return new DeveloperSessionImpl(processor, camera, imageManipulator, deviceRotationHelper, decorator, createPrerequisites(context, sessionConfigurations), isAutoStopEnabled, resolveProcessingTime(sessionConfigurations.getProcessingTime(), processingTime), sessionConfigurations.isStopSessionOnError());
        }
        return new ManagedLicensedSessionImpl(processor, camera, imageManipulator, deviceRotationHelper, decorator, createPrerequisites(context, sessionConfigurations), isAutoStopEnabled, resolveProcessingTime(sessionConfigurations.getProcessingTime(), processingTime), sessionConfigurations.isStopSessionOnError(), false);
    }

    /**
     * The camera preset follows the facing: FRONT takes the RPPG preset and any other facing takes
     * the PPG preset.
     */
    private static Camera openCamera(Camera.CameraFacing cameraFacing, Context context, boolean hasFlash) throws HealthMonitorException {
        return CameraFactory.create(context, cameraFacing, hasFlash, NativeAdapter.resolveCameraPresetSettings(cameraFacing == Camera.CameraFacing.FRONT ? SessionFactory.ALGO_TYPE_RPPG : SessionFactory.ALGO_TYPE_PPG));
    }

    /**
     * A negative minimum battery level from the configuration is replaced by 20 inside
     * SessionPrerequisitesImpl.
     */
    private static SessionPrerequisites createPrerequisites(Context context, SessionConfigurations sessionConfigurations) {
        int minBattery = sessionConfigurations.getMinimumBatteryLevel();
        return new SessionPrerequisitesImpl(context, minBattery);
    }

    public static HealthMonitorSession createFaceSession(Context context, HealthMonitorFaceSessionListener sessionListener, boolean isPreviewEnabled, long processingTime,
                                                         DeviceOrientation deviceOrientation, ImageRotation imageRotation,
                                                         VitalSignsListener vitalSignsListener, ImageListener imageListener,
                                                         AlertsListener alertsListener) throws HealthMonitorException {
        // The configuration is resolved first because the dispatcher needs its developer-session
        // flag.
        final SessionConfigurations sessionConfigurations = NativeAdapter.resolveSessionConfigurations();
        final MessageHandler messageDispatcher = MessageDispatcherFactory.createFaceDispatcher(sessionListener, vitalSignsListener, imageListener, alertsListener, sessionConfigurations.isDeveloperSession());

        final int algoType = SessionFactory.ALGO_TYPE_RPPG;
        final Camera camera = openCamera(Camera.CameraFacing.FRONT, context, false);
        final List<DeviceOrientation> deviceOrientations = new ArrayList<>();

        // An explicit imageRotation takes precedence over deviceOrientation. It fixes a single
        // allowed orientation derived from its angle and clears deviceOrientation, so the
        // frame-size metadata below is recorded with null.
        final DeviceRotationHelper rotationHelper;
        if (imageRotation != null) {
            // The helper gets 360 minus the camera offset. For example, an offset of 270 gives 90.
            rotationHelper = new ImageRotationConstant(context, 360 - camera.getCameraOffset(), imageRotation.toAngle(), deviceOrientations);
            deviceOrientations.add(DeviceOrientation.fromAngle(imageRotation.toAngle()));
            deviceOrientation = null;
        } else {
            // With neither argument given, the session assumes PORTRAIT and follows the
            // accelerometer.
            if (deviceOrientation == null) {
                deviceOrientation = DeviceOrientation.PORTRAIT;
            }
            deviceOrientations.add(deviceOrientation);
            rotationHelper = new DeviceRotationAccelerometer(context, 360 - camera.getCameraOffset(), deviceOrientations);
        }

        final HealthMonitorSessionMode sessionMode = HealthMonitorSessionMode.FACE_FRONT_CAMERA;
        CoreDataDriver.commonMetadataSessionMode(sessionMode);
        CoreDataDriver.commonMetadataCameraLocation(sessionMode);
        // The frame rate recorded in the metadata is fixed at 30 for both the minimum and the
        // maximum.
        CoreDataDriver.commonMetadataCameraFpsMinMax(30, 30);
        CoreDataDriver.commonMetadataFrameSize(camera.getImageSize(), deviceOrientation);

        // For face sessions, stop-session messages are on and auto-stop is off; finger sessions
        // use the opposite pair.
        return createSession(context, messageDispatcher, camera, ImageManipulatorFactory.createGpuImageManipulatorRPPG(context), rotationHelper, algoType, isPreviewEnabled, processingTime, true, false, sessionConfigurations);
    }

    /**
     * Unlike the other two factories, this path skips createSession. It therefore adds no logging
     * decorators, and processingTime is handed to the session unchanged, without
     * resolveProcessingTime.
     */
    public static HealthMonitorSession createFingerDeviceEvaluationSession(Context context, HealthMonitorDeviceEvaluationSessionListener sessionListener, boolean isPreviewEnabled, long processingTime,
                                                                           DeviceEvaluationListener evaluationListener, ImageListener imageListener) throws HealthMonitorException {
        final HealthMonitorSessionMode sessionMode = HealthMonitorSessionMode.FINGER_BACK_CAMERA;
        CoreDataDriver.commonMetadataSessionMode(sessionMode);
        CoreDataDriver.commonMetadataCameraLocation(sessionMode);
        CoreDataDriver.commonMetadataCameraFpsMinMax(30, 30);

        final SessionConfigurations sessionConfigurations = NativeAdapter.resolveSessionConfigurations();

        final DeviceEvaluationProcessorMessageDispatcher messageDispatcher = MessageDispatcherFactory.createFingerEvaluationDispatcher(sessionListener, evaluationListener, imageListener);
        final Processor processor = ProcessorFactory.createFingerEvaluationProcessor(context, messageDispatcher, isPreviewEnabled, sessionConfigurations);

        // The back camera is opened with flash requested, as in createFingerSession.
        final Camera camera = openCamera(Camera.CameraFacing.BACK, context, true);
        final List<DeviceOrientation> deviceOrientations = new ArrayList<>();
        deviceOrientations.add(DeviceOrientation.LANDSCAPE_LEFT);
        deviceOrientations.add(DeviceOrientation.LANDSCAPE_RIGHT);
        deviceOrientations.add(DeviceOrientation.PORTRAIT_UPSIDE_DOWN);
        deviceOrientations.add(DeviceOrientation.PORTRAIT);
        // Here the raw camera offset and an angle of 0 are used, not 360 minus the offset, so the
        // rotation stays constant whatever the accelerometer reports.
        ImageRotationConstant constantRotationHelper = new ImageRotationConstant(context, camera.getCameraOffset(), 0, deviceOrientations);

        return new DeviceEvaluationSession(processor, camera, ImageManipulatorFactory.createGpuImageManipulatorPPG(context), constantRotationHelper, messageDispatcher,
                createPrerequisites(context, sessionConfigurations), true, processingTime, false);
    }

    public static HealthMonitorSession createFingerSession(Context context, HealthMonitorFingerSessionListener sessionListener, boolean isPreviewEnabled, long processingTime,
                                                           VitalSignsListener vitalSignsListener, ImageListener imageListener, AlertsListener alertsListener) throws HealthMonitorException {
        final HealthMonitorSessionMode sessionMode = HealthMonitorSessionMode.FINGER_BACK_CAMERA;
        CoreDataDriver.commonMetadataSessionMode(sessionMode);
        CoreDataDriver.commonMetadataCameraLocation(sessionMode);
        CoreDataDriver.commonMetadataCameraFpsMinMax(30, 30);

        final SessionConfigurations sessionConfigurations = NativeAdapter.resolveSessionConfigurations();
        final MessageHandler messageDispatcher = MessageDispatcherFactory.createFingerDispatcher(sessionListener, vitalSignsListener, imageListener, alertsListener, sessionConfigurations.isDeveloperSession());

        int algoType = SessionFactory.ALGO_TYPE_PPG;
        Camera camera = openCamera(Camera.CameraFacing.BACK, context, true);

        final List<DeviceOrientation> deviceOrientations = new ArrayList<>();
        deviceOrientations.add(DeviceOrientation.LANDSCAPE_LEFT);
        deviceOrientations.add(DeviceOrientation.LANDSCAPE_RIGHT);
        deviceOrientations.add(DeviceOrientation.PORTRAIT_UPSIDE_DOWN);
        deviceOrientations.add(DeviceOrientation.PORTRAIT);

        // The frame-size metadata always records PORTRAIT, even though all four orientations are
        // accepted below.
        CoreDataDriver.commonMetadataFrameSize(camera.getImageSize(), DeviceOrientation.PORTRAIT);

        // The accelerometer helper may switch between the four listed orientations, using the same
        // 360-minus-offset angle as face sessions.
        final DeviceRotationHelper rotationHelper = new DeviceRotationAccelerometer(context, 360 - camera.getCameraOffset(), deviceOrientations);

        return createSession(context, messageDispatcher, camera, ImageManipulatorFactory.createGpuImageManipulatorPPG(context), rotationHelper, algoType, isPreviewEnabled, processingTime, false, true, sessionConfigurations);
    }
}
