/*
 * Holds the latest camera frame and session state as LiveData for VelterenCameraView to observe.
 * The setters use setValue, so they must be called on the main thread; from another thread they
 * throw IllegalStateException.
 */
package ai.velteren.flutter_sdk.camera;

import ai.velteren.hrv.api.HealthMonitorSession;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class VelterenCameraViewModel extends ViewModel {
    private final MutableLiveData<VelterenImageData> mImageData = new MutableLiveData<>();
    private final MutableLiveData<HealthMonitorSession.SessionState> mSessionState = new MutableLiveData<>();

    public LiveData<VelterenImageData> getImageData() {
        return mImageData;
    }

    public LiveData<HealthMonitorSession.SessionState> getSessionState() {
        return mSessionState;
    }

    public void setImageData(VelterenImageData imageData) {
        mImageData.setValue(imageData);
    }

    public void setSessionState(HealthMonitorSession.SessionState sessionState) {
        mSessionState.setValue(sessionState);
    }
}
