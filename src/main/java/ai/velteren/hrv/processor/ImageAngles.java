/*
 * Carries a frame's roll, pitch and yaw as immutable floats through a Parcel; the Parcel
 * constructor reads them in the order writeToParcel writes them, and CREATOR calls that
 * constructor.
 */
package ai.velteren.hrv.processor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The three values the processor reports for a frame, carried with the frame.
 */
public class ImageAngles implements Parcelable {
    private final float roll;
    private final float pitch;
    private final float yaw;

    public ImageAngles(float roll, float pitch, float yaw) {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    protected ImageAngles(Parcel in) {
        // Reads must stay in the order roll, pitch, yaw to match writeToParcel; the Parcel stores
        // bare floats without names, so another order would silently swap the values.
        roll = in.readFloat();
        pitch = in.readFloat();
        yaw = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(roll);
        dest.writeFloat(pitch);
        dest.writeFloat(yaw);
    }

    public static final Creator<ImageAngles> CREATOR = new Creator<ImageAngles>() {
        @Override
        public ImageAngles createFromParcel(Parcel in) {
            return new ImageAngles(in);
        }

        @Override
        public ImageAngles[] newArray(int size) {
            return new ImageAngles[size];
        }
    };
}
