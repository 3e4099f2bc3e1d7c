/*
 * Wraps a RenderScript script named "yuv2rotated_rgb_rppg" and exposes four kernels whose names
 * carry the angles 0, 90, 180 and 270. Every kernel is launched with no input allocation and one
 * output allocation whose element must be four unsigned bytes. Three allocations and four 32-bit
 * values are pushed into script globals through synchronized setters, and those setters must be
 * called before a launch for the values to take effect. Getters return Java-side copies of the
 * last values sent. The four 32-bit setters share one FieldPacker.
 */
package ai.velteren.hrv;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_yuv2rotated_rgb_rppg extends ScriptC {
    /**
     * Kernel slot numbers used by forEach and createKernelID. The suffix order differs from the
     * angle order: doConvert_0 uses slot 1, doConvert_90 uses slot 2, doConvert_180 uses slot 3
     * and doConvert_270 uses slot 4.
     */
    private static final int ___rsExpandKernel_0 = 1;
    private static final int ___rsExpandKernel_1 = 2;
    private static final int ___rsExpandKernel_2 = 3;
    private static final int ___rsExpandKernel_3 = 4;
    /**
     * Java-side copies of the script globals, updated only by the matching setters after setVar
     * returns. Getters therefore report the last value sent, not a value read back from the
     * script.
     */
    private Allocation ypsIn;
    private Allocation uIn;
    private Allocation vIn;
    private long width;
    private long height;
    private long uvPixelStride;
    private long uvRowStride;
    private Element U8_4_rs_element;
    /**
     * One four-byte packer shared by the four 32-bit setters, which reset and refill it on each
     * call; this sharing is why those setters are synchronized.
     */
    private FieldPacker __rs_fp_U32;
    public ScriptC_yuv2rotated_rgb_rppg(RenderScript rs) {
        // Passes both the 32-bit and the 64-bit bitcode so the runtime can load the one matching
        // the device.
        super(rs, "yuv2rotated_rgb_rppg", yuv2rotated_rgb_rppgBitCode.getBitCode32(), yuv2rotated_rgb_rppgBitCode.getBitCode64());
        Element.U32(rs);
        Element.ALLOCATION(rs);
        // Cached element that each forEach_ method uses to reject an output allocation whose
        // element is not four unsigned bytes.
        U8_4_rs_element = Element.U8_4(rs);
    }

    /**
     * Null launch options impose no range, so the kernel runs over the whole output allocation.
     */
    public void forEach_doConvert_0(Allocation aout) {
        forEach_doConvert_0(aout, null);
    }

    public void forEach_doConvert_0(Allocation aout, Script.LaunchOptions sc) {
        // The check runs before the launch, so a mismatched allocation throws RSRuntimeException
        // and no kernel runs.
        if (!aout.getType().getElement().isCompatible(U8_4_rs_element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No input allocation is bound, so the launch is sized by the output alone; any other data
        // the kernel uses must come from the script globals set beforehand.
        forEach(___rsExpandKernel_0, (Allocation) null, aout, null, sc);
    }

    public void forEach_doConvert_180(Allocation aout) {
        forEach_doConvert_180(aout, null);
    }

    public void forEach_doConvert_180(Allocation aout, Script.LaunchOptions sc) {
        if (!aout.getType().getElement().isCompatible(U8_4_rs_element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(___rsExpandKernel_2, (Allocation) null, aout, null, sc);
    }

    public void forEach_doConvert_270(Allocation aout) {
        forEach_doConvert_270(aout, null);
    }

    public void forEach_doConvert_270(Allocation aout, Script.LaunchOptions sc) {
        if (!aout.getType().getElement().isCompatible(U8_4_rs_element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(___rsExpandKernel_3, (Allocation) null, aout, null, sc);
    }

    public void forEach_doConvert_90(Allocation aout) {
        forEach_doConvert_90(aout, null);
    }

    public void forEach_doConvert_90(Allocation aout, Script.LaunchOptions sc) {
        if (!aout.getType().getElement().isCompatible(U8_4_rs_element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(___rsExpandKernel_1, (Allocation) null, aout, null, sc);
    }

    /**
     * Field slot numbers match the setVar slots used by the setters: width 0, height 1,
     * uvPixelStride 2, uvRowStride 3, ypsIn 4, uIn 5, vIn 6.
     */
    public Script.FieldID getFieldID_height() {
        return createFieldID(1, null);
    }

    public Script.FieldID getFieldID_uIn() {
        return createFieldID(5, null);
    }

    public Script.FieldID getFieldID_uvPixelStride() {
        return createFieldID(2, null);
    }

    public Script.FieldID getFieldID_uvRowStride() {
        return createFieldID(3, null);
    }

    public Script.FieldID getFieldID_vIn() {
        return createFieldID(6, null);
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(0, null);
    }

    public Script.FieldID getFieldID_ypsIn() {
        return createFieldID(4, null);
    }

    /**
     * Each kernel ID reuses the slot of the matching forEach_ method.
     */
    public Script.KernelID getKernelID_doConvert_0() {
        return createKernelID(___rsExpandKernel_0, 58, null, null);
    }

    public Script.KernelID getKernelID_doConvert_180() {
        return createKernelID(___rsExpandKernel_2, 58, null, null);
    }

    public Script.KernelID getKernelID_doConvert_270() {
        return createKernelID(___rsExpandKernel_3, 58, null, null);
    }

    public Script.KernelID getKernelID_doConvert_90() {
        return createKernelID(___rsExpandKernel_1, 58, null, null);
    }

    public long get_height() {
        return height;
    }

    public Allocation get_uIn() {
        return uIn;
    }

    public long get_uvPixelStride() {
        return uvPixelStride;
    }

    public long get_uvRowStride() {
        return uvRowStride;
    }

    public Allocation get_vIn() {
        return vIn;
    }

    public long get_width() {
        return width;
    }

    public Allocation get_ypsIn() {
        return ypsIn;
    }

    public synchronized void set_height(long v) {
        // Creates the packer on first use and otherwise rewinds it, so each call sends exactly one
        // 32-bit value.
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        // addU32 accepts 0 to 0xFFFFFFFF. A negative or larger long throws
        // IllegalArgumentException before setVar, which leaves both the script global and the
        // cached field unchanged.
        __rs_fp_U32.addU32(v);
        setVar(1, __rs_fp_U32);
        height = v;
    }

    public synchronized void set_uIn(Allocation v) {
        // Binds the allocation to the script global; the cached field is updated only after setVar
        // returns.
        setVar(5, v);
        uIn = v;
    }

    public synchronized void set_uvPixelStride(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(2, __rs_fp_U32);
        uvPixelStride = v;
    }

    public synchronized void set_uvRowStride(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(3, __rs_fp_U32);
        uvRowStride = v;
    }

    public synchronized void set_vIn(Allocation v) {
        setVar(6, v);
        vIn = v;
    }

    public synchronized void set_width(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(0, __rs_fp_U32);
        width = v;
    }

    public synchronized void set_ypsIn(Allocation v) {
        setVar(4, v);
        ypsIn = v;
    }
}
