/*
 * Stores batches of encoded records as files in two numbered subdirectories of a base directory, 0
 * when mainDir is true and 1 otherwise. Each file is a 4-byte marker, a 4-byte record count and
 * then the payload; save writes this layout, and loadCount checks it and copies the payload into
 * the caller's stream. listFiles returns a directory's files oldest first.
 */
package com.cmcm.locker.kinfoc;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

public class FileCache {
    private static final File[] EMPTY_FILES = new File[0];

    private final File[] dirs = new File[2];
    private final boolean debug;

    /**
     * Orders by last-modified time and breaks ties by path, so equal timestamps still give a total
     * order.
     */
    private final Comparator<File> fileComparator = new Comparator<File>() {
        @Override public int compare(File lhs, File rhs) {
            return compareByModified(lhs, rhs);
        }

        public int compareByModified(File lhs, File rhs) {
            int result = Long.compare(lhs.lastModified(), rhs.lastModified());
            if (result == 0) result = lhs.compareTo(rhs);
            return result;
        }};

    public FileCache(File baseDir, boolean debugMode) {
        debug = debugMode;
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = new File(baseDir, Integer.toString(i));
            dirs[i].mkdirs();
        }
    }

    public File[] listFiles(boolean mainDir) {
        File[] files = dirs[mainDir ? 0 : 1].listFiles();
        if (files != null && files.length > 0)
            Arrays.sort(files, fileComparator);
        // A missing or unreadable directory yields an empty array rather than null.
        return files == null ? EMPTY_FILES : files;
    }

    public int loadCount(File cacheFile, ByteArrayStream buffer) {
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(cacheFile, "r");

            // RandomAccessFile reads and writes ints big-endian, so the marker and count come back
            // in the order save wrote them.
            if (in.readInt() == 0x494e464f) {
                int count = in.readInt();
                if (count > 0) {
                    // The payload is everything after the 8-byte header; the count is returned
                    // only when exactly that many bytes were copied, otherwise 0.
                    int expectedSize = (int)(in.length() - 8);
                    long loadedSize = copyStream(in, buffer);

                    if (loadedSize == expectedSize)
                        return count;
                }
            }
        } catch (Throwable e) {
            Log.e("Cache", "load failed " + cacheFile.getName(), e);
        } finally { IoUtils.closeQuietly(in); }

        return 0;
    }

    public boolean save(int count, byte[] buffer, int offset, int length, boolean mainDir) {
        if (buffer == null || offset + length > buffer.length) return false;

        RandomAccessFile out = null;
        try {
            // The name is the current time in hex with a %d placeholder, handed to
            // IoUtils.nextAvailableFile along with 1000.
            String namePattern = Long.toHexString(System.currentTimeMillis()) + "_%d";
            File dir = dirs[mainDir ? 0 : 1];
            File outFile = IoUtils.nextAvailableFile(dir, namePattern, 1000);

            out = new RandomAccessFile(outFile, "rw");
            out.writeInt(0x494e464f);
            out.writeInt(count);
            out.write(buffer, offset, length);
            return true;
        } catch (Throwable e) {
            Log.e("Cache", "save failed!", e);
        } finally { IoUtils.closeQuietly(out); }

        return false;
    }

    public static long copyStream(RandomAccessFile src, OutputStream dest) throws IOException  {
        long total = 0;
        byte[] buffer = new byte[8192];
        int len = 0;

        // Stops at end of file, where read returns -1.
        while ((len = src.read(buffer)) > 0) {
            dest.write(buffer, 0, len);
            total += len;
        }

        return total;
    }
}
