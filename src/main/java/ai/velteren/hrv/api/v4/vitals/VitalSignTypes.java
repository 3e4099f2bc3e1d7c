/*
 * Integer codes for each vital sign type. VitalSignBase subclasses use them as their type tag, and
 * all() collects them by reflection. Each of the twenty codes is a distinct power of two from 1 to
 * 524288, so any subset ORed into one int keeps one bit per type.
 */
package ai.velteren.hrv.api.v4.vitals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class VitalSignTypes {
    @VitalSignType
    public static final int HEART_RATE = 1;
    @VitalSignType
    public static final int BREATHING_RATE = 2;
    @VitalSignType
    public static final int OXYGEN_SATURATION = 4;
    @VitalSignType
    public static final int SDNN = 8;
    @VitalSignType
    public static final int STRESS_LEVEL = 16;
    @VitalSignType
    public static final int RRI = 32;
    /**
     * Declared ahead of BLOOD_PRESSURE although its value is larger, so source order is not
     * numeric order.
     */
    @VitalSignType
    public static final int STRESS_INDEX = 128;
    @VitalSignType
    public static final int BLOOD_PRESSURE = 64;
    @VitalSignType
    public static final int MEAN_RRI = 256;
    @VitalSignType
    public static final int RMSSD = 512;
    @VitalSignType
    public static final int SD1 = 1024;
    @VitalSignType
    public static final int SD2 = 2048;
    @VitalSignType
    public static final int PRQ = 4096;
    @VitalSignType
    public static final int PNS_INDEX = 8192;
    @VitalSignType
    public static final int PNS_ZONE = 16384;
    @VitalSignType
    public static final int SNS_INDEX = 32768;
    @VitalSignType
    public static final int SNS_ZONE = 65536;
    @VitalSignType
    public static final int WELLNESS_INDEX = 131072;
    @VitalSignType
    public static final int WELLNESS_LEVEL = 262144;
    @VitalSignType
    public static final int LFHF = 524288;

    /**
     * Returns every static int field value declared here, in getDeclaredFields order, which Java
     * leaves unspecified.
     */
    public static List<Integer> all() {
        Field[] allFields = VitalSignTypes.class.getDeclaredFields();
        List<Integer> allStaticIntegerFields = new ArrayList<Integer>();
        for (Field field : allFields) {
            int modifiers = field.getModifiers();
            // Matches on static and primitive int only, so any new static int field here would
            // also be returned.
            if (Modifier.isStatic(modifiers) && field.getType() == Integer.TYPE) {
                try {
                    allStaticIntegerFields.add(field.getInt(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        return allStaticIntegerFields;
    }
}
