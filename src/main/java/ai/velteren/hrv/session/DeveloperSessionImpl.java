/*
 * A licensed managed session that also lets the caller switch the camera torch by hand. It always
 * passes includeParameters as true, so frames with a valid rotation reach the dispatcher with
 * angles and mean RGB as well as the ROI.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.camera.api.Camera;
import ai.velteren.hrv.imagemanipulation.DeviceRotationHelper;
import ai.velteren.hrv.imagemanipulation.api.ImageManipulator;
import ai.velteren.hrv.processor.api.Processor;
import ai.velteren.hrv.session.api.DeveloperSession;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;
import ai.velteren.hrv.session.api.SessionPrerequisites;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DeveloperSessionImpl extends ManagedLicensedSessionImpl implements DeveloperSession {

    DeveloperSessionImpl(@NonNull Processor processor, @NonNull Camera camera, @NonNull ImageManipulator imageManipulator, @NonNull DeviceRotationHelper rotationHelper, @Nullable SessionMessageDispatcher messageDispatcher, @Nullable SessionPrerequisites prerequisites, boolean flashOnStart, long durationSeconds, boolean stopOnProcessorError) {
        super(processor, camera, imageManipulator, rotationHelper, messageDispatcher, prerequisites, flashOnStart, durationSeconds, stopOnProcessorError, true);
    }

    /**
     * Acts only in ACTIVE. While STARTING or MEASURING the call is ignored, which leaves the torch
     * to flashOnStart and to stopCapture, which turns it off.
     */
    @Override
    public void torchOff() {
        if (getState() == HealthMonitorSession.SessionState.ACTIVE) {
            camera.setFlashState(false);
        }
    }

    /**
     * Follows the same ACTIVE-only rule as torchOff.
     */
    @Override
    public void torchOn() {
        if (getState() == HealthMonitorSession.SessionState.ACTIVE) {
            camera.setFlashState(true);
        }
    }
}
