/*
 * Carries a frame's red, green and blue as immutable ints through a Parcel, read back by the
 * Parcel constructor that CREATOR calls.
 */
package ai.velteren.hrv.processor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The three values the processor reports for a frame, carried with the frame.
 */
public class ImageRgb implements Parcelable {
    private final int red;
    private final int green;
    private final int blue;

    public ImageRgb(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    protected ImageRgb(Parcel in) {
        // The read order must match the writes in writeToParcel; the Parcel keeps bare ints
        // without names, so swapping two reads silently swaps the channels.
        red = in.readInt();
        green = in.readInt();
        blue = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(red);
        dest.writeInt(green);
        dest.writeInt(blue);
    }

    /**
     * Android looks up this field by name when unparcelling.
     */
    public static final Creator<ImageRgb> CREATOR = new Creator<ImageRgb>() {
        @Override
        public ImageRgb createFromParcel(Parcel in) {
            return new ImageRgb(in);
        }

        @Override
        public ImageRgb[] newArray(int size) {
            return new ImageRgb[size];
        }
    };
}
