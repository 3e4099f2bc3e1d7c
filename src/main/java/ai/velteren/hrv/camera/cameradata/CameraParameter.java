package ai.velteren.hrv.camera.cameradata;

import java.io.Serializable;

/**
 * Base for values stored in CameraParameters; it bounds CameraParameterType's type argument. It is
 * Serializable, as CameraParameters writes its map to a Parcel.
 */
public abstract class CameraParameter implements Serializable {
}
