/*
 * Java binding for a RenderScript script that turns Y, U and V planes into U8_4 pixels in one of
 * four rotations. Callers set the frame size, the chroma strides and the three input allocations
 * through the setters, then launch one of the doConvert kernels over an output allocation. Each
 * setter writes its value into the script and also caches it for the matching getter. The launches
 * pass no input allocation, so the source planes reach the kernel only through the ypsIn, uIn and
 * vIn globals, which are therefore set before a launch.
 */
package ai.velteren.hrv;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Binding for the yuv2rotated_rgb_ppg script, which converts Y, U and V input
 * allocations to a U8_4 output allocation rotated by 0, 90, 180 or 270 degrees.
 */
public class ScriptC_yuv2rotated_rgb_ppg extends ScriptC {
    /**
     * Java-side copies of the script globals; the getters return these rather than reading values
     * back from the script.
     */
    private long width;
    private long height;
    private long uvPixelStride;
    private long uvRowStride;
    private Allocation ypsIn;
    private Allocation uIn;
    private Allocation vIn;

    /**
     * One 4-byte packer is shared by the four numeric setters, which are synchronized so that two
     * of them cannot reset and refill it at the same time.
     */
    private FieldPacker fieldPacker;
    private Element pixelElement;

    public ScriptC_yuv2rotated_rgb_ppg(RenderScript rs) {
        // The ScriptC base class loads the script under this name from either the 32-bit or the
        // 64-bit bitcode.
        super(rs, "yuv2rotated_rgb_ppg", yuv2rotated_rgb_ppgBitCode.getBitCode32(), yuv2rotated_rgb_ppgBitCode.getBitCode64());
        // The U32 and ALLOCATION elements are created and discarded; only U8_4 is kept, and it is
        // used for the output check.
        Element.U32(rs);
        Element.ALLOCATION(rs);
        pixelElement = Element.U8_4(rs);
    }

    public Script.KernelID getKernelID_doConvert_0() {
        // Kernel slots 1 to 4 map to 0, 90, 180 and 270 degrees. Each slot number also appears in
        // the matching forEach call, so the two must stay in step.
        return createKernelID(1, 58, null, null);
    }

    public void forEach_doConvert_0(Allocation aout) {
        // Null launch options run the kernel over every cell of aout.
        forEach_doConvert_0(aout, (Script.LaunchOptions) null);
    }

    public void forEach_doConvert_0(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(pixelElement)) {
            // An output allocation whose element is not compatible with U8_4 is rejected here,
            // before the kernel is launched.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No input allocation is passed, so the kernel writes aout using only the globals.
        forEach(1, (Allocation) null, aout, null, sc);
    }

    public Script.KernelID getKernelID_doConvert_90() {
        return createKernelID(2, 58, null, null);
    }

    public void forEach_doConvert_90(Allocation aout) {
        forEach_doConvert_90(aout, (Script.LaunchOptions) null);
    }

    public void forEach_doConvert_90(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(2, (Allocation) null, aout, null, sc);
    }

    public Script.KernelID getKernelID_doConvert_180() {
        return createKernelID(3, 58, null, null);
    }

    public void forEach_doConvert_180(Allocation aout) {
        forEach_doConvert_180(aout, (Script.LaunchOptions) null);
    }

    public void forEach_doConvert_180(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(3, (Allocation) null, aout, null, sc);
    }

    public Script.KernelID getKernelID_doConvert_270() {
        return createKernelID(4, 58, null, null);
    }

    public void forEach_doConvert_270(Allocation aout) {
        forEach_doConvert_270(aout, (Script.LaunchOptions) null);
    }

    public void forEach_doConvert_270(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(4, (Allocation) null, aout, null, sc);
    }

    public Script.FieldID getFieldID_width() {
        // Field indices 0 to 6 follow the order of the globals and match the setVar indices used
        // by the setters.
        return createFieldID(0, null);
    }

    public long get_width() {
        return width;
    }

    public synchronized void set_width(long v) {
        // The packer is created on first use and reset on later calls, so each call writes exactly
        // one 4-byte value.
        if (fieldPacker != null) fieldPacker.reset();
        else fieldPacker = new FieldPacker(4);
        // addU32 treats the value as an unsigned 32-bit integer. A long outside 0 to 4294967295 is
        // rejected with IllegalArgumentException before the cached field changes.
        fieldPacker.addU32(v);
        setVar(0, fieldPacker);
        // The cache is updated only after setVar, so a failed write leaves get_width reporting the
        // previous value.
        width = v;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(1, null);
    }

    public long get_height() {
        return height;
    }

    public synchronized void set_height(long v) {
        if (fieldPacker != null) fieldPacker.reset();
        else fieldPacker = new FieldPacker(4);
        fieldPacker.addU32(v);
        setVar(1, fieldPacker);
        height = v;
    }

    public Script.FieldID getFieldID_uvPixelStride() {
        return createFieldID(2, null);
    }

    public long get_uvPixelStride() {
        return uvPixelStride;
    }

    public synchronized void set_uvPixelStride(long v) {
        if (fieldPacker != null) fieldPacker.reset();
        else fieldPacker = new FieldPacker(4);
        fieldPacker.addU32(v);
        setVar(2, fieldPacker);
        uvPixelStride = v;
    }

    public Script.FieldID getFieldID_uvRowStride() {
        return createFieldID(3, null);
    }

    public long get_uvRowStride() {
        return uvRowStride;
    }

    public synchronized void set_uvRowStride(long v) {
        if (fieldPacker != null) fieldPacker.reset();
        else fieldPacker = new FieldPacker(4);
        fieldPacker.addU32(v);
        setVar(3, fieldPacker);
        uvRowStride = v;
    }

    public Script.FieldID getFieldID_ypsIn() {
        return createFieldID(4, null);
    }

    public Allocation get_ypsIn() {
        return ypsIn;
    }

    public synchronized void set_ypsIn(Allocation v) {
        // Allocations are bound directly through setVar, without the packer.
        setVar(4, v);
        ypsIn = v;
    }

    public Script.FieldID getFieldID_uIn() {
        return createFieldID(5, null);
    }

    public Allocation get_uIn() {
        return uIn;
    }

    public synchronized void set_uIn(Allocation v) {
        setVar(5, v);
        uIn = v;
    }

    public Script.FieldID getFieldID_vIn() {
        return createFieldID(6, null);
    }

    public Allocation get_vIn() {
        return vIn;
    }

    public synchronized void set_vIn(Allocation v) {
        // As with the other allocation setters, get_vIn returns the last value passed here, not a
        // value read back from the script.
        setVar(6, v);
        vIn = v;
    }
}
