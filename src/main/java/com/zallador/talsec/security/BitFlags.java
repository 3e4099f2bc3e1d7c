/*
 * Holds a small byte array of threat bits loaded from DeviceIdentity. The whole array is written
 * back after each change made through updateBit or setFlag; setBit and clearBit alone do not
 * persist.
 */
package com.zallador.talsec.security;

import java.nio.ByteBuffer;

public class BitFlags {
    public final byte[] bits;
    public final DeviceIdentity identity;

    public BitFlags(final DeviceIdentity identity) {
        this.identity = identity;
        // Two zero bytes when nothing is stored yet, giving two groups of eight bits.
        this.bits = identity.loadKey();
    }

    public ByteBuffer asReadOnlyBuffer() {
        // The view shares the backing array, so later bit changes show through it.
        return ByteBuffer.wrap(bits).asReadOnlyBuffer();
    }

    public final void clearBit(final int groupIndex, final int bitIndex) {
        // For bitIndex 3 the mask is ~0b1000, so the AND clears only bit 3. groupIndex must lie
        // inside the array.
        int mask = 1 << bitIndex ^ 0xFFFFFFFF;
        bits[groupIndex] = (byte) (bits[groupIndex] & mask);
    }

    public final void updateBit(final int groupIndex, final int bitIndex, final boolean value) {
        if (value) setBit(groupIndex, bitIndex);
        else clearBit(groupIndex, bitIndex);
        persist();
    }

    public void setFlag(final ThreatFlags.Flag flag, final boolean value) {
        this.updateBit(flag.byteIndex, flag.bitIndex, value);
    }

    public final void persist() {
        this.identity.saveKey(bits);
    }

    public final void setBit(final int groupIndex, final int bitIndex) {
        bits[groupIndex] = (byte) (1 << bitIndex | bits[groupIndex]);
    }
}
