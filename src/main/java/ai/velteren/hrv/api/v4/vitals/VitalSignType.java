package ai.velteren.hrv.api.v4.vitals;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that holds one of the {@link VitalSignTypes} values.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VitalSignType {
}
