/*
 * Adds the ManagedLicensedSession interface to a managed session without adding any behaviour.
 * Every state change, frame and timer is handled by ManagedSessionImpl.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.camera.api.Camera;
import ai.velteren.hrv.imagemanipulation.DeviceRotationHelper;
import ai.velteren.hrv.imagemanipulation.api.ImageManipulator;
import ai.velteren.hrv.processor.api.Processor;
import ai.velteren.hrv.session.api.ManagedLicensedSession;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;
import ai.velteren.hrv.session.api.SessionPrerequisites;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ManagedLicensedSessionImpl extends ManagedSessionImpl implements ManagedLicensedSession {

    /**
     * Unlike DeviceEvaluationSession, which fixes includeParameters to false, this leaves the flag
     * to its caller; DeveloperSessionImpl passes true.
     */
    ManagedLicensedSessionImpl(@NonNull Processor processor, @NonNull Camera camera, @NonNull ImageManipulator imageManipulator, @NonNull DeviceRotationHelper rotationHelper, @Nullable SessionMessageDispatcher messageDispatcher, @Nullable SessionPrerequisites prerequisites, boolean flashOnStart, long durationSeconds, boolean stopOnProcessorError, boolean includeParameters) {
        super(processor, camera, imageManipulator, rotationHelper, messageDispatcher, prerequisites, flashOnStart, durationSeconds, stopOnProcessorError, includeParameters);
    }
}
