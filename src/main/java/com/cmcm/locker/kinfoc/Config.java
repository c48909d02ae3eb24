/*
 * Holds integer settings parsed from a key=value text file, reading the app's private file first
 * and the bundled asset of the same name if that fails. Values that parse as integers go into the
 * map itself, while non-integer values for server0 and server1 are kept in fields and served by
 * getServerUrl. Getters return fixed defaults for absent keys, and the throwOnError flag turns
 * quiet failures into exceptions.
 */
package com.cmcm.locker.kinfoc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Config extends ConcurrentHashMap<String, Integer> {
    private String primaryServer = "http://collector.example/c/";
    private String secondaryServer = null;
    /**
     * When true, open and parse failures throw RuntimeException instead of returning false, and
     * getServerUrl returns a fixed address.
     */
    private final boolean throwOnError;

    public Config(boolean throwOnErrorEnabled) {
        throwOnError = throwOnErrorEnabled;
    }

    public File getConfigFile(Context context) {
        return context.getFileStreamPath("kinfoc.cfg");
    }

    public boolean load(Context context) {
        InputStream in = null;
        try {
            in = new FileInputStream(getConfigFile(context));
        } catch (Throwable e) {
            try {
                in = context.getAssets().open("kinfoc.cfg");
            } catch (Throwable e2) {
                // The wrapped cause is the private-file failure, not the asset failure.
                if (throwOnError) throw new RuntimeException(e);
            }
        }

        if (in != null) {
            try {
                parse(in);
                Log.d("Config", "load " + super.size() + " items");
                return true;
            } catch (Throwable e) {
                if (throwOnError) throw new RuntimeException("load failed + kinfoc.cfg", e);
            } finally { IoUtils.closeQuietly(in); }
        } else {
            if (throwOnError) throw new RuntimeException("open failed + kinfoc.cfg");
        }

        return false;
    }

    private int parse(InputStream in) throws IOException {
        // available() is only a sizing hint; when it reports 0 the buffer starts at 8192 bytes and
        // still grows as needed.
        int hint = in.available();
        if (hint <= 0) hint = 8192;

        ByteArrayStream buffer = new ByteArrayStream(hint);
        long size = IoUtils.copyStream(in, buffer);
        byte[] data = buffer.getBuffer();
        int line = 0, index = 0;

        StringBuilder sb = new StringBuilder(64);
        String name = "";
        // State 1 collects a key and state 2 a value after the first '='; any later '=' on the
        // line becomes part of the value.
        int state = 1;

        while (index < size) {
            char ch = (char) data[index++];
            switch (ch) {
            case '=':
                if (state == 1) {
                    state = 2;
                    name = sb.toString().trim();
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
                break;

            case '\r':
            case '\n':
                // A line break ends the entry, and lines without '=' or with an empty key are
                // dropped; "a = 5\r\n" stores key "a" with 5, and the '\n' after '\r' only
                // advances the line counter.
                if (state == 2 && name.length() > 0)
                    putLine(sb, name, line);
                sb.setLength(0);

                if (ch == '\n') {
                    line++;
                }
                state = 1;
                name = "";
                break;

            default:
                sb.append(ch);
            }
        }

        if (state == 2 && name.length() > 0) {
            putLine(sb, name, line);
            line++;
        }

        return line;
    }

    public int getProduct() {
        Integer i = get("product");
        return i != null ? i : 17;
    }

    public int getInt(String key) {
        Integer i = key != null ? get(key) : null;
        return i != null ? i : 10000;
    }

    public long getCacheValidityMillis() {
        Integer i = get("cache_validity");
        // Stored in days with a default of 7, returned in milliseconds: 7 days is 604800000 ms.
        return TimeUnit.DAYS.toMillis(i != null ? i : 7);
    }

    public long getMaxWaitMillis(boolean mainThread) {
        Integer i = get(mainThread ? "max_wait0" : "max_wait1");
        // The keys hold seconds, defaulting to 5 for the main thread and 15 otherwise, so the
        // default main-thread wait is 5000 ms.
        long second = i != null ? i : (mainThread ? 5 : 15);
        return TimeUnit.SECONDS.toMillis(second);
    }

    public String getServerUrl(boolean primary) {
        if (throwOnError) return "http://203.0.113.10/c/";
        // The secondary URL falls back to the primary when server1 was never set.
        return primary ? primaryServer : (secondaryServer != null ? secondaryServer : primaryServer);
    }

    private void putLine(StringBuilder sb, String name, int line) {
        String value = sb.toString().trim();
        sb.setLength(0);

        if (name.length() > 0 && value.length() > 0) {
            try {
                // Non-integer text throws NumberFormatException here, and that path is how server0
                // and server1 values are captured; a repeated key overwrites its earlier value.
                put(name, Integer.valueOf(value));
            } catch (Throwable e) {
                if ("server0".equals(name)) primaryServer = value;
                else if ("server1".equals(name)) secondaryServer = value;
                else if (throwOnError) {
                    Log.w("Config", "wrong at line " + line);
                }
            }
        }
    }
}
