/*
 * Bridges a Flutter method channel to the Velteren health-monitor SDK: onMethodCall dispatches by
 * name to handlers that set up the manager, build a finger, face or device-evaluation session, and
 * start, stop, terminate or query it. The plugin registers itself as the session's listeners, so
 * alerts, vital signs, evaluation results and state changes pass through VelterenUtils into maps
 * sent on the session event channel. Images and state also go to the shared camera view model on
 * the UI thread while an activity is attached. healthMonitorManagerInit must succeed before
 * createSession, and createSession before start, stop or terminateSession. mSessionType,
 * mDetectionAlwaysOn and mState are shared across these callbacks and decide mirroring and when
 * ROI validity is sent.
 */
package ai.velteren.flutter_sdk;

import ai.velteren.flutter_sdk.camera.VelterenCameraViewFactory;
import ai.velteren.flutter_sdk.camera.VelterenCameraViewModel;
import ai.velteren.flutter_sdk.camera.VelterenImageData;
import ai.velteren.flutter_sdk.camera.VelterenViewModelFactory;
import ai.velteren.flutter_sdk.events.HealthManagerEventChannel;
import ai.velteren.flutter_sdk.events.SessionEventChannel;
import ai.velteren.hrv.BuildConfig;
import ai.velteren.hrv.HealthMonitorManager;
import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.LicenseData;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.DeviceEvaluationListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;
import ai.velteren.hrv.api.v4.vitals.VitalSign;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;
import ai.velteren.hrv.imagemanipulation.DeviceOrientation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;

public class VelterenFlutterSdkPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, HealthMonitorSession.StateListener, AlertsListener, ImageListener, VitalSignsListener, DeviceEvaluationListener {
    /**
     * Name of the method channel this plugin answers; a caller must use the same string, or its
     * calls never reach onMethodCall.
     */
    public static final String NAME = "plugins.velteren.ai/plugin";

    /**
     * The three values of the "type" argument that createSession accepts; any other value is
     * rejected as unsupported.
     */
    private static final String SESSION_TYPE_FINGER = "finger";
    private static final String SESSION_TYPE_FACE = "face";
    private static final String SESSION_TYPE_DEVICE_EVALUATION = "device_evaluation";
    private MethodChannel mChannel;
    private Activity mActivity;
    private HealthMonitorManager mManager;
    private HealthMonitorSession mSession;
    /**
     * Type of the live session, read by onImage to decide mirroring; null when there is no
     * session.
     */
    private String mSessionType;
    /**
     * When true, onImage sends ROI validity in every state, not only while measuring.
     */
    private boolean mDetectionAlwaysOn;
    private DeviceOrientation mDeviceOrientation;
    private VelterenUtils mUtils;
    private SessionEventChannel mSessionEventChannel;
    private HealthManagerEventChannel mHealthManagerEventChannel;
    private VelterenCameraViewFactory mFactory;
    /**
     * Last state reported by onStateChange; cleanSession does not reset it, so it keeps the old
     * value until a new session reports.
     */
    private HealthMonitorSession.SessionState mState;
    /**
     * Filled by the manager's info callback set up in healthMonitorManagerInit; null until that
     * callback runs, and getEnabledVitalSigns returns it as is.
     */
    private HashMap<String, Object> mEnabledVitalSigns;
    private HashMap<String, Object> mOfflineMeasurements;
    private VelterenCameraViewModel mViewModel;

    /**
     * Removes this plugin as state listener before dropping the session so its state callbacks
     * stop reaching here, then resets the per-session fields; it does not terminate the session,
     * so callers do that first where needed.
     */
    private void cleanSession() {
        if (mSession != null) {
            mSession.removeStateListener(this);
        }

        mSession = null;
        mSessionType = null;
        mDetectionAlwaysOn = false;
        mDeviceOrientation = null;
    }

    /**
     * With no attached activity the runnable is dropped, not queued.
     */
    private void safelyRunOnUiThread(Runnable runnable) {
        if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
        }
    }

    /**
     * Reads type, processingTime, detectionAlwaysOn and deviceOrientation, picks a builder by type
     * and replies null on success. Finger and face need a non-null processingTime, while device
     * evaluation ignores it. Example: type "face" with processingTime 30 builds a face session,
     * but type "finger" with no processingTime falls to the unsupported branch. Every failure
     * replies with an error and calls cleanSession so no half-set fields remain.
     */
    public void createSession(MethodCall call, Result result) {
        if (mManager == null) {
            result.error("UNSPECIFIED", "Health manager has not been initialized", null);
            return;
        }
        // An earlier session is terminated and cleared before the new one is made, so it does not
        // keep the camera and the SDK's single session slot.
        if (mSession != null) {
            mSession.terminate();
            cleanSession();
        }

        mSessionType = call.argument("type");
        Integer processingTime = call.argument("processingTime");
        Boolean detectionAlwaysOn = call.argument("detectionAlwaysOn");
        // A missing flag counts as false.
        mDetectionAlwaysOn = detectionAlwaysOn != null ? detectionAlwaysOn : false;

        Integer deviceOrientation = call.argument("deviceOrientation");
        try {
            // The integer indexes the enum in declared order; a missing value fails on unboxing
            // and an out-of-range one on the index, both swallowed, so mDeviceOrientation is not
            // reassigned and the call goes on.
            mDeviceOrientation = DeviceOrientation.values()[deviceOrientation];
        } catch (IndexOutOfBoundsException | NullPointerException e) {
        }

        try {
            if (SESSION_TYPE_FINGER.equals(mSessionType) && processingTime != null) {
                // mActivity must be attached here: if it is null, the dereference throws and the
                // Throwable branch reports it as UNSPECIFIED.
                mSession = mManager.createFingerSessionBuilder(mActivity.getApplicationContext(), processingTime)
                        .withAlertsListener(this)
                        .withImageListener(this)
                        .withVitalSignsListener(this)
                        .withSessionStateListener(this)
                        .withDetectionAlwaysOn(mDetectionAlwaysOn)
                        .build();
            } else if (SESSION_TYPE_DEVICE_EVALUATION.equals(mSessionType)) {
                // Evaluation sessions get no alerts or vital-sign listener; their results arrive
                // through onEvaluationResult.
                mSession = mManager.createFingerEvaluationSessionBuilder(mActivity.getApplicationContext())
                        .withImageListener(this)
                        .withDeviceEvaluationListener(this)
                        .withSessionStateListener(this)
                        .build();
            } else if (SESSION_TYPE_FACE.equals(mSessionType) && processingTime != null) {
                // Only face sessions receive the orientation parsed above, which may be null.
                mSession = mManager.createFaceSessionBuilder(mActivity.getApplicationContext(), processingTime)
                        .withAlertsListener(this)
                        .withImageListener(this)
                        .withVitalSignsListener(this)
                        .withStateListener(this)
                        .withDetectionAlwaysOn(mDetectionAlwaysOn)
                        .withDeviceOrientation(mDeviceOrientation)
                        .build();
            } else {
                // mSessionType was already set from the argument, so cleanSession clears it again
                // here.
                result.error("UNSPECIFIED", "Unsupported session type", null);
                cleanSession();
                return;
            }

            result.success(null);
        } catch (HealthMonitorException healthMonitorException) {
            // The SDK error code becomes the reply's string code, so code 5 is sent as "5".
            result.error("" + healthMonitorException.getErrorCode(), healthMonitorException.getMessage(), healthMonitorException);
            cleanSession();
        } catch (Throwable unexpectedException) {
            result.error("UNSPECIFIED", unexpectedException.getMessage(), unexpectedException);
            cleanSession();
        }
    }

    /**
     * Both values are the SDK's BuildConfig constants, and versionCode is sent as a string.
     */
    public void getVelterenVersionInfo(Result result) {
        result.success(new HashMap<String, Object>() {{
            put("versionName", BuildConfig.VERSION_NAME);
            put("versionCode", String.valueOf(BuildConfig.VERSION_CODE));
        }});
    }

    public void getEnabledVitalSigns(Result result) {
        result.success(mEnabledVitalSigns);
    }

    public void getOfflineMeasurements(Result result) {
        result.success(mOfflineMeasurements);
    }

    public void getSessionState(Result result) {
        try {
            // The enum name is lowered, so MEASURING is sent as "measuring"; with no session the
            // null dereference is caught and replied as an UNSPECIFIED error.
            result.success(mSession.getState().name().toLowerCase());
        } catch (Exception e) {
            result.error("UNSPECIFIED", e.getMessage(), e);
        }
    }

    /**
     * Builds the manager from the licenseKey and productId arguments, using mUtils and
     * mHealthManagerEventChannel from onAttachedToEngine, which must run first. The listener
     * stores the maps it receives into mEnabledVitalSigns and mOfflineMeasurements for the getter
     * calls. Only HealthMonitorException is turned into an error reply here.
     */
    public void healthMonitorManagerInit(MethodCall call, Result result) {
        try {
            String licenseKey = (String) call.argument("licenseKey");
            String productId = (String) call.argument("productId");
            mManager = new HealthMonitorManager(mActivity.getApplicationContext(), new LicenseData(licenseKey, productId), new RNHealthMonitorManagerInfoListener(mUtils, mHealthManagerEventChannel, new RNHealthMonitorManagerInfoListener.HealthManagerListener() {
                @Override
                public void onEnabledVitalSigns(HashMap<String, Object> enabledVitalSigns) {
                    mEnabledVitalSigns = enabledVitalSigns;
                }

                @Override
                public void onOfflineMeasurement(HashMap<String, Object> offlineMeasurements) {
                    mOfflineMeasurements = offlineMeasurements;
                }
            }));

            result.success(null);
        } catch (HealthMonitorException healthMonitorException) {
            result.error("" + healthMonitorException.getErrorCode(), healthMonitorException.getMessage(), healthMonitorException);
        }
    }

    /**
     * Requires the host activity to be a FlutterFragmentActivity, or the casts below throw
     * ClassCastException. The factory is created here or in onAttachedToEngine, whichever runs
     * first, so both share one instance.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();

        if (mFactory == null)
            mFactory = new VelterenCameraViewFactory();

        mFactory.initViewModel((FlutterFragmentActivity) mActivity);

        VelterenViewModelFactory viewModelFactory = new VelterenViewModelFactory();

        // An activity-scoped ViewModelProvider returns the view model already stored for this
        // activity if one exists, and otherwise builds it with VelterenViewModelFactory.
        mViewModel = new ViewModelProvider((FlutterFragmentActivity) mActivity, viewModelFactory).get(VelterenCameraViewModel.class);
    }

    /**
     * Both event channels use the engine's messenger, and the camera view factory is registered
     * under VIEW_NAME so Flutter platform views can create camera views.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), NAME);
        mChannel.setMethodCallHandler(this);
        mUtils = new VelterenUtils();
        mSessionEventChannel = SessionEventChannel.newInstance(flutterPluginBinding.getBinaryMessenger());
        mHealthManagerEventChannel = HealthManagerEventChannel.newInstance(flutterPluginBinding.getBinaryMessenger());

        if (mFactory == null)
            mFactory = new VelterenCameraViewFactory();

        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(VelterenCameraViewFactory.VIEW_NAME, mFactory);
    }

    @Override
    public void onDetachedFromActivity() {
        // With the activity and view model gone, later image and state callbacks skip their UI
        // updates. The event channels belong to the engine and stay.
        mViewModel = null;
        mActivity = null;
    }

    /**
     * Keeps mActivity and mViewModel as they are across a configuration change.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {}

    /**
     * Clearing the handler stops further method calls from arriving; the session and manager are
     * left as they are.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        mChannel.setMethodCallHandler(null);
        mSessionEventChannel = null;
        mHealthManagerEventChannel = null;
    }

    @Override
    public void onError(ErrorData errorData) {
        // Errors and warnings share the same code and domain map shape.
        HashMap<String, Integer> parsedErrorData = mUtils.parseAlertData(errorData);
        mSessionEventChannel.emitSessionHealthMonitorError(parsedErrorData);
    }

    @Override
    public void onEvaluationResult(HealthMonitorEnabledVitalSigns vitalSigns) {
        HashMap<String, Object> parsedVitalSigns = mUtils.parseLicenseEnabledVitalSigns(vitalSigns);
        mSessionEventChannel.emitDeviceEvaluationResult(parsedVitalSigns);
    }

    @Override
    public void onFinalResults(VitalSignsResults vitalSignsResults) {
        HashMap<String, Object> parsedResults = mUtils.parseVitalSignsResults(vitalSignsResults);
        mSessionEventChannel.emitSessionResults(parsedResults);
    }

    @Override
    public void onImage(ImageData imageData) {
        // UI work is posted to the main thread, while the ROI check below runs at once on the
        // calling thread.
        safelyRunOnUiThread(() -> {
            if (mViewModel != null) {
                // Face frames are flagged for mirroring; finger and evaluation frames are not.
                boolean mirrorImage = SESSION_TYPE_FACE.equals(mSessionType);

                mViewModel.setImageData(new VelterenImageData(imageData, mirrorImage));
            }
        });

        // ROI validity goes out only when detection is always on or the last reported state is
        // MEASURING, so with the flag off nothing is sent before measuring starts.
        boolean relevantState = mDetectionAlwaysOn || mState == HealthMonitorSession.SessionState.MEASURING;

        if (relevantState) {
            mSessionEventChannel.emitRoiValid(imageData.getRoiData().isRoiValid());
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Names are matched exactly and unknown ones get notImplemented; only
        // healthMonitorManagerInit and createSession read call arguments.
        switch (call.method) {
            case "start":
                start(result);
                break;
            case "stop":
                stop(result);
                break;
            case "terminateSession":
                terminateSession(result);
                break;
            case "healthMonitorManagerInit":
                healthMonitorManagerInit(call, result);
                break;
            case "createSession":
                createSession(call, result);
                break;
            case "getVelterenVersionInfo":
                getVelterenVersionInfo(result);
                break;
            case "getOfflineMeasurements":
                getOfflineMeasurements(result);
                break;
            case "getEnabledVitalSigns":
                getEnabledVitalSigns(result);
                break;
            case "getSessionState":
                getSessionState(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {}

    @Override
    public void onStateChange(HealthMonitorSession healthMonitorSession, HealthMonitorSession.SessionState sessionState) {
        // The lambda captures the sessionState parameter, so the later write to mState does not
        // affect it.
        safelyRunOnUiThread(() -> {
            if (mViewModel != null) {
                mViewModel.setSessionState(sessionState);
            }
        });

        // Stored before emitting, so onImage gates ROI events on the new state from here on.
        mState = sessionState;
        // Sent in lower case, so MEASURING becomes "measuring", the same form getSessionState
        // returns.
        mSessionEventChannel.emitSessionStateChange(sessionState.name().toLowerCase());
    }

    @Override
    public void onVitalSign(VitalSign vitalSign) {
        HashMap<String, Object> parsedVitalSign = mUtils.parseVitalSign(vitalSign);
        mSessionEventChannel.emitSessionVitalSign(parsedVitalSign);
    }

    @Override
    public void onWarning(WarningData warningData) {
        HashMap<String, Integer> parsedWarningData = mUtils.parseAlertData(warningData);
        mSessionEventChannel.emitSessionHealthMonitorWarning(parsedWarningData);
    }

    /**
     * With no session, the null dereference lands in the generic branch as UNSPECIFIED; SDK errors
     * keep their own code as a string.
     */
    public void start(Result result) {
        try {
            mSession.start();
            result.success(null);
        } catch (HealthMonitorException e) {
            result.error("" + e.getErrorCode(), e.getMessage(), e);
        } catch (Exception e) {
            result.error("UNSPECIFIED", e.getMessage(), e);
        }
    }

    /**
     * Unlike start, every failure, SDK errors included, is reported as UNSPECIFIED.
     */
    public void stop(Result result) {
        try {
            mSession.stop();
            result.success(null);
        } catch (Exception e) {
            result.error("UNSPECIFIED", e.getMessage(), e);
        }
    }

    public void terminateSession(Result result) {
        try {
            // cleanSession runs only if terminate returns normally; if it throws, the session and
            // its fields stay set.
            mSession.terminate();
            cleanSession();
            result.success(null);
        } catch (Exception e) {
            result.error("UNSPECIFIED", e.getMessage(), e);
        }
    }
}
