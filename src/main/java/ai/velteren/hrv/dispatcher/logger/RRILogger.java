/*
 * Writes lists of R-R intervals into a folder chosen by setPath.
 */
package ai.velteren.hrv.dispatcher.logger;

import ai.velteren.hrv.api.RRIValue;

import java.util.List;

public interface RRILogger {
    void setPath(String path);

    void log(List<RRIValue> list);
}
