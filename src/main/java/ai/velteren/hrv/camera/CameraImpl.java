/*
 * Drives one camera2 device through open, capture and close, handing each YUV frame with its
 * capture metadata and a time relative to the first frame to a HealthMonitorCameraListener. The
 * constructor prepares a background HandlerThread, a two-image ImageReader and the capture
 * callback. open starts an asynchronous device open whose callback builds a repeating request from
 * CameraPresetsSettings and a session on the reader surface. Capture results queue metadata that
 * the image listener pairs, oldest first, with each frame. Shared fields are guarded by lock, the
 * metadata queue by imageQueueLock, and open and release are serialised by a one-permit semaphore.
 */
package ai.velteren.hrv.camera;

import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.camera.api.Camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.math.MathUtils;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** package-private */
class CameraImpl implements Camera {

    private static final String logTag = CameraImpl.class.getName();

    private final String cameraId;
    private final Size imageSize;
    private final int sensorOrientation;
    private final CameraPresetsSettings presetsSettings;
    /**
     * Set by the device state callback on the background thread and cleared on release, disconnect
     * or error, always under lock.
     */
    private CameraDevice cameraDevice;
    /**
     * Taken by openCamera and released by the device state callback (opened, disconnected or
     * error), or by openCamera when the open call itself fails. releaseCamera also takes it, so
     * teardown waits for an open that is still pending.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Every camera2 callback and the reader listener run on this thread's looper.
     * backgroundHandler is swapped under lock and is null once the thread is stopped.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Holds the ImageReader that receives frames; releaseCamera closes it through the reference
     * count and nulls the field.
     */
    private RefCountedAutoCloseable<ImageReader> imageReaderRef;
    private final Object lock = new Object();
    private CameraManager cameraManager;
    /**
     * Built when the session is created and reused by setFlashMode, so a flash change keeps every
     * other preset on the repeating request.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession.CaptureCallback captureCallback;
    private CameraCharacteristics characteristics;
    private CameraCaptureSession captureSession;
    /**
     * Read through getState under lock and written only by setState, which also notifies the
     * listener.
     */
    private CameraState state;
    private HealthMonitorCameraListener listener;
    private boolean flashEnabled;
    private SensorLuminanceChecker luminanceChecker;
    private final Object imageQueueLock = new Object();
    /**
     * FIFO of per-capture metadata, filled by onCaptureCompleted and drained one entry per frame
     * by the image listener, both under imageQueueLock.
     */
    private final Queue<CapturedImageMetadata> metadataQueue;
    /**
     * Sensor timestamp in nanoseconds of the first frame since the last resetTime, or -1 when none
     * has arrived yet.
     */
    private long firstTimestamp = -1;

    CameraImpl(@NonNull Context appContext, @NonNull String cameraId,
               @NonNull Size imageSize, int sensorOrientation,
               @NonNull CameraPresetsSettings presetsSettings) {
        this.cameraId = cameraId;
        this.imageSize = imageSize;
        this.sensorOrientation = sensorOrientation;
        this.presetsSettings = presetsSettings;
        this.metadataQueue = new LinkedList<>();
        initCamera(appContext);
        // The listener is not set yet, so this change to INIT notifies no one.
        setState(CameraState.INIT);
    }

    @Override
    public void close() {
        // The listener hears CLOSED before the session, device and reader are torn down.
        setState(CameraState.CLOSED);

        if (luminanceChecker != null) {
            luminanceChecker.stopListening();
        }
        reset();
        // Blocks until any pending open has delivered its device callback, then closes session,
        // device and reader. The thread is stopped only afterwards because that callback runs on
        // it.
        releaseCamera();
        stopBackgroundThread();
        unregisterTorchCallback();
    }

    @Override
    public int getCameraOffset() {
        return sensorOrientation;
    }

    @Override
    public Size getImageSize() {
        return imageSize;
    }

    @Override
    public CameraState getState() {
        synchronized (lock) {
            return this.state;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void open() throws HealthMonitorException {
        openCamera();
        luminanceChecker.startListening();
        registerTorchCallback();
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void resetTime() {
        // The next frame becomes the new time origin, so its relative timestamp is 0.
        firstTimestamp = -1;
    }

    @Override
    public void setFlashState(boolean enabled) {
        this.flashEnabled = enabled;
        setFlashMode(enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    }

    @Override
    public void setListener(HealthMonitorCameraListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the camera2 result fields into CapturedImageMetadata, adding the luminance reading
     * and the zoom factor actually applied. Zoom is active array height over crop height, rounded
     * to two decimals: a 3000-pixel array with a 1500-pixel crop gives 2.0, and a 2250-pixel crop
     * gives 1.33.
     */
    private CapturedImageMetadata buildMetadata(TotalCaptureResult result) {
        Double zoom = null;
        Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
        Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if ((cropRegion != null) && (sensorSize != null)) {
            double cropHeight = cropRegion.bottom - cropRegion.top;
            double sensorHeight = sensorSize.bottom - sensorSize.top;
            double ratio = sensorHeight / cropHeight;
            // Formatting with Locale.US keeps a dot as the decimal separator, so Double.valueOf
            // parses the string whatever the device locale.
            zoom = Double.valueOf(String.format(Locale.US, "%.2f", ratio));
        }

        // The timestamp handed over here is in nanoseconds since firstTimestamp, unlike the
        // seconds given to CapturedImageData.
        return new CapturedImageMetadata(
                result.get(CaptureResult.COLOR_CORRECTION_GAINS),
                result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM),
                result.get(CaptureResult.LENS_FOCUS_RANGE),
                result.get(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL),
                result.get(CaptureResult.SENSOR_TIMESTAMP) - firstTimestamp,
                result.get(CaptureResult.CONTROL_AE_STATE),
                result.get(CaptureResult.CONTROL_AE_MODE),
                result.get(CaptureResult.CONTROL_AF_STATE),
                result.get(CaptureResult.CONTROL_AF_MODE),
                result.get(CaptureResult.CONTROL_AWB_STATE),
                result.get(CaptureResult.CONTROL_AWB_MODE),
                result.get(CaptureResult.COLOR_CORRECTION_MODE),
                result.get(CaptureResult.SENSOR_FRAME_DURATION),
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                result.get(CaptureResult.SENSOR_SENSITIVITY),
                result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION),
                result.get(CaptureResult.LENS_FOCUS_DISTANCE),
                result.get(CaptureResult.LENS_FOCAL_LENGTH),
                result.get(CaptureResult.LENS_APERTURE),
                result.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL),
                (luminanceChecker != null ? luminanceChecker.getLuminance() : null),
                zoom);
    }

    /**
     * Builds a crop centred in the active array for a zoom ratio, clamped between 1 and the
     * advertised max digital zoom. That maximum defaults to 1 when missing or below 1. For a
     * 4000x3000 array, ratio 2 and max 8, the centre is (2000,1500) and the deltas are 1000 and
     * 750, giving Rect(1000,750,3000,2250). Ratio 0.5 clamps to 1 and yields the full array.
     * Returns null without a ratio or array size.
     */
    private Rect cropRegionForZoom(Float ratio) {
        Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorSize != null && ratio != null) {
            float zoom = 1.0f;
            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (maxZoom != null && !(maxZoom < 1.0f)) {
                zoom = maxZoom;
            }
            zoom = MathUtils.clamp(ratio, 1.0f, zoom);
            int xCenterSensor = sensorSize.width() / 2;
            int yCenterSensor = sensorSize.height() / 2;
            int deltaX = (int)(0.5f * sensorSize.width() / zoom);
            int deltaY = (int)(0.5f * sensorSize.height() / zoom);
            return new Rect(xCenterSensor - deltaX, yCenterSensor - deltaY, xCenterSensor + deltaX, yCenterSensor + deltaY);
        }
        return null;
    }

    /**
     * Passes the requested AF mode through only if the camera lists it as available. Otherwise
     * returns null, so createRequestBuilder leaves the template's AF mode alone.
     */
    private Integer filterAfMode(Integer afMode) {
        if (afMode == null) {
            return null;
        }
        if (characteristics != null) {
            int[] availableAfModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            for (int availableAfMode : availableAfModes) {
                if (availableAfMode == afMode) {
                    return afMode;
                }
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private void initCamera(Context appContext) throws HealthMonitorException {
        try {
            this.cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
            captureCallback = createCaptureCallback();
            startBackgroundThread();
            setupImageReader();
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            luminanceChecker = new SensorLuminanceChecker(appContext);
        } catch (CameraAccessException e) {
            // The reader and thread made above are released, as no camera is returned to close
            // them.
            releaseCamera();
            stopBackgroundThread();
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_CAMERA_OPEN_ERROR);
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        if (cameraId == null || characteristics == null) {
            return;
        }

        try {
            // The permit stays held until the device callback or a failure below releases it.
            // Waiting at most 500 ms keeps open from hanging behind a release in progress.
            if (!cameraOpenCloseLock.tryAcquire(500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            Handler handler;
            // Read under lock because stopBackgroundThread may clear the handler from another
            // thread.
            synchronized (lock) {
                handler = backgroundHandler;
            }
            cameraManager.openCamera(cameraId, deviceStateCallback, handler);
        } catch (InterruptedException e) {
            // Interruption came before a permit was taken, so there is nothing to release.
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_CAMERA_OPEN_ERROR);
        } catch (CameraAccessException e) {
            // No device callback will come to release the permit, so it is released here.
            cameraOpenCloseLock.release();
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_CAMERA_OPEN_ERROR);
        }
        catch (SecurityException e) {
            cameraOpenCloseLock.release();
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_CAMERA_MISSING_PERMISSIONS_ERROR);
        }
    }

    private void registerTorchCallback() {
        // Torch events for every camera arrive on the background thread, and the callback filters
        // them by id.
        cameraManager.registerTorchCallback(torchCallback, backgroundHandler);
    }

    private void unregisterTorchCallback() {
        cameraManager.unregisterTorchCallback(torchCallback);
    }

    private void releaseCamera() {
        try {
            // Waits without a timeout, so closing blocks while an open is still waiting for its
            // device callback.
            cameraOpenCloseLock.acquire();

            synchronized (lock) {
                // Closes the session, then the device, then the reader: the session depends on the
                // device and targets the reader's surface.
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }

                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }

                if (imageReaderRef != null) {
                    // If setupImageReader created this reader and nothing acquired it since, the
                    // count is 0, so this single close drops it below zero and closes the
                    // ImageReader.
                    imageReaderRef.close();
                    imageReaderRef = null;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    private void setupImageReader() {
        synchronized (lock) {
            // Reuses the current reader when it is still open, taking a reference. Otherwise
            // creates a new one that buffers at most two YUV_420_888 images of imageSize.
            if (imageReaderRef == null || imageReaderRef.acquire() == null) {
                imageReaderRef = new RefCountedAutoCloseable<>(ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(),
                        ImageFormat.YUV_420_888, 2));
            }
            imageReaderRef.get().setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
        }
    }

    private void startBackgroundThread() {
        // Creating the handler under lock publishes it to threads that read it under the same
        // lock.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        synchronized (lock) {
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /** Creates a new {@link CameraCaptureSession} for camera preview. */
    private void createCaptureSession() {
        try {
            // Presets are applied only here, after the device is open, because the builder comes
            // from cameraDevice.
            requestBuilder = createRequestBuilder();
            List<Surface> surfaces = getSurfaces();
            for (Surface surface : surfaces) {
                requestBuilder.addTarget(surface);
            }
            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {

                            synchronized (lock) {
                                if (cameraDevice == null) {
                                    // already closed
                                    return;
                                }

                                try {
                                    // The session is stored only after its repeating request is
                                    // set, so a failure leaves captureSession null and the state
                                    // unchanged, and OPENED means capture is running.
                                    session.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                                } catch (CameraAccessException | IllegalStateException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                captureSession = session;
                                setState(CameraState.OPENED);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            // Only logged: the state never reaches OPENED and the listener gets no
                            // error.
                            Log.e(logTag, "Failed to configure camera.");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            // Runs from onOpened, so the error goes to the listener instead of being thrown.
            e.printStackTrace();
            if (listener != null) {
                listener.onCameraError(HealthMonitorCodes.CAMERA_CODE_CAMERA_OPEN_ERROR);
            }
        }
    }

    private void setState(CameraState newState) {
        // A repeated transition to the same state notifies nothing. The listener is called after
        // the lock is released.
        if (this.state == newState) {
            return;
        }
        synchronized (lock) {
            this.state = newState;
        }
        if (listener != null) {
            listener.onCameraStateChange(newState);
        }
    }

    private void stopBackgroundThread() {
        try {
            // quitSafely lets messages already queued run before the looper stops, and join waits
            // for the thread to end, so no callback runs after this returns.
            backgroundThread.quitSafely();
            backgroundThread.join();
            backgroundThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            return;
        } finally {
            synchronized (lock) {
                backgroundHandler = null;
            }
        }
    }

    private void setFlashMode(int mode) {
        try {
            // Rebuilding from the stored builder changes only the flash mode. Failures, including
            // calls made before a session exists, are ignored.
            requestBuilder.set(CaptureRequest.FLASH_MODE, mode);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException | NullPointerException ignored) {
        }
    }

    private CaptureRequest.Builder createRequestBuilder() throws CameraAccessException {
        // Starts from the record template and pins the AE target range to [fps,fps], the same
        // range findCameraId required.
        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(presetsSettings.getFps(), presetsSettings.getFps()));
        Integer afMode = filterAfMode(presetsSettings.getAfMode());
        if (afMode != null) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            Float focusDistance = presetsSettings.getFocusDistance();
            // A manual focus distance is set only with AF off; for any other AF mode it is
            // ignored.
            if (afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
            }
        }
        Integer aeMode = presetsSettings.getAeMode();
        if (aeMode != null) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        }
        Long exposureTime = presetsSettings.getExposureTime();
        if (exposureTime != null) {
            // SENSOR_EXPOSURE_TIME is in nanoseconds, so the preset is read as microseconds: 10000
            // becomes 10,000,000 ns, which is 10 ms.
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime * 1000);
        }
        Integer sensitivity = presetsSettings.getSensitivity();
        // Sensitivity is applied only with AE off, where the request controls ISO directly.
        if (sensitivity != null && aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
        }
        if (presetsSettings.getColorGains() != null) {
            // When colour gains are given, auto white balance is turned off and an identity
            // transform is paired with the gains, so colour correction applies only the
            // per-channel gains.
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            ColorSpaceTransform colorSpaceTransform = new ColorSpaceTransform(new int[]{
                    1,1, 0,1, 0,1,
                    0,1, 1,1, 0,1,
                    0,1, 0,1, 1,1
            });

            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, colorSpaceTransform);
            builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, presetsSettings.getColorGains());
        }
        Rect zoomCrop = cropRegionForZoom(presetsSettings.getZoom());
        if (zoomCrop != null) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomCrop);
        }
        return builder;
    }

    private CameraCaptureSession.CaptureCallback createCaptureCallback() {
        return new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult result) {
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                try {
                    synchronized (imageQueueLock) {
                        // Metadata is queued in completion order for the image listener to pair
                        // with frames. An IllegalStateException while building it drops that
                        // entry.
                        metadataQueue.add(buildMetadata(result));
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        };
    }

    private List<Surface> getSurfaces() {
        List<Surface> surfaces = new ArrayList<>();
        // The reader's surface is the only output, used both to create the session and as the
        // request target.
        surfaces.add(imageReaderRef.get().getSurface());
        return surfaces;
    }

    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // A null image means no new frame is ready, which ends the callback.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }

                try {
                    CapturedImageMetadata metadata;
                    synchronized (imageQueueLock) {
                        // Takes the oldest queued metadata for this frame, or null if none is
                        // queued.
                        metadata = metadataQueue.poll();
                    }
                    long currentTimestamp = image.getTimestamp();
                    if (firstTimestamp < 0) {
                        firstTimestamp = currentTimestamp;
                    }

                    // Converts nanoseconds to seconds relative to the first frame: a first frame
                    // at 5,000,000,000 ns and this one at 5,033,333,333 ns give about 0.0333 s.
                    double relativeTimeStamp = (currentTimestamp - firstTimestamp) / 1E9;
                    // resetTime() may have run on another thread in the meantime
                    if (firstTimestamp < 0) {
                        Log.w(logTag, "Frame was dropped due to illegal time calculation (probably due to context switch).");
                        return;
                    }

                    CapturedImageData capturedImageData = new CapturedImageData(relativeTimeStamp, imageSize, metadata);
                    // If no listener is set, this raises NullPointerException, which the outer
                    // catch logs.
                    listener.onImageAvailable(image, capturedImageData);

                } finally {
                    // Closing always returns the buffer to the reader, which holds at most two
                    // images.
                    image.close();
                }
            } catch (BufferUnderflowException | BufferOverflowException | NullPointerException | IllegalStateException e) {
                Log.e(logTag, e.getMessage());
            }
        }
    };

    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice currentDevice) {
            // Releasing the permit lets a waiting releaseCamera go on, but it then blocks on lock
            // until the session request has been issued.
            synchronized (lock) {
                cameraOpenCloseLock.release();
                cameraDevice = currentDevice;
                createCaptureSession();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice currentDevice) {
            synchronized (lock) {
                // After a disconnect the device is closed and dropped. No error reaches the
                // listener and no reopen is attempted.
                cameraOpenCloseLock.release();
                currentDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice currentDevice, int error) {
            synchronized (lock) {
                cameraOpenCloseLock.release();
                // Any device error, whatever its code, is reported to the listener as a camera
                // open error.
                if (listener != null) {
                    listener.onCameraError(HealthMonitorCodes.CAMERA_CODE_CAMERA_OPEN_ERROR);
                }
                currentDevice.close();
                cameraDevice = null;
            }
        }
    };

    private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
            // Reports only when this camera's torch was requested on and then went off.
            if (CameraImpl.this.cameraId.equals(cameraId) && flashEnabled && !enabled) {
                listener.onCameraError(HealthMonitorCodes.DEVICE_CODE_TORCH_SHUT_DOWN_ERROR);
            }
        }
    };

    /**
     * A wrapper for an {@link AutoCloseable} object that implements reference counting to allow
     * for resource management.
     */
    static class RefCountedAutoCloseable<T extends AutoCloseable> implements AutoCloseable {
        private T resource;
        /**
         * Starts at 0 for the creator's hold; each acquire adds one and each close removes one.
         * The resource closes when the count drops below zero: new gives 0, acquire 1, close 0,
         * close -1 and the resource closes.
         */
        private long refCount = 0;

        /** Wrap the given resource. */
        RefCountedAutoCloseable(T resource) {
            if (resource == null) throw new NullPointerException();
            this.resource = resource;
        }

        synchronized T get() {
            return resource;
        }

        synchronized T acquire() {
            // Once closed, no further references are handed out.
            if (refCount < 0) {
                return null;
            }
            refCount++;
            return resource;
        }

        @Override
        public synchronized void close() {
            // A negative count means the resource is already closed, so extra close calls do
            // nothing.
            if (refCount >= 0) {
                refCount--;
                if (refCount < 0) {
                    try {
                        resource.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        // Cleared even if closing throws, so get returns null afterwards.
                        resource = null;
                    }
                }
            }
        }
    };
}
