/*
 * A managed session without the licensed interface whose frames never carry angle or RGB
 * parameters and whose stop is unforced.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.camera.api.Camera;
import ai.velteren.hrv.imagemanipulation.DeviceRotationHelper;
import ai.velteren.hrv.imagemanipulation.api.ImageManipulator;
import ai.velteren.hrv.processor.api.Processor;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;
import ai.velteren.hrv.session.api.SessionPrerequisites;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class DeviceEvaluationSession extends ManagedSessionImpl {

    DeviceEvaluationSession(@NonNull Processor processor, @NonNull Camera camera, @NonNull ImageManipulator imageManipulator, @NonNull DeviceRotationHelper rotationHelper, @Nullable SessionMessageDispatcher messageDispatcher, @Nullable SessionPrerequisites prerequisites, boolean flashOnStart, long durationSeconds, boolean stopOnProcessorError) {
        super(processor, camera, imageManipulator, rotationHelper, messageDispatcher, prerequisites, flashOnStart, durationSeconds, stopOnProcessorError, false);
    }

    /**
     * Passes force as false, so a measurement ends with STOP_WITHOUT_ERROR_MSG and
     * processor.stop(false), where the inherited stop passes true. Cancelling from STARTING
     * behaves the same either way.
     */
    @Override
    public void stop() throws IllegalStateException {
        stopMeasuring(false);
    }
}
