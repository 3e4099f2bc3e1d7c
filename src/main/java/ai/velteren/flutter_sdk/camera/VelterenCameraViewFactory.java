/*
 * Creates camera platform views for Flutter and gives each one the activity-scoped view model,
 * whichever of create and initViewModel runs first. The activity is stored so later views get it
 * at creation, and a view created before the activity arrives is initialized then. Only the most
 * recently created view is kept.
 */
package ai.velteren.flutter_sdk.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;

public class VelterenCameraViewFactory extends PlatformViewFactory {
    public static final String VIEW_NAME = "plugins.velteren.ai/camera_view";
    private FlutterFragmentActivity mActivity;
    private VelterenCameraPlatformView mPlatformView;

    public VelterenCameraViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        HashMap<String, Object> creationParams = null;
        if (args != null) {
            // StandardMessageCodec decodes a Dart map as a HashMap; the unchecked cast expects
            // string keys.
            creationParams = (HashMap<String, Object>) args;
        }
        mPlatformView = new VelterenCameraPlatformView(context, id, creationParams);
        if (mActivity != null) {
            mPlatformView.initViewModel(mActivity);
        }
        return mPlatformView;
    }

    public void initViewModel(@NonNull FlutterFragmentActivity activity) {
        mActivity = activity;
        if (mPlatformView != null) {
            mPlatformView.initViewModel(activity);
        }
    }
}
