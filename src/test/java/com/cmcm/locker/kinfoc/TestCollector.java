package com.cmcm.locker.kinfoc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a loopback collector. It points the app at itself the way the app is configured (a
 * kinfoc.cfg in the files directory, then KinfocInit.init as ThemeApplication calls it) and
 * decodes every posted packet with the app's own Decoder.
 */
public class TestCollector {
    public final List<byte[]> packets = new CopyOnWriteArrayList<byte[]>();
    public final List<ReportRecord> records = new CopyOnWriteArrayList<ReportRecord>();
    /** The result code answered to the next posts. */
    public volatile int result = 1;

    private final HttpServer server;
    private final Decoder decoder = new Decoder(false);
    private final CountDownLatch ready = new CountDownLatch(1);

    private TestCollector() throws IOException {
        // Port 0 takes any free loopback port; start reads the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            ArrayList<ReportRecord> decoded = new ArrayList<ReportRecord>();
            try {
                // A post can arrive before start has given the decoder its tables; waiting keeps
                // it from decoding with none.
                ready.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Skips the 10-byte packet header.
            decoder.decode(body, 10, body.length - 10, decoded);
            // The packet is added before its records, so a waiter comparing records with 300 plus
            // packets keeps waiting until both are in.
            packets.add(body);
            records.addAll(decoded);
            // The same format parseResultCode reads: a [common] section with a result line.
            byte[] answer = ("[common]\r\nresult=" + result + "\r\n").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /**
     * Starts the collector, writes kinfoc.cfg (servers, one-second waits, plus extra lines) and
     * initialises statistics again so the new Reporter reads it.
     */
    public static TestCollector start(Context context, String extraConfig) throws Exception {
        TestCollector collector = new TestCollector();
        String url = "http://127.0.0.1:" + collector.server.getAddress().getPort() + "/c/";
        File config = context.getFileStreamPath("kinfoc.cfg");
        config.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(config)) {
            // One-second waits keep posts prompt; extraConfig lines follow and can add keys.
            out.write("server0=" + url + "\nserver1=" + url + "\nmax_wait0=1\nmax_wait1=1\n" + extraConfig);
        }
        // The old Reporter must finish parsing before the new one starts, since parses share
        // static column lists.
        loadedEncoder(KinfocInit.getReporter());
        KinfocInit.release();
        KinfocInit.init(context, false, false);
        // Decodes with the tables the new Reporter parsed, after its load has finished.
        collector.decoder.addTables(loadedEncoder(KinfocInit.getReporter()).getTables());
        collector.ready.countDown();
        return collector;
    }

    /**
     * Waits until the Reporter has parsed its schema. Schemas share static column lists, so two
     * Reporters must not parse at once, and the collector decodes with the tables the app parsed.
     */
    private static Encoder loadedEncoder(Reporter reporter) throws Exception {
        if (reporter == null) {
            return null;
        }
        Field encoderField = Reporter.class.getDeclaredField("encoder");
        encoderField.setAccessible(true);
        Encoder encoder = (Encoder) encoderField.get(reporter);
        Field loadedField = Encoder.class.getDeclaredField("loaded");
        loadedField.setAccessible(true);
        ((CountDownLatch) loadedField.get(encoder)).await();
        return encoder;
    }

    /** Makes Wi-Fi the active network, which normal (not forced) reports wait for. */
    public static void useWifi(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits for the first decoded record of the table, or returns null after the timeout. */
    public ReportRecord await(String table, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (ReportRecord record : records) {
                if (table.equals(record.name)) {
                    return record;
                }
            }
            TimeUnit.MILLISECONDS.sleep(50);
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }
}
