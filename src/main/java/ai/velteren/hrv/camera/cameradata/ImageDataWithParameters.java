/*
 * Adds to the base image data its optional angle and RGB data and a parameters map built once, in
 * the constructor, from one frame's capture metadata. createParameters copies the metadata getters
 * into one data object per key, and null metadata yields an empty map. For parceling, the base
 * class's fields come first, then angles, RGB and parameters, and the Parcel constructor reads
 * them back in that order.
 */
package ai.velteren.hrv.camera.cameradata;

import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.imagedata.RoiData;
import ai.velteren.hrv.camera.CapturedImageMetadata;
import ai.velteren.hrv.processor.ImageAngles;
import ai.velteren.hrv.processor.ImageRgb;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An extension of {@link ImageData} to include {@link CameraParameters} available as metadata when capturing an image.
 */
public class ImageDataWithParameters extends ImageData {

    /**
     * Never null: the constructor sets it to the result of createParameters, which is an empty map
     * rather than null when metadata is missing.
     */
    @NonNull
    private final CameraParameters imageDataParameters;

    @Nullable
    private final ImageAngles imageAngles;

    @Nullable
    private final ImageRgb imageRgb;

    public static final Parcelable.Creator<ImageDataWithParameters> CREATOR = new Parcelable.Creator<ImageDataWithParameters>() {
        @Override
        public ImageDataWithParameters createFromParcel(Parcel in) {
            return new ImageDataWithParameters(in);
        }

        @Override
        public ImageDataWithParameters[] newArray(int size) {
            return new ImageDataWithParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    public ImageAngles getImageAngles() {
        return imageAngles;
    }

    @NonNull
    public CameraParameters getImageDataParameters() {
        return imageDataParameters;
    }

    @Nullable
    public ImageRgb getImageRgb() {
        return imageRgb;
    }

    /**
     * Parameters are built here from the metadata's current values, while the bitmap and ROI go to
     * the base class.
     */
    public ImageDataWithParameters(Bitmap bitmap, RoiData roiData, CapturedImageMetadata capturedImageMetadata, @Nullable ImageAngles imageAngles, @Nullable ImageRgb imageRgb) {
        super(bitmap, roiData);
        this.imageAngles = imageAngles;
        this.imageRgb = imageRgb;
        this.imageDataParameters = createParameters(capturedImageMetadata);
    }

    /**
     * Each readParcelable must match a write in writeToParcel, so a field added in one place must
     * be added at the same position in the other.
     */
    protected ImageDataWithParameters(Parcel in) {
        super(in);
        // Angles and RGB come back as null when null was written.
        this.imageAngles = in.readParcelable(ImageAngles.class.getClassLoader());
        this.imageRgb = in.readParcelable(ImageRgb.class.getClassLoader());
        //noinspection ConstantConditions
        this.imageDataParameters = in.readParcelable(CameraParameter.class.getClassLoader());
    }


    /**
     * Every key is set even when the metadata value behind it is null, so a reader gets a data
     * object whose fields are null or, for white balance gains, 0; only null metadata leaves the
     * map empty.
     */
    private CameraParameters createParameters(CapturedImageMetadata capturedImageMetadata) {
    /*

        Add CameraParameters to this method to make them available as metadata on captured images.
        Make sure to check the metadata class is not null before using it to avoid crashes.

     */

        CameraParameters cameraParameters = new CameraParameters();


        //return empty parameters in case metadata is null
        if (capturedImageMetadata == null) {
            return cameraParameters;
        }

        cameraParameters.setParameter(CameraParameters.WHITE_BALANCE,
                new WhiteBalanceData(
                        capturedImageMetadata.getAutoWhiteBalanceMode(),
                        capturedImageMetadata.getColorCorrectionMode(),
                        capturedImageMetadata.getWhiteBalance()));

        // ISO comes from sensor sensitivity, and exposure pairs the auto-exposure mode with the
        // sensor exposure time.
        cameraParameters.setParameter(CameraParameters.ISO, new IsoData(capturedImageMetadata.getSensorSensitivity()));
        cameraParameters.setParameter(CameraParameters.EXPOSURE, new ExposureData(capturedImageMetadata.getAutoExposureMode(), capturedImageMetadata.getSensorExposureTime()));
        cameraParameters.setParameter(CameraParameters.LUMINANCE, new LuminanceData(capturedImageMetadata.getLuminance()));
        cameraParameters.setParameter(CameraParameters.FOCUS, new FocusData(capturedImageMetadata.getFocusMode()));
        cameraParameters.setParameter(CameraParameters.LENS,
                new LensData(
                        capturedImageMetadata.getLensAperture(),
                        capturedImageMetadata.getLensFocalLength(),
                        capturedImageMetadata.getLensFocusDistance(),
                        capturedImageMetadata.getLensFocusRange()));
        // Sensor data holds only the frame duration; the zoom factor, absent from the metadata's
        // toString row, reaches the parameters here.
        cameraParameters.setParameter(CameraParameters.SENSOR, new SensorData(capturedImageMetadata.getSensorFrameDuration()));
        cameraParameters.setParameter(CameraParameters.ZOOM, new ZoomData(capturedImageMetadata.getZoomFactor()));
        return cameraParameters;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first so that its Parcel constructor, called first through
        // super(in), reads its own fields before this class reads the rest.
        super.writeToParcel(dest, flags);
        // Same order as read in the Parcel constructor
        dest.writeParcelable(imageAngles, flags);
        dest.writeParcelable(imageRgb, flags);
        dest.writeParcelable(imageDataParameters, flags);
    }
}
