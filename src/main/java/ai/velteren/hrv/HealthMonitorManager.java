package ai.velteren.hrv;

import ai.velteren.hrv.api.DeviceEvaluationSessionBuilder;
import ai.velteren.hrv.api.FaceSessionBuilder;
import ai.velteren.hrv.api.FingerSessionBuilder;
import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorLicenseInfoOfflineMeasurements;
import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.LicenseData;
import ai.velteren.hrv.driver.data.CoreDataDriver;
import ai.velteren.hrv.internal.SessionBuilderListener;
import ai.velteren.hrv.license.LicenseManagerFactory;
import ai.velteren.hrv.license.api.LicenseManager;
import ai.velteren.hrv.session.api.ManagedLicensedSession;
import ai.velteren.hrv.session.api.ManagedSession;
import ai.velteren.hrv.session.api.ManagerSessionListener;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The subsystem interface handling the Health Monitoring SDK
 */
@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
public class HealthMonitorManager {
    /**
     * Indicates that the license provided to the SDK during creation of the manager is not valid
     */
    public static final int INVALID_LICENSE = 1;
    /**
     * Indicates a fatal error reported by the Health Monitor SDK
     */
    public static final int NIST_ERROR = 2;

    /**
     * A listener implemented by the client for receiving notices from the
     * manager, such as SDK events and error reports.
     */
    public interface HealthMonitorManagerListener {
        /**
         * Invoked during the creation or re-initialization of the manager,
         * indicating that the manager is ready for creating sessions
         */
        void onHealthManagerReady();

        /**
         * Invoked whenever an error is reported during the activation of the manager.
         * As the reason, it may deliver the status of the license given to the manager
         *
         * @param error Indicates the occurred error
         * @param reason Indicates the reason for the error. If the error is
         *               {@link #INVALID_LICENSE}, the reason will be the status of the license
         */
        void onHealthManagerError(int error, int reason);

        /**
         * Invoked whenever the state of a session is changed.
         *
         * @param session The session that underwent state change
         * @param sessionState The new state of the session
         */
        void onSessionStateChange(HealthMonitorSession session, HealthMonitorSession.SessionState sessionState);
    }

    /**
     * A listener implemented by the client for receiving general information from
     * the manager which is not strictly related to the medical content.
     */
    public interface HealthMonitorManagerInfoListener extends HealthMonitorManagerListener {
        /**
         * Delivers license information events
         */
        void onHealthMonitorManagerInfo(int event, Object data);
    }

    // Number of reserved session slots, shared by all managers
    private static final AtomicInteger activeSessions = new AtomicInteger();
    // These are the sessions that built successfully. Every access below happens inside
    // synchronized (lock).
    private final List<ManagedSession> sessions;
    private final Object lock = new Object();
    private final HealthMonitorManagerListener managerListener;
    private HealthMonitorManagerInfoListener infoListener;
    // This becomes true on the ready notification and returns to false when the license turns
    // invalid. onHealthManagerReady is sent only while it is false.
    private boolean ready;

    private final ManagerSessionListener sessionListener = new ManagerSessionListener() {
        @Override
        public void onStateChange(ManagedSession session, HealthMonitorSession.SessionState sessionState) {
            // MEASURING refreshes the license only for licensed sessions. TERMINATED is where a
            // built session leaves the list and frees its slot. The client listener is told after
            // that bookkeeping.
            switch (sessionState) {
            case MEASURING:
                if (session instanceof ManagedLicensedSession) {
                    licenseManager.updateLicense();
                }
                break;
            case TERMINATED:
                releaseSession(session);
            }
            if (managerListener != null) {
                managerListener.onSessionStateChange(session, sessionState);
            }
        }
    };

    private final SessionBuilderListener builderListener = new SessionBuilderListener() {
        @Override
        public void onSessionBuildFailure() {
            // decrement counter to allow other sessions to be created
            activeSessions.decrementAndGet();
        }

        @Override
        public void onSessionBuildSuccess(ManagedSession session) {
            // Registering sessionListener before tracking the session means its later TERMINATED
            // change reaches releaseSession.
            session.setManagedSessionListener(sessionListener);
            synchronized (lock) {
                sessions.add(session);
            }
        }
    };

    private LicenseManager licenseManager;

    // load native library
    static {
        // This runs when the class is initialized. NativeAdapter does not load the library itself,
        // so its native methods fail with UnsatisfiedLinkError until this has run.
        System.loadLibrary("binahhrv");
    }

    /**
     * Construct a health monitoring manager.
     *
     * @param context     a valid Android context; this parameter must be provided
     * @param licenseData provides the license data associated with the app
     *                    for the application ID associated with
     *                    the given context
     * @param infoListener the listener to be associated with the manager. The
     *                    listener is used for receiving notifications during
     *                    the lifetime of the manager
     * @throws HealthMonitorException whenever an invalid parameter is given to the manager
     */
    public HealthMonitorManager(final Context context, final LicenseData licenseData, HealthMonitorManagerInfoListener infoListener) throws HealthMonitorException {
        this(context, licenseData, (HealthMonitorManagerListener) infoListener);
        this.infoListener = infoListener;
    }

    /**
     * Construct a health monitoring manager.
     *
     * @param context     a valid Android context; this parameter must be provided
     * @param licenseData provides the license data associated with the app
     *                    for the application ID associated with
     *                    the given context
     * @param managerListener the listener to be associated with the manager. The
     *                    listener is used for receiving notifications during
     *                    the lifetime of the manager
     * @throws HealthMonitorException whenever an invalid parameter is given to the manager
     */
    public HealthMonitorManager(final Context context, final LicenseData licenseData, final HealthMonitorManagerListener managerListener) throws HealthMonitorException {
        this.managerListener = managerListener;
        sessions = new ArrayList<>();
        // Native metadata and the configuration folder are prepared before any license work
        // starts.
        CoreDataDriver.initMetadata();
        setConfigurationStorage(context);
        // Without license data no license manager is created, and the ready notification is sent
        // from inside the constructor.
        if (licenseData != null) {
            initLicense2(context, licenseData);
        } else {
            ready = true;
            if (managerListener != null) {
                managerListener.onHealthManagerReady();
            }
        }
    }

    /**
     * Release session slot
     */
    private void releaseSession(ManagedSession session) {
        synchronized (lock) {
            sessions.remove(session);
        }
        // decrement the current session counter
        if (activeSessions.decrementAndGet() < 0) {
            activeSessions.set(0);
        }
    }

    /**
     * set the configurations file storage.
     *
     * @param context android context
     */
    private void setConfigurationStorage(Context context) {
        File filesDir = context.getFilesDir();
        // getFilesDir can return null, and then no folder is passed to native code.
        if (filesDir != null) {
            NativeAdapter.setConfigurationFolder(filesDir.getPath());
        }
    }

    /**
     * Initialize license manager
     *
     * @param context     android context
     * @param licenseData provides the license data associated with the app.
     * @throws HealthMonitorException the exception when invalid license set
     */
    private void initLicense2(Context context, LicenseData licenseData) throws HealthMonitorException {
        licenseManager = LicenseManagerFactory.createLicenseManager(licenseData, context, new LicenseManager.LicenseManagerListener() {
            @Override
            public void onStatusUpdate(boolean valid) {
                notifyLicenseInfo();
                if (valid) {
                    if (!ready && managerListener != null) {
                        ready = true;
                        managerListener.onHealthManagerReady();
                    }
                } else {
                    stopAllSessions();
                    ready = false;
                    if (managerListener != null) {
                        managerListener.onHealthManagerError(INVALID_LICENSE, licenseManager.getLicenseStatus());
                    }
                }
            }
        });
        licenseManager.initLicense();
    }

    private void notifyLicenseInfo() {
        if (infoListener == null) {
            return;
        }
        // Event 51001 is always sent with the enabled vital signs, while 51000 is sent only when
        // measurement info is present.
        infoListener.onHealthMonitorManagerInfo(51001, licenseManager.getEnabledVitalSignsInfo());

        HealthMonitorLicenseInfoOfflineMeasurements info = licenseManager.getMeasurementsInfo();
        if (info != null) {
            infoListener.onHealthMonitorManagerInfo(51000, info);
        }
    }

    /**
     * Stop all sessions
     */
    private void stopAllSessions() {
        // Stop all running sessions
        synchronized (lock) {
            // stop() leaves sessions in the list, because they are removed only on TERMINATED.
            for (HealthMonitorSession session : sessions) {
                session.stop();
            }
        }
    }

    /**
     * Reset manager
     */
    public void reset() {
        synchronized (lock) {
            // Every tracked session is terminated while lock is held. TERMINATED removes the
            // session from the list, so a copy is iterated.
            for (HealthMonitorSession session : new ArrayList<>(sessions)) {
                session.terminate();
            }
        }
    }

    /**
     * Check maximum concurrent sessions
     */
    public int getMaxSessions() {
        // This must stay equal to the limit checked in reserveSession.
        return 1;
    }

    /**
     * Check if concurrent sessions has reached the maximum sessions
     *
     * @throws ExceptionInInitializerError if the number of concurrent sessions has reached the maximum
     */
    private void reserveSession() throws ExceptionInInitializerError {
        // The counter is incremented first and rolled back on overflow, so two concurrent callers
        // never both get the slot. For example, 0→1 succeeds, while a second call goes 1→2,
        // reverts to 1 and throws. The slot stays held until build fails or the session
        // terminates.
        if (activeSessions.incrementAndGet() > 1) {
            activeSessions.decrementAndGet();
            throw new ExceptionInInitializerError("Max sessions reached (1)");
        }
    }

    /**
     * Creates a builder to construct a Face HealthMonitorSession
     *
     * @param context android context
     * @return builder to construct session instance.
     * @throws ExceptionInInitializerError Indicates whenever the maximum
     *                                     number of concurrent sessions has
     *                                     been reached.
     */
    public FaceSessionBuilder createFaceSessionBuilder(Context context, long processingTime) throws ExceptionInInitializerError {
        reserveSession();
        return new FaceSessionBuilderImpl(context, processingTime, builderListener);
    }

    /**
     * Creates a builder to construct a Finger HealthMonitorSession
     *
     * @param context android context
     * @return builder to construct session instance.
     * @throws ExceptionInInitializerError Indicates whenever the maximum
     *                                     number of concurrent sessions has
     *                                     been reached.
     */
    public FingerSessionBuilder createFingerSessionBuilder(Context context, long processingTime) throws ExceptionInInitializerError {
        reserveSession();
        return new FingerSessionBuilderImpl(context, processingTime, builderListener);
    }

    /**
     * Creates a Device Evaluation Session session used for evaluating the Device
     *
     * @param context android context
     * @return device evaluation session object
     */
    @Deprecated
    public DeviceEvaluationSessionBuilder createFingerEvaluationSessionBuilder(Context context) throws ExceptionInInitializerError {
        reserveSession();
        return new FingerEvaluationSessionBuilderImpl(context, builderListener);
    }

    /**
     * Get HealthMonitorEnabledVitalSigns related to evaluation measurement
     *
     * @return HealthMonitorEnabledVitalSigns after the device was evaluated
     */
    @Deprecated
    public HealthMonitorEnabledVitalSigns getFingerEvaluationResult() {
        // This uses version 0, the same version that clearFingerEvaluationResult clears.
        return NativeAdapter.getHardwareEnabledVitalSigns(0);
    }

    /**
     * Clears the cached evaluation result
     *
     * @return true iff evaluation result was cleared successfully
     */
    @Deprecated
    public boolean clearFingerEvaluationResult() {
        // Only a native return of 0 yields true.
        return NativeAdapter.clearHardwareEnabledVitalSigns(0) == 0;
    }
}
