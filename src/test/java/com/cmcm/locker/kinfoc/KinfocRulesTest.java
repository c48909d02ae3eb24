package com.cmcm.locker.kinfoc;

import android.app.Application;

import com.cmcm.locker.themereport.ThemeApkOpenReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A plain Application, so no app start parses the schema in the background while a test parses one. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class KinfocRulesTest {

    /**
     * Schema text: one table per line, name:id followed by name:type columns.
     */
    private static SchemaParser parse(String text) throws Exception {
        SchemaParser parser = new SchemaParser(4);
        parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        return parser;
    }

    /** Encoder/Decoder: every column type, more than 8 bits and a non-ASCII string survive a round trip. */
    @Test
    public void encodeDecodeRoundTripsEveryColumnType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Encoder encoder = new Encoder(false);
        encoder.load(app);
        // The app schema is loaded first so the latch is released; the test tables are then added
        // through the private field.
        Field tables = Encoder.class.getDeclaredField("tables");
        tables.setAccessible(true);
        ((SchemaParser) tables.get(encoder)).putAll(parse("t_all:900 hex:binary f0:bit f1:bit f2:bit f3:bit f4:bit"
                + " f5:bit f6:bit f7:bit f8:bit f9:bit by:byte sh:short in:int lg:int64 st:string\nt_two:901 s:string n:int\n"));
        ReportRecord all = new ReportRecord("t_all", 20);
        // Mixed-case hex must decode back in upper case, "00FF7A".
        all.put("hex", "00ff7A");
        // Ten values cross the 8-bit boundary. Any nonzero number is true, so 1 gives 1 while
        // (byte) 0 and 0 give 0.
        Object[] bits = {true, false, 1, (byte) 0, 0, false, false, true, 1, true};
        for (int i = 0; i < bits.length; i++) {
            all.put("f" + i, bits[i]);
        }
        all.put("by", (byte) -5);
        all.put("sh", (short) -2);
        // Near the minimum, to check the sign survives little-endian writing.
        all.put("in", Integer.MIN_VALUE + 1);
        // Needs more than 32 bits, so the int64 must be written in full.
        all.put("lg", (1L << 40) + 5);
        all.put("st", "héllo 世界");
        // Column s is never put, so it is written empty and must decode as "". This also checks a
        // second record follows directly.
        ReportRecord two = new ReportRecord("t_two", 2);
        two.put("n", 7);
        ByteArrayStream out = new ByteArrayStream(64);
        encoder.encode(out, all);
        encoder.encode(out, two);

        Decoder decoder = new Decoder(false);
        decoder.addTables(encoder.getTables());
        ArrayList<ReportRecord> decoded = new ArrayList<ReportRecord>();
        assertEquals(2, decoder.decode(out.getBuffer(), 0, out.getSize(), decoded));
        ReportRecord r = decoded.get(0);
        assertEquals("t_all", r.name);
        assertEquals("00FF7A", r.get("hex"));
        // Bit columns come back as bytes 0 or 1, not as the Booleans put.
        byte[] expectedBits = {1, 0, 1, 0, 0, 0, 0, 1, 1, 1};
        for (int i = 0; i < bits.length; i++) {
            assertEquals("f" + i, expectedBits[i], r.get("f" + i));
        }
        assertEquals((byte) -5, r.get("by"));
        assertEquals((short) -2, r.get("sh"));
        assertEquals(Integer.MIN_VALUE + 1, r.get("in"));
        assertEquals((1L << 40) + 5, r.get("lg"));
        assertEquals("héllo 世界", r.get("st"));
        assertEquals("", decoded.get(1).get("s"));
        assertEquals(7, decoded.get(1).get("n"));
    }

    /** SchemaParser: CRLF, trailing spaces after the last type, last line without newline, line count, bad type. */
    @Test
    public void schemaParserRules() throws Exception {
        SchemaParser parser = new SchemaParser(4);
        // Mixes CRLF, a space before LF and a last line with no newline. Table b must still have
        // exactly one column.
        String text = "a:11 x:int y:short\r\nb:12 z:int \nc:13 w:string";
        assertEquals(3, parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII))));
        assertEquals(2, parser.get("a").getColumnCount());
        assertEquals(11, parser.get("a").id);
        assertEquals(1, parser.get("b").getColumnCount());
        assertEquals("w", parser.get("c").getColumn(0).name);
        parser = new SchemaParser(4);
        // A trailing tab after the only column must not add a column.
        assertEquals(1, parser.parse(new ByteArrayInputStream("e:15 v:int\t".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("v", parser.get("e").getColumn(0).name);
        try {
            // float is not a column type, so parsing must throw.
            parse("d:14 q:float\n");
            fail("invalid type accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Config: numbers, server strings, '=' in a value, lines without '=', CRLF, last line without newline, defaults. */
    @Test
    public void configParsingAndDefaults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config empty = new Config(false);
        // Defaults without a config file: sampling value 10000, seven-day cache validity, and
        // waits of 5000 ms forced and 15000 ms normal.
        assertEquals(10000, empty.getInt("locker_theme_apk_open"));
        assertEquals(TimeUnit.DAYS.toMillis(7), empty.getCacheValidityMillis());
        assertEquals(5000, empty.getMaxWaitMillis(true));
        assertEquals(15000, empty.getMaxWaitMillis(false));

        File file = app.getFileStreamPath("kinfoc.cfg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // server0 maps to getServerUrl(true) and server1 to false. Values are trimmed, and a
            // later '=' stays part of the value.
            out.write(("product=33\r\nserver0=http://127.0.0.1:1/c?a=b\r\nserver1= http://127.0.0.1:2/ \n"
                    + "noequals\nt_x = 2500\nmax_wait1=3\ncache_validity=2").getBytes(StandardCharsets.US_ASCII));
        }
        Config config = new Config(false);
        assertTrue(config.load(app));
        assertEquals(33, config.getProduct());
        assertEquals("http://127.0.0.1:1/c?a=b", config.getServerUrl(true));
        assertEquals("http://127.0.0.1:2/", config.getServerUrl(false));
        assertEquals(2500, config.getInt("t_x"));
        // A line without '=' is ignored, so the key falls back to the default.
        assertEquals(10000, config.getInt("noequals"));
        // Wait values are seconds: max_wait1=3 gives 3000 ms for getMaxWaitMillis(false), while
        // true keeps its 5000 default.
        assertEquals(3000, config.getMaxWaitMillis(false));
        assertEquals(5000, config.getMaxWaitMillis(true));
        assertEquals(TimeUnit.DAYS.toMillis(2), config.getCacheValidityMillis());
    }

    /** FileCache: save/load round trip, bad files load as 0 records, listFiles gives the oldest first. */
    @Test
    public void fileCacheRoundTripAndBadFiles() throws Exception {
        File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fc");
        FileCache cache = new FileCache(base, false);
        byte[] data = {9, 9, 9, 1, 2, 3, 4, 5};
        // Saves 2 records from the 5 bytes at offset 3 into the normal cache, so only
        // listFiles(false) sees it.
        assertTrue(cache.save(2, data, 3, 5, false));
        File[] saved = cache.listFiles(false);
        assertEquals(1, saved.length);
        assertEquals(0, cache.listFiles(true).length);
        ByteArrayStream loaded = new ByteArrayStream(16);
        assertEquals(2, cache.loadCount(saved[0], loaded));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, loaded.toByteArray());

        // Directory "0" is the forced cache, listed by listFiles(true).
        File dir = new File(base, "0");
        // Three malformed files; each must load as 0 records rather than throw.
        byte[][] bad = {{0x49, 0x4e, 0x46, 0x50, 0, 0, 0, 1, 7}, {0x49, 0x4e, 0x46, 0x4f, 0, 0}, {0x49, 0x4e, 0x46, 0x4f, 0, 0, 0, 0, 7}};
        for (int i = 0; i < bad.length; i++) {
            File f = new File(dir, "bad" + i);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(bad[i]);
            }
            // Times 3,000,000, 2,000,000 and 1,000,000 ms make bad2 the oldest, so it must be
            // listed first.
            f.setLastModified(1000000L * (3 - i));
            assertEquals("bad" + i, 0, cache.loadCount(f, new ByteArrayStream(16)));
        }
        File[] listed = cache.listFiles(true);
        assertEquals("bad2", listed[0].getName());
        assertEquals("bad0", listed[2].getName());
    }

    /** Reporter.parseResultCode: missing parts and non-numbers give -1, both line ends parse. */
    @Test
    public void parseResultCodeCases() {
        assertEquals(-1, Reporter.parseResultCode(null));
        // Without a [common] section there is no result, even when the key is present.
        assertEquals(-1, Reporter.parseResultCode("result=1\r\n"));
        assertEquals(-1, Reporter.parseResultCode("[common]\r\nerror=1\r\n"));
        assertEquals(1, Reporter.parseResultCode("[common]\r\nresult=1\r\nx=2\r\n"));
        assertEquals(2, Reporter.parseResultCode("[common]\nresult=2\nx=3\n"));
        // A final line without a line end still parses.
        assertEquals(3, Reporter.parseResultCode("[common]\nresult=3"));
        assertEquals(-1, Reporter.parseResultCode("[common]\r\nresult=ok\r\n"));
    }

    /** Header record: two senders waiting for it both use it; one that fails to encode is skipped for the next. */
    @Test
    public void headerRecordRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestCollector c = TestCollector.start(app, "");
        try {
            TestCollector.useWifi(app);
            Reporter reporter = new Reporter(app, false);
            ReportRecord header = new ReportRecord("locker_theme_public", 4);
            header.put("appver", 5);
            // One forced and one normal report are queued before any header exists; Wi-Fi lets the
            // normal one go live.
            reporter.report(new ReportRecord("locker_theme_apk_set", 3), true);
            reporter.report(new ReportRecord("locker_theme_notification", 3), false);
            // Gives both senders time to be waiting for the header when it arrives.
            Thread.sleep(500);
            reporter.report(header);
            assertNotNull(c.await("locker_theme_apk_set", 10000));
            assertNotNull(c.await("locker_theme_notification", 10000));

            c.records.clear();
            reporter = new Reporter(app, false);
            // This header names an unknown table and cannot encode. The sender must move on to the
            // next header, shown by appver 5 arriving.
            reporter.report(new ReportRecord("no_such_table", 0));
            reporter.report(header);
            reporter.report(new ReportRecord("locker_theme_apk_open", 4), true);
            assertNotNull(c.await("locker_theme_apk_open", 10000));
            ReportRecord used = c.await("locker_theme_public", 1000);
            assertNotNull(used);
            assertEquals(5, used.get("appver"));
        } finally {
            c.stop();
        }
    }

    /** Packets: split past 4096 bytes, every record arrives, header length/count/CRC/product match the body. */
    @Test
    public void packetsAreBatchedWithMatchingHeaders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestCollector c = TestCollector.start(app, "product=33\n");
        try {
            for (int i = 0; i < 300; i++) {
                ThemeApkOpenReport.reportApkOpen("450000935", i % 2 == 0, true);
            }
            long end = System.currentTimeMillis() + 20000;
            // Each packet also carries one public header record, so 300 reports arrive as 300
            // records plus one per packet.
            while (c.records.size() < 300 + c.packets.size() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(300 + c.packets.size(), c.records.size());
            assertTrue(c.packets.size() > 1);

            Encoder encoder = new Encoder(false);
            encoder.load(app);
            Decoder decoder = new Decoder(false);
            decoder.addTables(encoder.getTables());
            for (byte[] p : c.packets) {
                ByteBuffer header = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
                assertTrue(p.length <= 4096);
                // Bytes 0-1 must hold the product set in the config.
                assertEquals(33, header.getShort(0));
                // Masking with 0xffff reads the length unsigned; it counts the 10 header bytes
                // too.
                assertEquals(p.length, header.getShort(2) & 0xffff);
                // The count field must equal the records decoded from the body after the header.
                assertEquals(decoder.decode(p, 10, p.length - 10, null), header.getShort(4));
                CRC32 crc = new CRC32();
                crc.update(p, 10, p.length - 10);
                // The CRC covers the body only, compared as the signed int stored.
                assertEquals((int) crc.getValue(), header.getInt(6));
            }
        } finally {
            c.stop();
        }
    }
}
