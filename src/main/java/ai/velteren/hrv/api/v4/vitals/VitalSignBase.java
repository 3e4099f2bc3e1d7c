/*
 * Common base for the typed vital sign classes. It stores a VitalSignType code with a value of
 * type T, and getValue narrows Object to T.
 */
package ai.velteren.hrv.api.v4.vitals;

abstract class VitalSignBase<T> implements VitalSign {
    @VitalSignType
    final private int type;
    final private T value;

    public VitalSignBase(@VitalSignType int type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    @VitalSignType
    public int getType() {
        return type;
    }

    @Override
    public T getValue() {
        return value;
    }
}
