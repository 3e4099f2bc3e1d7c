package ai.velteren.hrv.api.v4.imagedata;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Region of Interest (ROI),
 * while also keeping track of whether the ROI is valid or not (roiValid).
 */
public class RoiData implements Parcelable {
    @Nullable
    private final RectF roi;
    private final boolean roiValid;

    public RoiData(@Nullable RectF roi, boolean roiValid) {
        this.roi = roi;
        this.roiValid = roiValid;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the rectangle first, then the
     * validity byte. Changing one side alone breaks unparceling. Any nonzero byte reads as valid.
     */
    protected RoiData(Parcel in) {
        roi = (RectF) in.readParcelable(RectF.class.getClassLoader());
        roiValid = in.readByte() != 0;
    }

    /**
     * @return Region Of Interest.
     * null in case there is no valid rectangle.
     */
    public RectF getRoi() {
        return roi;
    }

    @Override
    public int describeContents() {
        // Nothing written here holds file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The rectangle may be null; writeParcelable records that, and readParcelable restores
        // null.
        dest.writeParcelable(roi, flags);
        dest.writeByte((byte) (roiValid ? 1 : 0));
    }

    /**
     * Parcelable requires this public static field named CREATOR.
     */
    public static final Creator<RoiData> CREATOR = new Creator<RoiData>() {
        @Override
        public RoiData createFromParcel(Parcel in) {
            return new RoiData(in);
        }

        @Override
        public RoiData[] newArray(int size) {
            return new RoiData[size];
        }
    };

    /**
     * @return an indication for whether the ROI is valid or not
     */
    public boolean isRoiValid() {
        return roiValid;
    }
}
