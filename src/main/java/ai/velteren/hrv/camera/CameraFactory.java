/*
 * Picks a camera2 device for a requested lens facing, exact frame rate and optional flash, then
 * builds a CameraImpl for it. create gets the system CameraManager and chooses an id with
 * findCameraId. It then checks for a 640x480 SurfaceTexture output with findOutputSize and reads
 * the rotation offset with getSensorOrientation. Any lookup that yields nothing becomes a
 * HealthMonitorException with a camera error code, so create either returns a camera ready to open
 * or throws.
 */
package ai.velteren.hrv.camera;

import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.camera.api.Camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class CameraFactory {

    /**
     * Returns the first SurfaceTexture output size that is exactly 640 wide by 480 high. Returns
     * null when the camera lists none or the lookup fails, and create treats null as no usable
     * camera.
     */
    @Nullable
    private static Size findOutputSize(@NonNull CameraManager cameraManager, @NonNull String cameraId) {
        Size outputSize = null;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            assert configMap != null;
            for (Size size : configMap.getOutputSizes(SurfaceTexture.class)) {
                if (size.getHeight() == 480 && size.getWidth() == 640) {
                    outputSize = size;
                    break;
                }
            }
        } catch (CameraAccessException | NullPointerException e) {
            e.printStackTrace();
        }

        return outputSize;
    }

    /**
     * Returns the first id whose lens faces the requested way and that offers a fixed fps-to-fps
     * AE range. With hasFlash set, the camera must also report a flash unit. Returns null when
     * nothing matches, and throws when the list is empty or cannot be read.
     */
    @Nullable
    private static String findCameraId(@NonNull CameraManager cameraManager, Camera.CameraFacing facing, boolean hasFlash, int fps)
            throws HealthMonitorException {
        // Notes that some camera passed the facing and fps checks but lacked the required flash,
        // so the final error can name the torch.
        boolean flashlessMatchFound = false;
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length == 0) {
                throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_NO_CAMERA_ERROR);
            }

            int lensFacing = (facing == Camera.CameraFacing.BACK) ? CameraCharacteristics.LENS_FACING_BACK :
                    CameraCharacteristics.LENS_FACING_FRONT;
            for (String id : cameraIds) {

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                Integer cameraLensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraLensFacing != null && cameraLensFacing.equals(lensFacing) && supportsFpsRange(characteristics, fps)) {
                    // A flashless match is skipped rather than returned, so a later camera with
                    // flash can still win: a back camera without flash followed by one with flash
                    // yields the second id.
                    if (hasFlash && !characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        flashlessMatchFound = true;
                        continue;
                    }

                    return id;
                }
            }

            // Reached only when no camera met every condition. If missing flash was the sole
            // failure, the torch error replaces the null that create would report as no camera.
            if (flashlessMatchFound) {
                throw new HealthMonitorException(AlertDomains.DEVICE, HealthMonitorCodes.DEVICE_CODE_TORCH_UNAVAILABLE_ERROR);
            }
        } catch (CameraAccessException e) {
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_CAMERA_OPEN_ERROR);
        }

        return null;
    }

    /**
     * True only when some advertised AE range has both ends equal to fps: a camera listing [15,30]
     * and [30,30] passes for 30, while one listing only [15,30] does not.
     */
    private static boolean supportsFpsRange(CameraCharacteristics characteristics, int fps) {
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        for (Range<Integer> range : ranges) {
            if (range.getLower() == fps && range.getUpper() == fps) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the sensor rotation in degrees, falling back to 0 when the lookup fails or the key
     * is absent.
     */
    private static int getSensorOrientation(@NonNull CameraManager cameraManager, @NonNull String cameraId) {
        int sensorOrientation = 0;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException | NullPointerException e) {
            e.printStackTrace();
        }
        return sensorOrientation;
    }

    /**
     * Creates camera for the specified facing.
     *
     * @param facing The camera facing for which the camera should be create.
     * @param hasFlash If true then camera only successes to be found if it has flash.
     * @param presetsSettings The presets of the camera.
     * @return The found camera.
     * @throws HealthMonitorException
     */
    public static Camera create(@NonNull Context appContext, @NonNull Camera.CameraFacing facing,
                                boolean hasFlash, @NonNull CameraPresetsSettings presetsSettings) throws HealthMonitorException {
        CameraManager cameraManager = appContext.getSystemService(CameraManager.class);
        if (cameraManager == null) {
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_NO_CAMERA_ERROR);
        }

        String cameraId = findCameraId(cameraManager, facing, hasFlash, presetsSettings.getFps());
        if (cameraId == null) {
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_NO_CAMERA_ERROR);
        }

        Size outputSize = findOutputSize(cameraManager, cameraId);
        if (outputSize == null) {
            throw new HealthMonitorException(AlertDomains.CAMERA, HealthMonitorCodes.CAMERA_CODE_NO_CAMERA_ERROR);
        }

        int cameraOrientation = getSensorOrientation(cameraManager, cameraId);

        // Construction already starts the background thread and image reader, so the caller must
        // open the camera and later close it to release them.
        return new CameraImpl(appContext, cameraId, outputSize, cameraOrientation, presetsSettings);
    }
}
