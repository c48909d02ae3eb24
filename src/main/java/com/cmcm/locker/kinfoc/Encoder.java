package com.cmcm.locker.kinfoc;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * Writes records in the layout Decoder reads: a 2-byte table id, the packed bool bits, then the
 * other columns in schema order, little-endian.
 */
public class Encoder {
    private static final String SCHEMA_FILE = "kinfoc_schema.txt";
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final boolean debugMode;
    private final SchemaParser tables = new SchemaParser(16);
    /**
     * Released when load ends, successfully or not; encode waits on it.
     */
    private final CountDownLatch loaded = new CountDownLatch(1);

    public Encoder(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void load(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(SCHEMA_FILE);
            tables.parse(in);
            Log.d("Encoder", "load " + tables.size() + " tables");
        } catch (Throwable e) {
            // In debug mode a failed load throws. Otherwise it is only logged, and encode then
            // rejects any record whose table did not get loaded.
            if (debugMode) throw new RuntimeException("load failed " + SCHEMA_FILE, e);
            Log.e("Encoder", "load failed " + SCHEMA_FILE, e);
        } finally {
            IoUtils.closeQuietly(in);
            // Counted down in finally so encode never waits forever, even after a failed load.
            loaded.countDown();
        }
    }

    public Collection<TableSchema> getTables() {
        return tables.values();
    }

    public String getSchema(ReportRecord record) {
        return record.toFormattedString(tables.get(record.name));
    }

    /**
     * Blocks until load has finished; throws if the record's table is not in the schema.
     */
    public void encode(ByteArrayStream buffer, ReportRecord record) {
        try {
            loaded.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while loading schema", e);
        }

        TableSchema schema = tables.get(record.name);
        if (schema == null) throw new IllegalArgumentException("unknown table: " + record.name);

        buffer.writeShort(schema.id);

        int total = schema.getColumnCount();
        // First pass packs every type-1 (bit) column, in schema order, into one bit array. A null
        // value counts as false, and a number counts as true when nonzero.
        BitArray bits = new BitArray(schema.getBitCount());
        int bitIndex = 0;
        for (int i = 0; i < total; i++) {
            TableSchema.Column column = schema.getColumn(i);
            if (column.type == 1) {
                Object v = record.get(column.name);
                bits.set(bitIndex++, v != null && (v instanceof Boolean ? (Boolean) v : IoUtils.toInt(v) != 0));
            }
        }
        buffer.write(bits.getBits());

        // Second pass writes the remaining columns in schema order. Type 1 has no case below, so
        // bits are not written twice.
        for (int i = 0; i < total; i++) {
            TableSchema.Column column = schema.getColumn(i);
            Object v = record.get(column.name);
            switch (column.type) {
            case 0: // binary, given as hex text
                writeBytes(buffer, v != null ? IoUtils.toBytes(v) : EMPTY_BYTES);
                break;
            case 2: // byte
                buffer.write(v != null ? IoUtils.toInt(v) : 0);
                break;
            case 3: // int
                buffer.writeInt(v != null ? IoUtils.toInt(v) : 0);
                break;
            case 4: // int64
                buffer.writeLong(v != null ? IoUtils.toLong(v) : 0L);
                break;
            case 5: // short
                buffer.writeShort(v != null ? IoUtils.toShort(v) : 0);
                break;
            case 6: { // xor-masked UTF-8 string
                byte[] text = v != null ? IoUtils.toText(v).getBytes(IoUtils.UTF8_CHARSET) : EMPTY_BYTES;
                // The mask is applied byte by byte after UTF-8 encoding, so the length prefix is
                // the plain UTF-8 byte count.
                for (int j = 0; j < text.length; j++) text[j] ^= 0x88;
                writeBytes(buffer, text);
            } break;
            }
        }
    }

    /**
     * Fills the 10 header bytes at the start of a packet, little-endian: session id (2), packet
     * length including the header (2, unsigned), table count (2), CRC (4).
     */
    public void fillHeader(int sessionId, byte[] buffer, int length, int tableCount, int crc) {
        // The casts keep only the low 16 bits. A length up to 65535 reads back correctly as
        // unsigned; larger values wrap.
        ByteUtils.putShort(buffer, 0, (short) sessionId, ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putShort(buffer, 2, (short) length, ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putShort(buffer, 4, (short) tableCount, ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putInt(buffer, 6, crc, ByteOrder.LITTLE_ENDIAN);
    }

    private static void writeBytes(ByteArrayStream buffer, byte[] data) {
        // Each variable-size column is a 2-byte length followed by the bytes, so empty data writes
        // just 00 00.
        buffer.writeShort(data.length);
        buffer.write(data);
    }
}
