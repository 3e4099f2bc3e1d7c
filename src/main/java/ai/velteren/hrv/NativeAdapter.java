/*
 * Exposes the SDK's native routines as public static Java methods, each forwarding its arguments
 * to a private native method and returning that method's result unchanged. The natives bind only
 * after the native library is loaded, which HealthMonitorManager does in its static initializer.
 */
package ai.velteren.hrv;

import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.camera.CameraPresetsSettings;
import ai.velteren.hrv.session.SessionConfigurations;
import ai.velteren.hrv.session.SessionRuntimeConfigurations;

import android.graphics.Bitmap;

public class NativeAdapter {

    /**
     * HealthMonitorManager calls this with the app's files directory, and only when getFilesDir()
     * returned non-null.
     */
    public static void setConfigurationFolder(String filesDir) {
        set_configuration_folder(filesDir);
    }

    public static SessionRuntimeConfigurations resolveSessionRuntimeConfigurations() {
        return resolve_session_runtime_configurations();
    }

    public static SessionConfigurations resolveSessionConfigurations() {
        return resolve_session_configurations();
    }

    public static CameraPresetsSettings resolveCameraPresetSettings(int preset) {
        return resolve_camera_presets(preset);
    }

    public static int[] meanRgb(Bitmap bitmap) {
        return mean_rgb(bitmap);
    }

    public static int setHardwareEnabledVitalSigns(int version, HealthMonitorEnabledVitalSigns healthMonitorEnabledVitalSigns) {
        return set_hardware_enabled_vital_signs(version, healthMonitorEnabledVitalSigns);
    }

    public static HealthMonitorEnabledVitalSigns getHardwareEnabledVitalSigns(int version) {
        return get_hardware_enabled_vital_signs(version);
    }

    /**
     * HealthMonitorManager calls the get and clear methods with version 0, and treats a return of
     * 0 from this one as success.
     */
    public static int clearHardwareEnabledVitalSigns(int version) {
        return clear_hardware_enabled_vital_signs(version);
    }

    /**
     * The native side binds to these methods by name and signature, so renaming a method or
     * changing its parameters breaks the link when it is called.
     */
    private static native void set_configuration_folder(String path);

    private static native SessionRuntimeConfigurations resolve_session_runtime_configurations();

    private static native SessionConfigurations resolve_session_configurations();

    private static native CameraPresetsSettings resolve_camera_presets(int preset);

    private static native int[] mean_rgb(Bitmap bitmap);

    private static native int set_hardware_enabled_vital_signs(int version, HealthMonitorEnabledVitalSigns healthMonitorEnabledVitalSigns);

    private static native HealthMonitorEnabledVitalSigns get_hardware_enabled_vital_signs(int version);

    private static native int clear_hardware_enabled_vital_signs(int version);

}
