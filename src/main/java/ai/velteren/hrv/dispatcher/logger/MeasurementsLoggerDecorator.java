/*
 * Wraps the processor and session dispatchers and copies each vital that passes through into
 * fields, which become HealthMonitorReport rows for a MeasurementsLogger. onMeasuringStart points
 * the logger at the session path, writes a first row with battery level and starts a repeating
 * one-second post on a private HandlerThread. A final report, a processor error or a session error
 * flushes: it cancels the pending posts, writes one last row with battery level and saves the
 * file. Warning and error codes collect in eventCodes until the next row. Processor callbacks
 * update state before forwarding, and session callbacks forward first.
 */
package ai.velteren.hrv.dispatcher.logger;

import ai.velteren.hrv.api.BloodPressureValue;
import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorReport;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.dispatcher.processor.VitalSignsProcessorMessageDispatcher;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors the latest vitals from dispatcher callbacks and logs them as CSV rows: one at start, one
 * per second, and one at each flush. The callbacks and the timer's rows hold this object's lock,
 * as they run on different threads.
 */
public class MeasurementsLoggerDecorator extends MessageDispatcherDecorator {

    /**
     * Holds the CSV buffer between rows; it is only saved by flushReport.
     */
    private final MeasurementsLogger logger;
    /**
     * Bound to the "log_thread" looper, so timer rows run off the callback threads. flushReport
     * cancels its pending posts, and close quits its looper.
     */
    private final Handler handler;
    /**
     * Read only for rows that ask for battery level, which are the start row and flush rows.
     */
    private final BatteryManager batteryManager;

    private Double heartRate;
    private Double oxygenSaturation;
    private Double breathingRate;
    private Double sdnn;
    /**
     * The level and zone fields hold enum ordinals; they are null when a report lacked the value.
     * emitReport passes 0 in place of null.
     */
    private Integer stressLevelOrdinal;
    private Double stressIndex;
    private BloodPressureValue bloodPressure;
    private Integer meanRRI;
    private Integer rmssd;
    private Integer sd1;
    private Integer sd2;
    private Double prq;
    private Double pnsIndex;
    private Integer pnsZoneOrdinal;
    private Double snsIndex;
    private Integer snsZoneOrdinal;
    private Integer wellnessIndex;
    private Integer wellnessLevelOrdinal;
    private Double lfhf;
    /**
     * Codes seen since the last row. Warnings are added only once each, while errors are added
     * every time.
     */
    private final List<Integer> eventCodes = new ArrayList<>();

    /**
     * The numeric fields become null and so log as "NaN". The four ordinals become 0, the same
     * value emitReport uses for null. eventCodes is left intact, so queued codes still reach the
     * next row.
     */
    private void resetReport(){
        heartRate = null;
        oxygenSaturation = null;
        breathingRate = null;
        sdnn = null;
        stressLevelOrdinal = 0;
        stressIndex = null;
        bloodPressure = null;
        meanRRI = null;
        rmssd = null;
        sd1 = null;
        sd2 = null;
        prq = null;
        pnsIndex = null;
        pnsZoneOrdinal = 0;
        snsIndex = null;
        snsZoneOrdinal = 0;
        wellnessIndex = null;
        wellnessLevelOrdinal = 0;
        lfhf = null;
    }

    /**
     * Synchronized because the timer thread calls it while callbacks may be updating fields.
     * Rebuilds a report from the current fields for each row. Clearing eventCodes afterwards puts
     * each code in one row only.
     */
    private synchronized void emitReport(boolean withBatteryLevel){
        HealthMonitorReport report = new HealthMonitorReport(heartRate,
                oxygenSaturation,
                breathingRate,
                sdnn,
                null == stressLevelOrdinal ? 0 : stressLevelOrdinal,
                null,
                stressIndex,
                bloodPressure,
                meanRRI,
                rmssd,
                sd1,
                sd2,
                prq,
                pnsIndex,
                null == pnsZoneOrdinal ? 0 : pnsZoneOrdinal,
                snsIndex,
                null == snsZoneOrdinal ? 0 : snsZoneOrdinal,
                wellnessIndex,
                null == wellnessLevelOrdinal ? 0 : wellnessLevelOrdinal,
                lfhf);
        Integer batteryLevel = null;
        if(withBatteryLevel) {
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        logger.appendRow(report, batteryLevel, eventCodes);
        eventCodes.clear();
    }

    /**
     * Not synchronized itself; each caller already holds the lock. Cancelling posts before saving
     * keeps a queued timer row from starting a new buffer right after the save.
     */
    private void flushReport(){
        handler.removeCallbacksAndMessages(null);//Stop timer
        emitReport(true);//Save last row
        logger.saveToFile();//Save File
        eventCodes.clear();
    }

    /**
     * Every instance starts its own HandlerThread, which runs until close quits its looper.
     */
    public MeasurementsLoggerDecorator(Context context,
                                       MeasurementsLogger logger,
                                       VitalSignsProcessorMessageDispatcher processorDispatcher,
                                       SessionMessageDispatcher sessionDispatcher) {
        super(processorDispatcher, sessionDispatcher);
        this.logger = logger;
        batteryManager = context.getSystemService(BatteryManager.class);

        HandlerThread handlerThread = new HandlerThread("log_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void close() {
        // The timer's thread ends with the decorator.
        handler.getLooper().quitSafely();
        super.close();
    }

    @Override
    public synchronized void onBloodPressure(BloodPressureValue bloodPressureValue) {
        bloodPressure = bloodPressureValue;
        super.onBloodPressure(bloodPressureValue);
    }

    @Override
    public synchronized void onBreathingRate(Double breathingRateValue) {
        breathingRate = breathingRateValue;
        super.onBreathingRate(breathingRateValue);
    }

    @Override
    public synchronized void onHeartRate(Double heartRateValue) {
        heartRate = heartRateValue;
        super.onHeartRate(heartRateValue);
    }

    @Override
    public synchronized void onMeasuringStart(String path) {
        // Clears vitals from any earlier measurement. Rows still join an unsaved buffer from
        // before, continuing its Index.
        resetReport();
        // If the folder cannot be created, the logger keeps collecting rows but saveToFile will
        // skip writing them.
        logger.setDirectory(path);
        emitReport(true);
        //Start timer
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                emitReport(false);
                // Reposts itself, giving one battery-less row about every second until flushReport
                // cancels it.
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(runnable, 1000);
        super.onMeasuringStart(path);
    }

    @Override
    public synchronized void onOxygenSaturation(Double oxygenSaturationValue) {
        oxygenSaturation = oxygenSaturationValue;
        super.onOxygenSaturation(oxygenSaturationValue);
    }

    @Override
    public synchronized void onProcessorError(ErrorData data) {
        // A null error is forwarded without a flush; a real one is logged in the final row, and
        // then the file is saved.
        if(null != data) {
            eventCodes.add(data.getCode());
            flushReport();
        }
        super.onProcessorError(data);
    }

    @Override
    public synchronized void onProcessorWarning(WarningData data) {
        if(null != data) {
            if (!eventCodes.contains(data.getCode())){
                eventCodes.add(data.getCode());
            }
            // This warning wipes the stored vitals, so later timer rows show "NaN" or 0 until new
            // values arrive.
            if (data.getCode() == HealthMonitorCodes.MEASUREMENT_CODE_MISDETECTION_DURATION_EXCEEDS_LIMIT_WARNING) {
                resetReport();
            }
        }
        super.onProcessorWarning(data);
    }

    @Override
    public synchronized void onReport(HealthMonitorReport report) {
        heartRate = report.getHeartRate();
        oxygenSaturation = report.getOxygenSaturation();
        breathingRate = report.getBreathingRate();
        sdnn = report.getSdnn();
        // Enum values are kept as ordinals; a missing enum is stored as null.
        stressLevelOrdinal = null == report.getStressLevel() ? null : report.getStressLevel().ordinal();
        stressIndex = report.getStressIndex();
        bloodPressure = report.getBloodPressure();
        meanRRI = report.getMeanRRI();
        rmssd = report.getRMSSD();
        sd1 = report.getSD1();
        sd2 = report.getSD2();
        prq = report.getPRQ();
        pnsIndex = report.getPNSIndex();
        pnsZoneOrdinal = null == report.getPNSZone() ? null : report.getPNSZone().ordinal();
        snsIndex = report.getSNSIndex();
        snsZoneOrdinal = null == report.getSNSZone() ? null : report.getSNSZone().ordinal();
        wellnessIndex = report.getWellnessIndex();
        wellnessLevelOrdinal = null == report.getWellnessLevel() ? null : report.getWellnessLevel().ordinal();
        lfhf = report.getLFHF();

        // The fields are set first so that the final row saved to the file carries this report's
        // values.
        flushReport();

        super.onReport(report);
    }

    @Override
    public synchronized void onSessionError(ErrorData data) {
        // Unlike the processor callbacks, this forwards first and flushes even when data is null.
        super.onSessionError(data);
        if(null != data) {
            eventCodes.add(data.getCode());
        }
        flushReport();
    }

    @Override
    public synchronized void onSessionWarning(WarningData data) {
        // Only queues the code for the next row; no flush.
        super.onSessionWarning(data);
        if (null != data && !eventCodes.contains(data.getCode())){
                eventCodes.add(data.getCode());
        }
    }
}
