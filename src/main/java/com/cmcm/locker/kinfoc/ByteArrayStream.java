/*
 * Growable in-memory OutputStream whose multi-byte writes go through ByteUtils in a chosen byte
 * order, little-endian by default. Each write calls ensureCapacity for the new end, copies at the
 * current size and then advances size. getBuffer exposes the backing array, in which only the
 * first getSize() bytes are valid, while toByteArray returns a copy of exactly those bytes.
 */
package com.cmcm.locker.kinfoc;

import java.io.OutputStream;
import java.nio.ByteOrder;

public class ByteArrayStream extends OutputStream {
    private final ByteOrder byteOrder;
    private int size;
    private byte[] buffer;

    public ByteArrayStream(int initialSize) {
        this(initialSize, ByteOrder.LITTLE_ENDIAN);
    }

    public ByteArrayStream(int initialSize, ByteOrder order) {
        this.byteOrder = order;
        // Capacity never starts below 16 bytes, so a request of 0 still gets a 16-byte array.
        buffer = new byte[initialSize <= 16 ? 16 : initialSize];
    }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity > buffer.length) {
            // Growth at least doubles so repeated small writes stay cheap: with 16 bytes and a
            // need for 20 the new array holds 32, while a need for 100 gives exactly 100.
            int newCapacity = Math.max(minCapacity, buffer.length * 2);
            byte newBuffer[] = new byte[newCapacity];
            // Only the written prefix is copied; bytes past size are not carried over.
            System.arraycopy(buffer, 0, newBuffer, 0, size);
            buffer = newBuffer;
        }
    }

    public void setSize(int newSize) {
        if (newSize < 0 || newSize >= buffer.length)
            throw new IllegalArgumentException();
        size = newSize;
    }

    public int getSize() {
        return size;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, size);
        return result;
    }

    @Override public void write(byte[] data) {
        write(data, 0, data.length);
    }

    @Override public void write(byte[] data, int offset, int length) {
        int newSize = size + length;
        ensureCapacity(newSize);
        System.arraycopy(data, offset, buffer, size, length);
        size = newSize;
    }

    @Override public void write(int oneByte) {
        ensureCapacity(size + 1);
        buffer[size++] = (byte) oneByte;
    }

    public final void writeInt(int value) {
        int newSize = size + 4;
        ensureCapacity(newSize);
        ByteUtils.putInt(buffer, size, value, byteOrder);
        size = newSize;
    }

    public final void writeLong(long value) {
        int newSize = size + 8;
        ensureCapacity(newSize);
        ByteUtils.putLong(buffer, size, value, byteOrder);
        size = newSize;
    }

    public final void writeShort(int value) {
        int newSize = size + 2;
        ensureCapacity(newSize);
        ByteUtils.putShort(buffer, size, (short)value, byteOrder);
        size = newSize;
    }

    public final boolean append(ByteArrayStream b) {
        // Appends only the other stream's valid bytes; any failure while growing or copying is
        // swallowed and reported as false.
        try {
            write(b.buffer, 0, b.size);
            return true;
        } catch (Throwable ignored) {}

        return false;
    }
}
