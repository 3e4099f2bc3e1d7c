/*
 * Runs one camera-backed measurement. The camera delivers frames on its callback thread, and each
 * frame is rotated into a bitmap and posted to a dedicated handler thread, where the processor
 * yields an ROI and the dispatcher receives the image data. The state goes from INIT to ACTIVE
 * once the camera opens, to STARTING in start(), and to MEASURING when the first frame after the
 * camera time reset starts the processor. It then returns to ACTIVE, via STOPPING when
 * stopMeasuring ends the measurement, and finally goes to TERMINATING and TERMINATED. State sits
 * behind stateLock, and passFrames holds frames back between start() and the processor start.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.Utils;
import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.imagedata.RoiData;
import ai.velteren.hrv.camera.CapturedImageData;
import ai.velteren.hrv.camera.api.Camera;
import ai.velteren.hrv.camera.cameradata.ImageDataWithParameters;
import ai.velteren.hrv.imagemanipulation.DeviceRotationHelper;
import ai.velteren.hrv.imagemanipulation.ImageRotationInfo;
import ai.velteren.hrv.imagemanipulation.api.ImageManipulator;
import ai.velteren.hrv.internal.CoreCodes;
import ai.velteren.hrv.processor.BitmapImageData;
import ai.velteren.hrv.processor.ImageAngles;
import ai.velteren.hrv.processor.ImageRgb;
import ai.velteren.hrv.processor.ProcessResult;
import ai.velteren.hrv.processor.api.Processor;
import ai.velteren.hrv.session.api.ManagedSession;
import ai.velteren.hrv.session.api.ManagerSessionListener;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;
import ai.velteren.hrv.session.api.SessionPrerequisites;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class ManagedSessionImpl implements ManagedSession, Camera.HealthMonitorCameraListener, Processor.HealthMonitorProcessorListener {

    /**
     * Guards state and stateListeners. Listeners are called while it is held, so a slow listener
     * also delays getState on every other thread.
     */
    private final Object stateLock = new Object();

    private final Processor processor;
    protected final Camera camera;
    private final ImageManipulator imageManipulator;
    private final DeviceRotationHelper rotationHelper;
    private final SessionMessageDispatcher messageDispatcher;
    private final List<HealthMonitorSession.StateListener> stateListeners;
    private final SessionPrerequisites prerequisites;
    private final boolean stopOnProcessorError;

    /**
     * When true, frames with a valid rotation are delivered as ImageDataWithParameters with angles
     * and mean RGB.
     */
    private final boolean includeParameters;
    private ManagerSessionListener managerListener;
    private HandlerThread processingThread;
    private Handler processingHandler;
    /**
     * Holds the last size the camera reported and is handed to the processor with each frame. It
     * is null until the camera reports a size.
     */
    private Size previewSize;
    private HealthMonitorSession.SessionState state;
    private Handler durationHandler;
    private final long durationSeconds;
    /**
     * False from start() until the first frame after camera.resetTime(). Meanwhile the handler
     * drops frames and the camera thread waits for that first frame to start the processor.
     */
    private boolean passFrames = true;
    protected boolean flashOnStart;

    /**
     * Finishes by opening the camera, so the session reaches ACTIVE only later, through
     * onCameraStateChange. The processor listener is set before capture begins.
     */
    ManagedSessionImpl(@NonNull Processor processor, @NonNull Camera camera, @NonNull ImageManipulator imageManipulator, @NonNull DeviceRotationHelper rotationHelper, @NonNull SessionMessageDispatcher messageDispatcher, @Nullable SessionPrerequisites prerequisites, boolean flashOnStart, long durationSeconds, boolean stopOnProcessorError, boolean includeParameters) throws HealthMonitorException {
        this.processor = processor;
        this.camera = camera;
        this.imageManipulator = imageManipulator;
        this.rotationHelper = rotationHelper;
        this.messageDispatcher = messageDispatcher;
        this.stateListeners = new ArrayList<>();
        this.prerequisites = prerequisites;
        this.flashOnStart = flashOnStart;
        this.durationSeconds = durationSeconds;
        this.stopOnProcessorError = stopOnProcessorError;
        this.includeParameters = includeParameters;
        // Nobody hears INIT, because the state listener list is still empty and managerListener
        // can only be set after construction.
        setState(HealthMonitorSession.SessionState.INIT);
        processor.setListener(this);
        startCapture();
    }

    /**
     * Pending frames are cleared before the looper quits so queued frames are never processed
     * after release. The rotation helper stops reading the device's sensor.
     */
    private void releaseResources() {
        rotationHelper.release();
        if (processingHandler != null) {
            processingHandler.removeCallbacksAndMessages(null);
            processingHandler = null;
        }
        if (processingThread != null) {
            processingThread.quit();
            processingThread = null;
        }
        cancelDurationTimer();
    }

    private void setState(HealthMonitorSession.SessionState state) {
        synchronized (stateLock) {
            if (state == this.state) {
                return;
            }
            this.state = state;
            if (managerListener != null) {
                managerListener.onStateChange(this, state);
            }
            for (HealthMonitorSession.StateListener stateListener : stateListeners) {
                if (stateListener != null) {
                    stateListener.onStateChange(this, state);
                }
            }
        }
    }

    private void startCapture() {
        processingThread = new HandlerThread("ImageProcessingThread");
        processingThread.start();
        // The handler is bound to the new thread's looper, so frame and stop messages run in order
        // on that one thread, off the camera callback thread.
        processingHandler = new ImageProcessingHandler(this, processingThread.getLooper());
        camera.setListener(this);
        camera.open();
    }

    private void stopCapture() {
        // Used on each return to ACTIVE from a start or a measurement. The torch goes off even if
        // flashOnStart turned it on.
        camera.reset();
        camera.setFlashState(false);
    }

    /**
     * Runs on the camera callback thread for the first frame after resetTime(). Restoring
     * passFrames lets frames reach the handler again and prevents a second start. On failure
     * the session falls back to ACTIVE with the torch off and reports the code: 5001 in domain
     * 5000, any other in its own domain.
     */
    private void startProcessor() {
        passFrames = true;
        try {
            processor.start();
            setState(HealthMonitorSession.SessionState.MEASURING);
        } catch (HealthMonitorException e) {
            setState(HealthMonitorSession.SessionState.ACTIVE);
            cancelDurationTimer();
            stopCapture();
            messageDispatcher.onSessionError(new ErrorData(e.getErrorCode() == CoreCodes.RECORDER_CODE_CANNOT_CREATE_FOLDER_ERROR ? AlertDomains.RECORDER : e.getDomain(), e.getErrorCode()));
        }
    }

    private void startDurationTimer() {
        // The no-argument Handler binds to the calling thread's looper. So start() must run on a
        // looper thread, and the timeout runs on that same thread.
        durationHandler = new Handler();
        durationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A timeout is a forced stop, and it does nothing if the session has already left
                // MEASURING, for example after a manual stop. With durationSeconds at 30 it fires
                // 30000 ms after start().
                if (getState() == HealthMonitorSession.SessionState.MEASURING) {
                    stopMeasuring(true);
                }
            }
        }, durationSeconds * 1000);
    }

    private void cancelDurationTimer() {
        if (durationHandler != null) {
            durationHandler.removeCallbacksAndMessages(null);
        }
        durationHandler = null;
    }

    /**
     * From MEASURING it moves to STOPPING, stops the camera and the timer, and queues the
     * processor stop on the handler thread behind any frames already queued. ACTIVE then follows
     * from onProcessorStopped. TERMINATED, and any state other than STARTING or MEASURING, return
     * without change.
     */
    protected void stopMeasuring(boolean force) {
        if (getState() == HealthMonitorSession.SessionState.TERMINATED) {
            return;
        }
        if (getState() == HealthMonitorSession.SessionState.STARTING) {
            // we cancel start if not started yet: no later frame starts the processor, and the
            // timer and torch that start() set are undone
            passFrames = true;
            setState(HealthMonitorSession.SessionState.ACTIVE);
            cancelDurationTimer();
            stopCapture();
            return;
        }
        if (getState() != HealthMonitorSession.SessionState.MEASURING) {
            return;
        }
        setState(HealthMonitorSession.SessionState.STOPPING);
        stopCapture();
        cancelDurationTimer();
        if (processingHandler != null) {
            processingHandler.sendEmptyMessage(force ? ImageProcessingHandler.STOP_WITH_ERROR_MSG : ImageProcessingHandler.STOP_WITHOUT_ERROR_MSG);
        } else {
            processor.stop(false);
        }
    }

    @Override
    public void addStateListener(HealthMonitorSession.StateListener listener) {
        // A null listener is ignored. The new listener hears the current state at once while the
        // lock is held, so no change can slip in between adding it and that first call.
        if (listener == null) {
            return;
        }
        synchronized (stateLock) {
            stateListeners.add(listener);
            listener.onStateChange(this, getState());
        }
    }

    @Override
    public HealthMonitorSession.SessionState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    @Override
    public void onCameraError(int cameraErrorCode) {
        // A torch shut-down is ignored unless the session is measuring. Other codes, and a torch
        // shut-down while measuring, stop the measurement and are reported in the camera domain;
        // the stop is a no-op outside STARTING or MEASURING.
        if (cameraErrorCode == HealthMonitorCodes.DEVICE_CODE_TORCH_SHUT_DOWN_ERROR) {
            if (getState() != HealthMonitorSession.SessionState.MEASURING) {
                return;
            }
        }
        stopMeasuring(false);
        messageDispatcher.onSessionError(new ErrorData(AlertDomains.CAMERA, cameraErrorCode));
    }

    @Override
    public void onCameraStateChange(Camera.CameraState state) {
        // Only the camera's OPENED state moves the session, to ACTIVE. Other camera states, and
        // any camera state during teardown, change nothing.
        if (getState() != HealthMonitorSession.SessionState.TERMINATING &&
                getState() != HealthMonitorSession.SessionState.TERMINATED) {
            if (state == Camera.CameraState.OPENED) {
                setState(HealthMonitorSession.SessionState.ACTIVE);
            }
        }
    }

    @Override
    public void onImageAvailable(Image image, CapturedImageData imageData) {
        if (image == null || imageData == null) {
            return;
        }

        ImageRotationInfo rotationInfo = rotationHelper.getRotationInfo();
        // The manipulator applies the current device rotation. Without a bitmap the frame is
        // dropped, but the image is still closed.
        Bitmap bitmap = imageManipulator.manipulate(image, image.getWidth(), image.getHeight(), rotationInfo.getRotation());
        if (bitmap == null) {
            image.close();
            return;
        }

        // Example: after start() has cleared passFrames and reset the camera time, the first frame
        // stamped below 0.01 starts the processor. startProcessor sets passFrames back to true, so
        // this check fires once per start.
        if (!passFrames && imageData.getTimestamp() < 0.01) {
            startProcessor();
        }

        // Frames are posted even while passFrames is false, and the handler drops them. Only the
        // bitmap crosses threads, and the camera image is closed here.
        BitmapImageData bitmapImageData = new BitmapImageData(bitmap, imageData, rotationInfo);
        Message msg = new Message();
        msg.what = ImageProcessingHandler.PROCESS_MSG;
        msg.obj = bitmapImageData;
        processingHandler.sendMessage(msg);
        image.close();
    }

    @Override
    public void onPreviewSizeChanged(Size size) {
        this.previewSize = size;
    }

    @Override
    public void onProcessorError(ErrorData error) {
        // With stopOnProcessorError false, a processor error leaves the measurement running. The
        // error is not forwarded to the dispatcher here.
        if (stopOnProcessorError) {
            stopMeasuring(false);
        }
    }

    @Override
    public void onProcessorStopped() {
        // Finishes a stop begun by stopMeasuring, or ends a measurement while the session is still
        // MEASURING. In any other state the callback changes nothing.
        if (getState() == HealthMonitorSession.SessionState.MEASURING ||
                getState() == HealthMonitorSession.SessionState.STOPPING) {
            setState(HealthMonitorSession.SessionState.ACTIVE);
            cancelDurationTimer();
            stopCapture();
        }
    }

    @Override
    public void onProcessorWarning(WarningData warningData) {

    }

    @Override
    public void removeStateListener(HealthMonitorSession.StateListener listener) {
        // Compares with equals and removes every match, so a listener added twice is fully
        // removed.
        synchronized (stateLock) {
            ListIterator<HealthMonitorSession.StateListener> iter = stateListeners.listIterator();
            while (iter.hasNext()) {
                if (iter.next().equals(listener)) {
                    iter.remove();
                }
            }
        }
    }

    @Override
    public void setManagedSessionListener(ManagerSessionListener listener) {
        this.managerListener = listener;
    }

    @Override
    public void start() throws IllegalStateException, HealthMonitorException {
        // Only an ACTIVE session may start. A failed prerequisite check is undone through
        // stopMeasuring's STARTING branch before the exception is thrown, leaving the session
        // ACTIVE. For example, verify() returning 3 throws code 3 in the session domain.
        if (getState() != HealthMonitorSession.SessionState.ACTIVE) {
            throw new IllegalStateException("Session must be in ACTIVE state (currently: " + getState().name() + ")");
        }

        setState(HealthMonitorSession.SessionState.STARTING);
        int prerequisiteStatus = prerequisites != null ? prerequisites.verify() : 0;
        // A status above zero fails; zero or negative passes, as does a session without
        // prerequisites.
        if (prerequisiteStatus > 0) {
            stopMeasuring(false);
            throw new HealthMonitorException(AlertDomains.SESSION, prerequisiteStatus, "Prerequisites are not being satisfied in order to start a session");
        }

        // After this reset, onImageAvailable starts the processor on the first frame stamped below
        // 0.01.
        camera.resetTime();
        passFrames = false;
        // Removes frames queued before the start. Once the processor starts, those frames would
        // pass the handler checks and could be processed as measurement frames.
        processingHandler.removeMessages(ImageProcessingHandler.PROCESS_MSG);
        if (flashOnStart) {
            camera.setFlashState(true);
        }

        startDurationTimer();
    }

    @Override
    public void stop() throws IllegalStateException {
        stopMeasuring(true);
    }

    @Override
    public void terminate() {
        // Tears down the camera, then the processor, then the handler thread and the timer. Once
        // the session is TERMINATED, further calls return at once.
        if (getState() == HealthMonitorSession.SessionState.TERMINATED) {
            return;
        }
        setState(HealthMonitorSession.SessionState.TERMINATING);
        camera.close();
        processor.close();
        releaseResources();
        setState(HealthMonitorSession.SessionState.TERMINATED);
    }

    /**
     * Holds the session weakly, so queued messages do not keep it alive. Once the session is
     * collected, every message is ignored.
     */
    private static class ImageProcessingHandler extends Handler {
        private static final int PROCESS_MSG = 0;
        private static final int STOP_WITH_ERROR_MSG = 1;
        private static final int STOP_WITHOUT_ERROR_MSG = 2;

        private final WeakReference<ManagedSessionImpl> sessionRef;

        private ImageProcessingHandler(ManagedSessionImpl session, Looper looper) {
            super(looper);
            this.sessionRef = new WeakReference<>(session);
        }

        /**
         * The dispatcher gets the bitmap with the display rotation undone. With a valid rotation,
         * MEASURING frames with metadata go through process and all other frames go through
         * processIdle, so an ROI exists even while idle. With an invalid rotation the processor is
         * skipped and the ROI is empty.
         */
        private ImageData processImage(BitmapImageData imageData) {
            ManagedSessionImpl session = sessionRef.get();
            if (session == null) {
                return null;
            }

            Bitmap originalBitmap = session.rotationHelper.undoRotation(imageData.getImage());
            RoiData roiData;
            if (imageData.getRotation().isValid()) {
                ProcessResult processResult;
                if (session.getState() == HealthMonitorSession.SessionState.MEASURING && imageData.getImageMetadata() != null) {
                    processResult = session.processor.process(imageData, session.previewSize);
                } else {
                    processResult = session.processor.processIdle(imageData, session.previewSize);
                }
                // map the processor's ROI to the image's dimensions and orientation
                RectF roiRectF = Utils.resolveRoi(processResult.getRoi(), imageData.getImage().getWidth(), imageData.getImage().getHeight(), imageData.getRotation().getDeviceOrientation());

                float[] anglesArray = processResult.getAngles();
                int[] rgbArray = processResult.getMeanRgb();

                // A null resolved ROI is marked invalid, and null angle or RGB arrays give null
                // parameters. Only the first three entries of each array are read.
                if (session.includeParameters) {
                    return new ImageDataWithParameters(originalBitmap,
                            new RoiData(roiRectF, roiRectF != null),
                            imageData.getImageMetadata(),
                            (anglesArray != null) ? new ImageAngles(anglesArray[0], anglesArray[1], anglesArray[2]) : null,
                            (rgbArray != null) ? new ImageRgb(rgbArray[0], rgbArray[1], rgbArray[2]) : null);
                } else {
                    roiData = new RoiData(roiRectF, roiRectF != null);
                }
            } else {
                roiData = new RoiData(null, false);
            }

            return new ImageData(originalBitmap, roiData);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ManagedSessionImpl session = sessionRef.get();
            if (session == null) {
                return;
            }

            // Stop messages skip the frame checks, so a stop queued behind frames still reaches
            // the processor.
            if (msg.what == STOP_WITH_ERROR_MSG || msg.what == STOP_WITHOUT_ERROR_MSG) {
                session.processor.stop(msg.what == STOP_WITH_ERROR_MSG);
                return;
            }
            BitmapImageData imageData = (BitmapImageData) msg.obj;
            if (imageData == null) {
                return;
            }
            if (!session.passFrames) {
                return;
            }
            if (session.getState() == HealthMonitorSession.SessionState.TERMINATING ||
                    session.getState() == HealthMonitorSession.SessionState.TERMINATED) {
                return;
            }
            // While measuring, the warning repeats for each such frame, and the frame is still
            // delivered with an empty ROI.
            if (session.getState() == HealthMonitorSession.SessionState.MEASURING && !imageData.getRotation().isValid()) {
                session.messageDispatcher.onSessionWarning(new WarningData(AlertDomains.SESSION, HealthMonitorCodes.MEASUREMENT_CODE_UNSUPPORTED_ORIENTATION_WARNING));
            }
            session.messageDispatcher.onImageAvailable(processImage(imageData));
        }
    }
}
