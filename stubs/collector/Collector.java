// Stand-in for the statistics collector server, which can't be had here. It accepts the packets
// the app's kinfoc Reporter posts, checks each one against the protocol and answers in the
// server's "[common] result=" format (1 = good packet, 2 = bad packet).
//
// Run: java stubs/collector/Collector.java [port] [schema file]
// (defaults: 8725, src/main/assets/kinfoc_schema.txt). Point the app at it with a kinfoc.cfg in
// its files dir holding server0=http://127.0.0.1:8725/c/ and server1=http://127.0.0.1:8725/c/.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class Collector {
    private static final List<String> TYPES = List.of("binary", "byte", "int", "int64", "short", "string");

    /** A table's bool ("bit") column count and the types of its other columns in order. */
    record Table(String name, int bits, List<String> types) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8725;
        Path schemaFile = Path.of(args.length > 1 ? args[1] : "src/main/assets/kinfoc_schema.txt");
        Map<Integer, Table> tables = loadSchema(schemaFile);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<Integer> ids = new ArrayList<>();
            String error = "POST".equals(exchange.getRequestMethod()) ? check(body, tables, ids) : "not a POST";
            System.out.println((error == null ? "ok" : "bad (" + error + ")") + " " + exchange.getRequestURI()
                    + " bytes=" + body.length + " records=" + ids.size() + " tables=" + ids);

            byte[] answer = ("[common]\r\nresult=" + (error == null ? 1 : 2) + "\r\n").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("collector listening on http://127.0.0.1:" + port + "/ with " + tables.size()
                + " tables from " + schemaFile);
    }

    /** Lines are "name:id col:type col:type ...". */
    static Map<Integer, Table> loadSchema(Path file) throws IOException {
        Map<Integer, Table> tables = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty()) continue;

            String[] head = parts[0].split(":");
            int bits = 0;
            List<String> types = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                String type = parts[i].substring(parts[i].indexOf(':') + 1);
                if (type.equals("bit")) bits++;
                else if (TYPES.contains(type)) types.add(type);
                else throw new IllegalArgumentException("bad type " + type + " in: " + line);
            }
            tables.put(Integer.parseInt(head[1]), new Table(head[0], bits, types));
        }
        return tables;
    }

    /**
     * Returns null for a good packet, else the reason. Header (little-endian): session id (2),
     * packet length (2, unsigned), table count (2), CRC32 of the bytes after the header (4).
     */
    static String check(byte[] packet, Map<Integer, Table> tables, List<Integer> ids) {
        if (packet.length < 10) return "shorter than the header";

        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        in.getShort();
        int length = in.getShort() & 0xffff;
        int count = in.getShort();
        int crc = in.getInt();
        if (length != packet.length) return "length " + length + " != " + packet.length;

        CRC32 crc32 = new CRC32();
        crc32.update(packet, 10, packet.length - 10);
        if ((int) crc32.getValue() != crc) return "crc mismatch";

        try {
            while (in.hasRemaining()) {
                int id = in.getShort();
                Table table = tables.get(id);
                if (table == null) return "unknown table " + id;
                ids.add(id);

                in.position(in.position() + (table.bits() + 7) / 8);
                for (String type : table.types()) {
                    switch (type) {
                        case "byte" -> in.get();
                        case "short" -> in.getShort();
                        case "int" -> in.getInt();
                        case "int64" -> in.getLong();
                        default -> {
                            int n = in.getShort();
                            in.position(in.position() + n);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            return "truncated record (" + e + ")";
        }
        return ids.size() == count ? null : "table count " + count + " != " + ids.size();
    }
}
