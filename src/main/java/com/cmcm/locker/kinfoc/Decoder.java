/*
 * Turns a little-endian byte stream back into ReportRecord objects using registered table schemas.
 * Each record is a 2-byte table id, then the schema's packed boolean bytes, then each non-boolean
 * column in schema order; boolean columns take their values from those packed bits. With a null
 * output list it only counts records and skips payloads. Decoding stops at the first unknown table
 * id, and any exception ends decoding while keeping the count reached so far.
 */
package com.cmcm.locker.kinfoc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class Decoder {
    private final boolean debug;
    private final Charset utf8 = Charset.forName("UTF-8");
    private final ConcurrentHashMap<Short, TableSchema> tables = new ConcurrentHashMap<Short, TableSchema>();

    public Decoder(boolean debugMode) {
        debug = debugMode;
    }

    public void addTables(Collection<TableSchema> data) {
        for (TableSchema s : data) tables.put(s.id, s);
    }

    public int decode(byte[] buffer, int offset, int count, ArrayList<ReportRecord> output) {
        // Returns the number of complete records read; null or empty input yields 0.
        if (buffer == null || count <= 0) return 0;

        int result = 0;
        try {
            ByteBuffer in = ByteBuffer.wrap(buffer, offset, count);
            in.order(ByteOrder.LITTLE_ENDIAN);

            // One scratch array is reused for every variable-length column; without output it
            // stays empty because those bytes are skipped, not read.
            byte[] textb = output != null ? new byte[1024] : new byte[0];
            // More than two bytes must remain, so a trailing table id with no body is left unread
            // and logged as remaining bytes.
            while (in.remaining() > 2) {
                short id = in.getShort();
                TableSchema schema = tables.get(id);
                if (schema == null) {
                    Log.w("Decoder", "invalid table: " + id);
                    break;
                }

                int total = schema.getColumnCount();
                ReportRecord record = output != null ? new ReportRecord(schema.name, total) : null;

                // Boolean columns are packed into whole bytes: a schema with 10 bits reads (10 +
                // 7) / 8 = 2 bytes ahead of the other columns.
                int bitc = (schema.getBitCount() + 7) / 8;
                BitArray bits = null;
                try {
                    if (bitc > 0) {
                        if (record != null) {
                            bits = new BitArray(bitc * 8);
                            in.get(bits.getBits());
                        } else {
                            skipBytes(in, bitc);
                        }
                    }

                    int bitIndex = 0;
                    for (int i = 0; i < total; i++) {
                        TableSchema.Column column = schema.getColumn(i);
                        switch (column.type) {
                        case 3: { // int
                            int v = in.getInt();
                            if (record != null) record.put(column.name, v);
                        } break;

                        case 5: { // short
                            short v = in.getShort();
                            if (record != null) record.put(column.name, v);
                        } break;

                        case 2: { // byte
                            byte v = in.get();
                            if (record != null) record.put(column.name, v);
                        } break;

                        case 4: { // long
                            long v = in.getLong();
                            if (record != null) record.put(column.name, v);
                        } break;

                        case 0: { // binary, stored as hex text
                            // Binary and string columns are a 2-byte length followed by that many
                            // bytes.
                            int len = in.getShort();
                            if (record != null) {
                                textb = growBuffer(textb, len);
                                in.get(textb, 0, len);
                                record.put(column.name, IoUtils.bytesToHex(textb, 0, len));
                            } else {
                                skipBytes(in, len);
                            }
                        } break;

                        case 6: { // xor-masked UTF-8 string
                            int len = in.getShort();
                            if (record != null) {
                                textb = growBuffer(textb, len);
                                in.get(textb, 0, len);
                                // String bytes are stored XOR-masked; unmasking in place restores
                                // the UTF-8 bytes before they are decoded.
                                xorBytes(textb, len);
                                record.put(column.name, new String(textb, 0, len, utf8));
                            } else {
                                skipBytes(in, len);
                            }
                        } break;

                        case 1: { // bool, taken from the bit array
                            // bitIndex counts boolean columns in schema order, so the n-th boolean
                            // column reads bit n of the packed bytes.
                            if (bits != null) record.put(column.name, bits.get(bitIndex) ? (byte)1 : (byte)0);
                            bitIndex++;
                        } break;
                        }
                    }
                } catch (Throwable e) {
                    Log.e("Decoder", "decode failed: " + schema.name, e);
                    // Rethrown so the outer handler ends the loop; the partly filled record is
                    // neither added nor counted.
                    throw e;
                }

                if (output != null && record != null)
                    output.add(record);

                result++;

                if (debug) {
                    String x = record != null ? (", " + record.toFormattedString(schema)) : "";
                    Log.i("Decoder", "found table: " + schema.name + x);
                }
            }

            int rem = in.remaining();
            // Nonzero when an unknown table id stopped the loop or when one or two bytes trail the
            // last record.
            if (rem != 0) Log.w("Decoder", "remain " + rem + " bytes!");
        } catch (Throwable e) {
            Log.e("Decoder", "get count failed!", e);
        }
        return result;
    }

    protected static void xorBytes(byte[] buffer, int len) {
        for (int i = 0; i < len; i++) buffer[i] ^= 0x88;
    }

    public static byte[] growBuffer(byte[] buffer, int minLength) {
        if (minLength > buffer.length) {
            // Returns a fresh, larger array without copying, which is enough because callers fill
            // it from position 0 right after; a 1024-byte array asked for 1500 becomes 2048.
            int newSize = Math.max(minLength, buffer.length * 2);
            return new byte[newSize];
        }
        return buffer;
    }

    public static void skipBytes(ByteBuffer buffer, int byteCount) {
        // Advances eight bytes at a time and then one at a time: skipping 19 bytes takes two
        // getLong calls and three get calls.
        for (int i = 0, c = byteCount / 8; i < c; i++) buffer.getLong();
        for (int i = 0, c = byteCount % 8; i < c; i++) buffer.get();
    }
}
