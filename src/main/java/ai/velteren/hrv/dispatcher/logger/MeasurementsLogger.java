/*
 * Builds an in-memory CSV of vital-sign rows and writes it to a new timestamped file in a chosen
 * directory. A caller sets the directory, appends rows and then saves. The first append after
 * construction or after a save writes the header and restarts the Index column at 0. Saving always
 * drops the buffer, so the next append begins a new file. Absent values become "NaN" and enum
 * values become their ordinal. Subclasses supply only the tag used in the file name.
 */
package ai.velteren.hrv.dispatcher.logger;

import ai.velteren.hrv.Utils;
import ai.velteren.hrv.api.HealthMonitorReport;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class MeasurementsLogger {
    /**
     * Null when setDirectory could not create the folder; saveToFile then writes nothing until a
     * later setDirectory succeeds.
     */
    private String directory;
    /**
     * Null means no row has been appended since the last save; appendRow uses that to decide when
     * to write a fresh header.
     */
    private String csvBuffer;
    private int rowCount;

    MeasurementsLogger() {

    }

    private String getPnsZoneCode(HealthMonitorReport reportData) {
        return null != reportData.getPNSZone() ?
                String.valueOf(reportData.getPNSZone().ordinal()) : "NaN";
    }

    /**
     * Zero prints as "0". Anything below 1, including negatives, keeps two decimals, so 0.456
     * gives "0.46". Larger values are rounded to whole numbers.
     */
    private String getCsvNumberString(Double number) {
        if(null == number) {
            return "NaN";
        } else {
            String format = "%1.0f";
            if(0 == number) {
                format = "%1.0f";
            } else if(1 > number){
                format = "%.2f";
            } else {
                // The digit count becomes the width: 123.7 has log10 of about 2.09, so len is 3
                // and "%3.0f" gives "124". A width is only a minimum, so digits are never cut.
                int len = ((int)Math.log10(number)) + 1;
                format = "%" + len + ".0f";
            }

            return String.format(Locale.US, format, number);
        }
    }

    private String getSnsZoneCode(HealthMonitorReport reportData) {
        return null != reportData.getSNSZone() ?
                String.valueOf(reportData.getSNSZone().ordinal()) : "NaN";
    }

    /**
     * Null gives "NaN"; otherwise the column holds whatever Utils.doubleToInteger returns, printed
     * as text.
     */
    private String getIntegerString(Double number) {
        if(null == number) {
            return "NaN";
        } else {
            return String.valueOf(Utils.doubleToInteger(number));
        }
    }

    private String getStressLevelCode(HealthMonitorReport reportData) {
        return null != reportData.getStressLevel() ?
                String.valueOf(reportData.getStressLevel().ordinal()) : "NaN";
    }

    /**
     * The header has 25 columns, and appendRow must build its values in exactly this order; adding
     * a column means changing both places.
     */
    private void startNewDataBuffer() {
        rowCount = 0;
        csvBuffer = "Index,Time,HeartRate,BreathingRate,OxygenSaturation,SDNN,StressLevel,StressIndex,BloodPressureSYS,BloodPressureDIA,MeanRRI,RMSSD,SD1,SD2,PRQ,PNSIndex,PNSZone,SNSIndex,SNSZone,WellnessIndex,WellnessLevel,LFHF,WarningsErrorsCode,BatteryLevel,Temperature";
    }

    private String getWellnessLevelCode(HealthMonitorReport reportData) {
        return null != reportData.getWellnessLevel() ?
                String.valueOf(reportData.getWellnessLevel().ordinal()) : "NaN";
    }

    /**
     * Does nothing without both rows and a directory. The name has one-second resolution, so a
     * second save with the same tag in the same second finds the file already there; createNewFile
     * returns false and those rows are not written. IO errors are swallowed.
     */
    void saveToFile() {
        if(null == csvBuffer || null == directory) {
            return;
        }
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            // The name is a fixed prefix, the subclass tag and the current local time, with dashes
            // and an underscore in place of characters that file systems may reject.
            String filename = "AppLogFile_Android_4.8.2(2)_"+getLogTag()+"_" + format.format(new Date()) + ".csv";
            File file = new File(directory + File.separator + filename);
            if(file.createNewFile())
            {
                try (Writer fw = new FileWriter(file)) {
                    fw.write(csvBuffer);
                }
            }
        } catch (IOException ignore) {

        } finally {
            // Runs on every path past the null check, including failures, so rows that were not
            // written are discarded rather than carried into the next file.
            csvBuffer = null;
        }
    }

    /**
     * Placed between underscores in the file name, keeping logs from different subclasses apart.
     */
    abstract String getLogTag();

    /**
     * Index is rowCount, which counts from 0 within the current buffer. eventCodes is only read
     * here; clearing it is the caller's job.
     */
    void appendRow(HealthMonitorReport reportData,
                   @Nullable Integer batteryLevel,
                   @NonNull List<Integer> eventCodes) {
        if(null == csvBuffer) {
            startNewDataBuffer();
        }
        // SimpleDateFormat reads "S" as milliseconds, and five of them zero-pad to five digits, so
        // 42 ms prints as "00042".
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSS", Locale.US);
        String time = format.format(new Date());
        // batteryLevel fills the BatteryLevel column, and Temperature is always "NaN". Several event
        // codes are joined with '-', e.g. [7, 12] gives "7-12".
        csvBuffer += "\n" + rowCount + "," +
                time + "," +
                getIntegerString(reportData.getHeartRate()) + "," +
                getIntegerString(reportData.getBreathingRate()) + "," +
                getIntegerString(reportData.getOxygenSaturation()) + "," +
                getCsvNumberString(reportData.getSdnn()) + "," +
                getStressLevelCode(reportData) + "," +
                getIntegerString(reportData.getStressIndex()) + "," +
                (null == reportData.getBloodPressure() ? "NaN" : reportData.getBloodPressure().getSystolic()) + "," +
                (null == reportData.getBloodPressure() ? "NaN" : reportData.getBloodPressure().getDiastolic()) + "," +
                (null == reportData.getMeanRRI() ? "NaN" : reportData.getMeanRRI()) + "," +
                (null == reportData.getRMSSD() ? "NaN" : reportData.getRMSSD()) + "," +
                (null == reportData.getSD1() ? "NaN" : reportData.getSD1()) + "," +
                (null == reportData.getSD2() ? "NaN" : reportData.getSD2()) + "," +
                (null == reportData.getPRQ() ? "NaN" : reportData.getPRQ()) + "," +
                (null == reportData.getPNSIndex() ? "NaN" : reportData.getPNSIndex()) + "," +
                getPnsZoneCode(reportData) + "," +
                (null == reportData.getSNSIndex() ? "NaN" : reportData.getSNSIndex()) + "," +
                getSnsZoneCode(reportData) + "," +
                (null == reportData.getWellnessIndex() ? "NaN" : reportData.getWellnessIndex()) + "," +
                getWellnessLevelCode(reportData) + "," +
                (null == reportData.getLFHF() ? "NaN" : reportData.getLFHF()) + "," +
                (eventCodes.size() > 0 ? TextUtils.join("-", eventCodes) : "NaN") + "," +
                (null == batteryLevel ? "NaN" : batteryLevel) + "," +
                "NaN";
        rowCount++;
    }

    /**
     * A path that already exists is kept as is. If it is missing and mkdirs fails, directory
     * becomes null and later saves are skipped.
     */
    void setDirectory(String directory) {
        this.directory = directory;
        File file = new File(this.directory);
        if (!file.exists() && !file.mkdirs()) {
            this.directory = null;
        }
    }
}
