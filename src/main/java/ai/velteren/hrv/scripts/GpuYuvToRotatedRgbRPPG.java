/*
 * Converts a three-plane YUV camera Image into an ARGB_8888 Bitmap rotated by a multiple of 90
 * degrees, using its own RenderScript kernel. process copies each plane into reusable arrays and
 * allocations, runs the kernel variant for the rotation over the output allocation, and copies the
 * result into the bitmap. configure rebuilds the bitmap, launch bounds, input allocations and
 * kernel globals only on the first call or when size or rotation changes. One Bitmap object is
 * returned for every frame of a configuration, so each call overwrites the previous result.
 */
package ai.velteren.hrv.scripts;

import ai.velteren.hrv.ScriptC_yuv2rotated_rgb_rppg;

import android.graphics.Bitmap;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

import java.nio.ByteBuffer;

/**
 * Convert Camera Image to Bitmap
 */
public class GpuYuvToRotatedRgbRPPG implements ImageProcessingScript {
    private final RenderScript renderScript;
    private final ScriptC_yuv2rotated_rgb_rppg script;

    /**
     * The input allocations mirror the plane byte arrays; the output allocation is backed by
     * outputBitmap.
     */
    private Allocation yAllocation, uAllocation, vAllocation, outputAllocation;
    private byte[] yBytes, uBytes, vBytes;

    private Bitmap outputBitmap;
    private Script.LaunchOptions launchOptions;
    /**
     * Written only by configure, so a frame with another rotation triggers reconfiguration.
     */
    private int rotationDegrees;
    private int lastWidth;
    private int lastHeight;
    private FormatConvertRotate rotator;

    public GpuYuvToRotatedRgbRPPG(RenderScript rs) {
        renderScript = rs;
        script = new ScriptC_yuv2rotated_rgb_rppg(renderScript);
        // yBytes is configured in the 1st method call
    }

    /**
     * Sizes everything from the current frame: each plane array takes its buffer's remaining byte
     * count, so later frames are expected to have the same plane sizes.
     */
    private void configure(Image.Plane[] planes, int width, int height,
                          ByteBuffer yBuff, ByteBuffer uBuff, ByteBuffer vBuff, int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
        int yStride = planes[0].getRowStride();
        int uvStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        launchOptions = new Script.LaunchOptions();
        // For 90 and 270 the output swaps dimensions: a 640x480 frame gives a 480x640 bitmap,
        // launched over x 0..480 and y 0..640. Other values, including 360, keep width by height.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            outputBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            launchOptions.setX(0, height);
            launchOptions.setY(0, width);
        } else {
            outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            launchOptions.setX(0, width);
            launchOptions.setY(0, height);
        }
        outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Type.Builder y8TypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
        Type.Builder uv8TypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));

        yBytes = new byte[yBuff.remaining()];
        uBytes = new byte[uBuff.remaining()];
        vBytes = new byte[vBuff.remaining()];

        // Y is 2D and one row stride wide; stride 640 with 307200 bytes gives 640 by 480. U and V
        // are 1D, and the kernel receives the UV row and pixel strides to index them.
        y8TypeBuilder.setX(yStride).setY(yBytes.length / yStride);
        yAllocation = Allocation.createTyped(renderScript, y8TypeBuilder.create());
        uv8TypeBuilder.setX(uBytes.length);
        uAllocation = Allocation.createTyped(renderScript, uv8TypeBuilder.create());
        uv8TypeBuilder.setX(vBytes.length);
        vAllocation = Allocation.createTyped(renderScript, uv8TypeBuilder.create());

        script.set_ypsIn(yAllocation);
        script.set_uIn(uAllocation);
        script.set_vIn(vAllocation);
        // The kernel gets the unrotated frame size; only the launch bounds use the rotated size.
        script.set_width(width);
        script.set_height(height);
        script.set_uvRowStride(uvStride);
        script.set_uvPixelStride(uvPixelStride);
    }


    @Override
    public Bitmap process(Image image, int width, int height, int rotationDegrees) {
        if (image == null) return null;
        try {
            // getPlanes throws IllegalStateException on a closed Image, which the catch below
            // turns into a null result.
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer yBuff = planes[0].getBuffer();
            ByteBuffer uBuff = planes[1].getBuffer();
            ByteBuffer vBuff = planes[2].getBuffer();

            // Reconfigures on first use, while outputBitmap is null, or when width, height or
            // rotation differ from the last frame.
            if (width != lastWidth || height != lastHeight || outputBitmap == null || this.rotationDegrees != rotationDegrees) {
                configure(planes, width, height, yBuff, uBuff, vBuff, rotationDegrees);
                FormatConvertRotate rotator;
                switch (rotationDegrees) {
                    case 0:
                    case 360:
                        rotator = new FormatConvertRotate0();
                        break;
                    case 90:
                        rotator = new FormatConvertRotate90();
                        break;
                    case 180:
                        rotator = new FormatConvertRotate180();
                        break;
                    case 270:
                        rotator = new FormatConvertRotate270();
                        break;
                    // Rotations other than 0, 90, 180, 270 or 360 use the 90-degree kernel.
                    default:
                        rotator = new FormatConvertRotate90();

                }
                this.rotator = rotator;
            }

            lastWidth = width;
            lastHeight = height;

            // Each get fills its whole array, so each buffer needs at least as many bytes as at
            // configuration.
            yBuff.get(yBytes);
            uBuff.get(uBytes);
            vBuff.get(vBytes);

            yAllocation.copyFrom(yBytes);
            uAllocation.copyFrom(uBytes);
            vAllocation.copyFrom(vBytes);

            rotator.convert();

            outputAllocation.copyTo(outputBitmap);
            return outputBitmap;
        } catch (IllegalStateException e) {
            // skip the frame
            return null;
        }
    }

    /**
     * Each implementation runs one rotation-specific kernel. Being inner classes, they read
     * outputAllocation and launchOptions when called, so they follow the latest configure.
     */
    private interface FormatConvertRotate {
        void convert();
    }

    private class FormatConvertRotate0 implements FormatConvertRotate {
        @Override
        public void convert() {
            script.forEach_doConvert_0(outputAllocation, launchOptions);
        }
    }

    private class FormatConvertRotate90 implements FormatConvertRotate {
        @Override
        public void convert() {
            script.forEach_doConvert_90(outputAllocation, launchOptions);
        }
    }

    private class FormatConvertRotate180 implements FormatConvertRotate {
        @Override
        public void convert() {
            script.forEach_doConvert_180(outputAllocation, launchOptions);
        }
    }

    private class FormatConvertRotate270 implements FormatConvertRotate {
        @Override
        public void convert() {
            script.forEach_doConvert_270(outputAllocation, launchOptions);
        }
    }
}
