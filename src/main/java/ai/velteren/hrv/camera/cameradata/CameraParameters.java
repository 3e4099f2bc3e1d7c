/*
 * Stores camera parameter values in a map keyed by CameraParameterType, so get returns each value
 * already cast to the class its key names, or null when nothing is stored. The static keys cover
 * white balance, ISO, exposure, focus, luminance, zoom, lens and sensor. The whole map is parceled
 * with writeMap and rebuilt with readMap, with every key and value going through Java
 * serialization.
 */
package ai.velteren.hrv.camera.cameradata;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CameraParameters implements Parcelable {

    public static CameraParameterType<WhiteBalanceData> WHITE_BALANCE = new CameraParameterType<>("white_balance", WhiteBalanceData.class);
    public static CameraParameterType<IsoData> ISO = new CameraParameterType<>("iso", IsoData.class);
    public static CameraParameterType<ExposureData> EXPOSURE = new CameraParameterType<>("exposure", ExposureData.class);
    public static CameraParameterType<FocusData> FOCUS = new CameraParameterType<>("focus", FocusData.class);
    public static CameraParameterType<LuminanceData> LUMINANCE = new CameraParameterType<>("luminance", LuminanceData.class);
    public static CameraParameterType<ZoomData> ZOOM = new CameraParameterType<>("zoom", ZoomData.class);
    public static CameraParameterType<LensData> LENS = new CameraParameterType<>("lens", LensData.class);
    public static CameraParameterType<SensorData> SENSOR = new CameraParameterType<>("sensor", SensorData.class);

    public static final Parcelable.Creator<CameraParameters> CREATOR = new Parcelable.Creator<CameraParameters>() {
        @Override
        public CameraParameters createFromParcel(Parcel in) {
            return new CameraParameters(in);
        }

        @Override
        public CameraParameters[] newArray(int size) {
            return new CameraParameters[size];
        }
    };

    /**
     * Key that binds a name to the class of the value stored under it. Keys and values are
     * Serializable, so writeMap can parcel them.
     */
    public static class CameraParameterType<T extends CameraParameter> implements Serializable {
        @NonNull
        private final String name;

        private final Class<T> type;

        public CameraParameterType(@NonNull String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Class<T> getType() {
            return type;
        }

        /**
         * Keys are equal when their names are equal; the class is not compared, so two keys with
         * the same name and different classes share one map entry. Comparing by name also lets
         * keys rebuilt from a Parcel, which are new objects, find their entries.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CameraParameterType<?> that = (CameraParameterType<?>) o;
            return name.equals(that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    /**
     * Raw key type because one map holds entries for keys with differing type arguments.
     */
    private Map<CameraParameterType, Object> parameters = new HashMap<>();

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    protected CameraParameters(Parcel in) {
        parameters = new HashMap<>();
        in.readMap(parameters, Object.class.getClassLoader());
    }

    public CameraParameters() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Nullable
    public <T extends CameraParameter> T get(CameraParameterType<T> type) {
        // A missing key and a key stored with a null value both return null.
        if (!parameters.containsKey(type)) {
            return null;
        }
        return (T) parameters.get(type);
    }

    @SuppressWarnings("rawtypes")
    public <T extends CameraParameter> void setParameter(CameraParameterType<T> type, T parameter) {
        // Puts the value under the key's name, replacing any value an equal key stored before.
        parameters.put(type, parameter);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(parameters);
    }
}
