/*
 * Writes the low 2, 4 or 8 bytes of a short, int or long into a caller's array at an offset, with
 * every public method funnelling into one shared loop.
 */
package com.cmcm.locker.kinfoc;

import java.nio.ByteOrder;

/**
 * Writes primitive values into a byte array at a given offset and byte order.
 */
public class ByteUtils {
    public static void putShort(byte[] buf, int offset, short v, ByteOrder order) {
        put(buf, offset, v, 2, order);
    }

    public static void putInt(byte[] buf, int offset, int v, ByteOrder order) {
        put(buf, offset, v, 4, order);
    }

    public static void putLong(byte[] buf, int offset, long v, ByteOrder order) {
        put(buf, offset, v, 8, order);
    }

    private static void put(byte[] buf, int offset, long v, int size, ByteOrder order) {
        boolean little = (order == ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < size; i++) {
            // Byte i always takes bits 8i to 8i+7. Little-endian stores it at offset+i, and any
            // other order mirrors the index: putInt of 0x01020304 big-endian gives 01 02 03 04,
            // while little-endian gives 04 03 02 01.
            buf[offset + (little ? i : size - 1 - i)] = (byte) (v >> (8 * i));
        }
    }
}
