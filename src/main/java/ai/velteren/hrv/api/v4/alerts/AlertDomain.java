package ai.velteren.hrv.api.v4.alerts;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that holds one of the {@link AlertDomains} values.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AlertDomain {
}
