/*
 * Writes R-R intervals as "RRi.csv" in the folder given by setPath, with a Time,RRi header and one
 * row per interval.
 */
package ai.velteren.hrv.dispatcher.logger;

import ai.velteren.hrv.api.RRIValue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

public class RRILoggerImpl implements RRILogger {
    private String path;

    /**
     * Empty lists write nothing. createNewFile returns false when RRi.csv already exists, so only
     * the first non-empty list for a folder is written. IO errors are swallowed.
     */
    private void writeRriCsv(List<RRIValue> rriList) {

            try {
                if(rriList.isEmpty()) {
                    return;
                }
            File csvFile = new File(path + File.separator + "RRi.csv");
            if (csvFile.createNewFile()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Time,RRi");
                sb.append("\n");
                for (RRIValue rriValue : rriList) {
                    // Timestamps keep three decimals in US format, so 1.5 prints as "1.500".
                    sb.append(String.format(Locale.US, "%.3f", rriValue.getTimestamp()));
                    sb.append(",");
                    sb.append(rriValue.getInterval());
                    sb.append("\n");
                }
                try (Writer csvWriter = new FileWriter(csvFile)) {
                    csvWriter.write(sb.toString());
                }
            }
        } catch (IOException ignore) {

        }
    }

    @Override
    public void setPath(String path) {
        this.path = path;
        File folder = new File(this.path);
        // If the folder is missing and cannot be created, path becomes null.
        if (!folder.exists() && !folder.mkdirs()) {
            this.path = null;
        }
    }

    @Override
    public void log(List<RRIValue> list) {
        if (list == null) { return; }
        writeRriCsv(list);
    }
}
