/*
 * Pairs an integer message type, meant to be one of the MESSAGE_ constants, with an untyped value,
 * both fixed at construction.
 */
package ai.velteren.hrv.processor;

public class AlgoMessage {

    public static final int MESSAGE_HEART_RATE = 0;
    public static final int MESSAGE_BREATHING_RATE = 1;
    public static final int MESSAGE_OXYGEN_SATURATION = 2;
    public static final int MESSAGE_BLOOD_PRESSURE = 3;
    public static final int MESSAGE_ERROR = 4;
    public static final int MESSAGE_WARNING = 5;
    public static final int MESSAGE_RESET = 6;
    public static final int MESSAGE_DONE = 7;

    private final int type;
    /**
     * Nothing here ties the runtime class of the value to the type, and neither field is checked.
     */
    private final Object value;

    public AlgoMessage(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
