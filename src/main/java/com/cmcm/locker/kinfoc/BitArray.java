/*
 * Packs boolean flags into a byte array, lowest bit first in each byte, so index 9 is bit 1 of
 * byte 1; get and set check bounds against the rounded-up capacity, so indexes past the requested
 * count but inside the last byte are accepted.
 */
package com.cmcm.locker.kinfoc;

public class BitArray {
    protected final byte[] bits;

    public BitArray(int bitcount) {
        // Rounds up to whole bytes, e.g. 10 bits need (10 + 7) / 8 = 2 bytes.
        int bytes = (bitcount + 7) / 8;
        bits = new byte[bytes];
    }

    public byte[] getBits() {
        return bits;
    }

    public boolean get(int index) {
        if (index < 0 || index >= (bits.length * 8))
            throw new IndexOutOfBoundsException("invalid index: " + index);

        int byteIndex = index / 8;
        int bitIndex = index % 8;

        return (bits[byteIndex] & (1 << bitIndex)) != 0;
    }

    public void set(int index, boolean value) {
        if (index < 0 || index >= (bits.length * 8))
            throw new IndexOutOfBoundsException("invalid index: " + index);

        int byteIndex = index / 8;
        int bitIndex = index % 8;

        if (value) bits[byteIndex] |= 1 << bitIndex;
        else bits[byteIndex] &= ~(1 << bitIndex);
    }
}
