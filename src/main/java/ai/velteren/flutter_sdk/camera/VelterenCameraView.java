/*
 * Renders camera frames from a shared view model onto a TextureView. Each VelterenImageData posted
 * to the model is drawn scaled to fill the view, mirrored when flagged as a face frame, with the
 * region of interest outlined on the bitmap when valid and not hidden. A TERMINATED session state
 * makes the view transparent, and the next frame restores full opacity. initViewModel must run
 * with a FlutterFragmentActivity before anything is drawn, and disposeViewModel detaches both
 * observers.
 */
package ai.velteren.flutter_sdk.camera;

import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.v4.imagedata.RoiData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class VelterenCameraView extends TextureView {
    private VelterenCameraViewModel mViewModel;
    private boolean mHideFaceRect = false;
    private String mFaceRectColor;
    /**
     * Width of the outline in bitmap pixels, not view pixels, because paintRect draws into the
     * bitmap before it is scaled onto the view.
     */
    private float mFaceRectStroke = 12;
    private final Observer<VelterenImageData> mImageObserver = this::handleImage;
    private final Observer<HealthMonitorSession.SessionState> mSessionStateObserver = this::handleSessionState;

    public VelterenCameraView(@NonNull Context context) {
        super(context);
    }

    public VelterenCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VelterenCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VelterenCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void flipCanvas(Canvas canvas) {
        Matrix flip = new Matrix();
        // preScale mirrors x, then postTranslate shifts by the canvas width so the image lands
        // back in 0..width; on a 1080-wide canvas, x=100 maps to 980. setMatrix replaces the
        // canvas matrix rather than adding to it.
        flip.preScale(-1f, 1f);
        flip.postTranslate(canvas.getWidth(), 0);
        canvas.setMatrix(flip);
    }

    /**
     * Returns a destination rect that center-crops the bitmap to fill the view, using the larger
     * scale and extending the other axis equally past both edges. Example: view 1080x1920, bitmap
     * 480x640 gives scaleX 2.25, scaleY 3.0, scale 3.0, offsetX (1.333*1080-1080)/2 = 180, offsetY
     * 0, so the rect is (-180, 0, 1260, 1920), a 1440x1920 area with the bitmap's 3:4 shape.
     */
    private Rect getAspectRatioRect(Bitmap bitmap) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float scaleX = (float) viewWidth / (float) bitmap.getWidth();
        float scaleY = (float) viewHeight / (float) bitmap.getHeight();
        float scale = Math.max(scaleX, scaleY);
        float offsetX = ((scale / scaleX) * viewWidth - viewWidth) / 2;
        int left = (int) (-1.0f * Math.abs(offsetX));
        int right = (int) Math.abs(offsetX);
        float offsetY = ((scale / scaleY) * viewHeight - viewHeight) / 2;
        int top = (int) (-1.0f * Math.abs(offsetY));
        int bottom = (int) Math.abs(offsetY);
        // getBottom() - getTop() is the view height, the same value as getHeight().
        return new Rect(left, top, getWidth() + right, getBottom() - getTop() + bottom);
    }

    private int getRectColor() {
        if (mFaceRectColor != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // bad faceRectColor fails on the first outlined frame.
            return Color.parseColor(mFaceRectColor);
        }
        return getResources().getColor(android.R.color.holo_blue_light, null);
    }

    private void handleImage(VelterenImageData imageData) {
        Bitmap bitmap = imageData.getImage();
        if (bitmap == null) {
            return;
        }
        // Undoes the transparency set by handleSessionState, so a new session shows again on its
        // first frame.
        setAlpha(1.0f);
        // lockCanvas returns null while the surface is not available, and the frame is then
        // skipped.
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            if (imageData.isFace()) {
                flipCanvas(canvas);
            }
            RoiData roiData = imageData.getRoiData();
            RectF roi = roiData.getRoi();
            // The outline is drawn into the bitmap before the bitmap is drawn to the canvas, so it
            // scales and mirrors with the image.
            if (imageData.isFace() && roi != null && !mHideFaceRect && roiData.isRoiValid()) {
                paintRect(bitmap, roi);
            }
            canvas.drawBitmap(bitmap, null, getAspectRatioRect(bitmap), null);
            unlockCanvasAndPost(canvas);
        }
    }

    private void handleSessionState(HealthMonitorSession.SessionState state) {
        if (HealthMonitorSession.SessionState.TERMINATED == state) {
            // Hides the last drawn frame without clearing the surface.
            setAlpha(0.0f);
        }
    }

    private void paintRect(Bitmap bitmap, RectF rectRoi) {
        // Draws straight into the frame bitmap, so the pixels of the image data object held by the
        // view model change too.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mFaceRectStroke);
        paint.setColor(getRectColor());
        paint.setStrokeJoin(Paint.Join.MITER);
        Path path = new Path();
        path.addRect(rectRoi, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    /**
     * With no view model attached, this only sets an already null field.
     */
    public void disposeViewModel() {
        if (mViewModel != null) {
            mViewModel.getImageData().removeObserver(mImageObserver);
            mViewModel.getSessionState().removeObserver(mSessionStateObserver);
        }
        mViewModel = null;
    }

    /**
     * Reuses the attached view model or fetches the activity-scoped one, so this view reads the
     * same instance that other code fetching VelterenCameraViewModel from this activity writes to.
     * Observing again with a different activity, without disposeViewModel first, throws
     * IllegalArgumentException because each observer is still bound to the first owner.
     */
    public void initViewModel(@NonNull FlutterFragmentActivity activity) {
        if (mViewModel == null) {
            VelterenViewModelFactory factory = new VelterenViewModelFactory();
            mViewModel = new ViewModelProvider(activity, factory).get(VelterenCameraViewModel.class);
        }
        // The same observer pair is kept, so disposeViewModel can remove it.
        mViewModel.getImageData().observe(activity, mImageObserver);
        mViewModel.getSessionState().observe(activity, mSessionStateObserver);
    }

    public void setFaceRectColor(@NonNull String faceRectColor) {
        mFaceRectColor = faceRectColor;
    }

    public void setFaceRectStroke(float faceRectStroke) {
        mFaceRectStroke = faceRectStroke;
    }

    public void setHideFaceRect(boolean hideFaceRect) {
        mHideFaceRect = hideFaceRect;
    }
}
