/*
 * Builds an image manipulator by creating a RenderScript context and wrapping a
 * GpuYuvToRotatedRgbPPG script in a RenderScriptImageManipulator. Each call creates its own
 * context and script.
 */
package ai.velteren.hrv.imagemanipulation;

import ai.velteren.hrv.imagemanipulation.api.ImageManipulator;
import ai.velteren.hrv.scripts.GpuYuvToRotatedRgbPPG;

import android.content.Context;
import android.renderscript.RenderScript;

public class ImageManipulatorFactory {
    public static ImageManipulator createGpuImageManipulatorPPG(Context context) {
        RenderScript rsContext = RenderScript.create(context);
        GpuYuvToRotatedRgbPPG script = new GpuYuvToRotatedRgbPPG(rsContext);
        return new RenderScriptImageManipulator(script);
    }

    /**
     * Builds the same script type and wrapper as createGpuImageManipulatorPPG.
     */
    public static ImageManipulator createGpuImageManipulatorRPPG(Context context) {
        RenderScript rsContext = RenderScript.create(context);
        GpuYuvToRotatedRgbPPG script = new GpuYuvToRotatedRgbPPG(rsContext);
        return new RenderScriptImageManipulator(script);
    }
}
