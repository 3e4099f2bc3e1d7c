/*
 * Each getter allocates and returns a fresh empty array, so neither the 32-bit target nor the
 * 64-bit target receives any bitcode.
 */
package ai.velteren.hrv;

/**
 * Compiled bitcode of the yuv2rotated_rgb_rppg RenderScript kernel, for 32-bit and 64-bit targets.
 * The RenderScript compiler is not part of this build, so both are empty and the kernel runs only
 * where a RenderScript driver supplies it.
 */
class yuv2rotated_rgb_rppgBitCode {
    static byte[] getBitCode32() {
        return new byte[0];
    }

    static byte[] getBitCode64() {
        return new byte[0];
    }
}
