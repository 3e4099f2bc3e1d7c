package ai.velteren.hrv.camera.cameradata;

/**
 * Base for values stored in CameraParameters; it bounds CameraParameterType's type argument.
 */
public abstract class CameraParameter {
}
