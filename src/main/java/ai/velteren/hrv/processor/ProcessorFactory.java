/*
 * Builds the two kinds of processor, each around a VitalSignsSdkDriver whose model files are first
 * copied out of the app assets. createProcessor gives a VitalSignsProcessor whose driver takes its
 * operation mode, quality flag and output folder from the session configurations, plus an
 * enabled-vital-signs bit mask chosen by algorithm type. createFingerEvaluationProcessor gives a
 * DeviceEvaluationProcessor on a PPG driver with image resizing, passing on the session's
 * evaluation frame factor and colour thresholds.
 */
package ai.velteren.hrv.processor;

import ai.velteren.hrv.Utils;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.camera.CapturedImageMetadata;
import ai.velteren.hrv.dispatcher.processor.DeviceEvaluationProcessorMessageDispatcher;
import ai.velteren.hrv.dispatcher.processor.VitalSignsProcessorMessageDispatcher;
import ai.velteren.hrv.driver.vitalsigns.SdkDriver;
import ai.velteren.hrv.driver.vitalsigns.VitalSignsSdkDriver;
import ai.velteren.hrv.processor.api.Processor;
import ai.velteren.hrv.session.DefaultMinimalReportTimeThresholds;
import ai.velteren.hrv.session.SessionConfigurations;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.File;

public final class ProcessorFactory {

    public static final int ALGO_TYPE_PPG = 0;
    public static final int ALGO_TYPE_RPPG = 1;

    /**
     * Creates the external-storage output folder for the recording subject before configuring the
     * driver, so the folder path exists when the driver is built.
     */
    private static SdkDriver createVitalSignsDriver(Context context, int algoType, boolean imageResize, @NonNull SessionConfigurations sessionConfigurations) {
        String outputFolder = createOutputFolder(context, sessionConfigurations.getRecordingSubject());

        // all vital sign bits for RPPG; PPG has bit 6 cleared
        int enabledVitalSigns = algoType == ALGO_TYPE_RPPG ?
                1048575 :
                1048511;

        //init folder assets
        String modelsPath = Utils.copyFromAssetManager(context, "models", "velteren");

        // The mask here is 2^20 − 1 for RPPG, and 2^20 − 1 − 64 for any other algoType, not only
        // PPG.
        return new VitalSignsSdkDriver.Builder(context, modelsPath, algoType)
                .withEnabledVitalSigns(enabledVitalSigns)
                .withOperationMode(sessionConfigurations.getOperationMode())
                .withOutputFolder(outputFolder)
                .withImageResize(imageResize)
                .withMetadataTitles(CapturedImageMetadata.titles)
                .withQuality(sessionConfigurations.isExposeQuality())
                .build();
    }

    private static VitalSignsProcessor createVitalSignsProcessor(Context context,
                                                                 int algoType,
                                                                 VitalSignsProcessorMessageDispatcher dispatcher,
                                                                 boolean processIdleEnabled,
                                                                 boolean imageResize,
                                                                 @NonNull SessionConfigurations sessionConfigurations) {

        SdkDriver driver = createVitalSignsDriver(context, algoType, imageResize, sessionConfigurations);
        // Each processor gets a fresh DefaultMinimalReportTimeThresholds, and the
        // developer-session flag is passed through from the configurations.
        return new VitalSignsProcessor(driver, dispatcher,new DefaultMinimalReportTimeThresholds() ,processIdleEnabled,  sessionConfigurations.isDeveloperSession());
    }

    private static String createOutputFolder(Context context, String relativePath) {
        // The folder is <external storage>/Velteren/<recording subject>. The path is returned whether
        // or not mkdirs succeeds, and mkdirs also returns false when the folder already exists.
        String finalPath = Environment.getExternalStorageDirectory() + File.separator + "Velteren" + File.separator + relativePath;
        File fullPath = new File(finalPath);
        fullPath.mkdirs();
        return fullPath.getPath();
    }

    /**
     * This driver gets only image resizing and none of the output folder, operation mode, metadata
     * titles or quality settings. sessionConfigurations is dereferenced here, so it must be
     * non-null even though it is not annotated, and negative evaluation values select the
     * processor's defaults.
     */
    public static Processor createFingerEvaluationProcessor(@NonNull Context context,
                                                            @NonNull DeviceEvaluationProcessorMessageDispatcher dispatcher,
                                                            boolean processIdleEnabled,
                                                            SessionConfigurations sessionConfigurations) throws HealthMonitorException {
        String modelPath = Utils.copyFromAssetManager(context, "models", "velteren");
        VitalSignsSdkDriver driver = new VitalSignsSdkDriver.Builder(context, modelPath, ALGO_TYPE_PPG)
                .withImageResize(true)
                .build();

        return new DeviceEvaluationProcessor(driver, dispatcher, processIdleEnabled,
                sessionConfigurations.getPpgEvaluationFramesFactor(),
                sessionConfigurations.getPpgEvaluationMaxRedValue(),
                sessionConfigurations.getPpgEvaluationMinBlueValue());
    }

    public static Processor createProcessor(@NonNull Context context,
                                            @NonNull VitalSignsProcessorMessageDispatcher dispatcher,
                                            int algoType,
                                            boolean processIdleEnabled,
                                            boolean imageResize,
                                            @NonNull SessionConfigurations sessionConfigurations) throws HealthMonitorException {
        // A direct delegate to createVitalSignsProcessor, so algoType and imageResize reach the
        // driver builder unchanged.
        return createVitalSignsProcessor(context, algoType, dispatcher, processIdleEnabled, imageResize, sessionConfigurations);
    }

}
