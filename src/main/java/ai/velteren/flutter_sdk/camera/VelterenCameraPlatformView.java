package ai.velteren.flutter_sdk.camera;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * Wraps VelterenCameraView as a Flutter platform view. Every creation param is optional, and absent
 * keys keep the view defaults.
 */
public class VelterenCameraPlatformView implements PlatformView {
    private final VelterenCameraView mVelterenCameraView;

    public VelterenCameraPlatformView(@NonNull Context context, int id, @Nullable Map<String, Object> creationParams) {
        mVelterenCameraView = new VelterenCameraView(context);
        if (creationParams != null) {
            String faceRectColor = (String) creationParams.get("faceRectColor");
            if (faceRectColor != null) {
                mVelterenCameraView.setFaceRectColor(faceRectColor);
            }
            Boolean hideFaceRect = (Boolean) creationParams.get("hideFaceRect");
            if (hideFaceRect != null) {
                mVelterenCameraView.setHideFaceRect(hideFaceRect);
            }
            // StandardMessageCodec decodes a Dart double as Double but a Dart int as Integer or
            // Long, so the stroke is read as any Number.
            Number faceRectStroke = (Number) creationParams.get("faceRectStroke");
            if (faceRectStroke != null) {
                mVelterenCameraView.setFaceRectStroke(faceRectStroke.floatValue());
            }
        }
    }

    @Override
    public void dispose() {
        // Removes the view's observers from the view model and clears the reference.
        mVelterenCameraView.disposeViewModel();
    }

    @Override
    public @NonNull
    View getView() {
        return mVelterenCameraView;
    }

    public void initViewModel(@NonNull FlutterFragmentActivity activity) {
        mVelterenCameraView.initViewModel(activity);
    }
}
