/*
 * Pairs the face with the front camera and the finger with the back camera.
 */
package ai.velteren.hrv.api;

/**
 * Which camera a session measures with.
 */
public enum HealthMonitorSessionMode {
    FACE_FRONT_CAMERA,
    FINGER_BACK_CAMERA
}
