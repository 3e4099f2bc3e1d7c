/*
 * Pairs a frame bitmap with its ROI so both can cross a Parcel together; CREATOR rebuilds an
 * instance through the Parcel constructor.
 */
package ai.velteren.hrv.api.v4.imagedata;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A processed frame and its region of interest.
 */
public class ImageData implements Parcelable {
    private final Bitmap image;
    private final RoiData roiData;

    public ImageData(Bitmap image, RoiData roiData) {
        this.image = image;
        this.roiData = roiData;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the bitmap, then the ROI.
     */
    protected ImageData(Parcel in) {
        image = in.readParcelable(Bitmap.class.getClassLoader());
        roiData = in.readParcelable(RoiData.class.getClassLoader());
    }

    public Bitmap getImage() {
        return image;
    }

    public RoiData getRoiData() {
        return roiData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The bitmap is written first and the ROI second; swapping these lines without also
        // swapping the constructor's reads makes each readParcelable get the other's data.
        dest.writeParcelable(image, flags);
        dest.writeParcelable(roiData, flags);
    }

    /**
     * Android looks up this public static field by name when unparcelling, so it must keep this
     * name.
     */
    public static final Creator<ImageData> CREATOR = new Creator<ImageData>() {
        @Override
        public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };
}
