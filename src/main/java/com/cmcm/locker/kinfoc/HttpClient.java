package com.cmcm.locker.kinfoc;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpClient {
    /**
     * Posts the first size bytes of buffer and returns the server's answer as text.
     */
    public abstract String post(String url, byte[] buffer, int size) throws IOException;

    /**
     * Reads the whole stream as UTF-8 and closes it; contentLength is only a size hint (-1 when
     * unknown). A null stream gives null.
     */
    protected String readResponse(InputStream in, int contentLength) throws IOException {
        if (in == null) return null;

        try {
            // The content length only sets the starting size; unknown or zero starts at 256 bytes.
            ByteArrayStream out = new ByteArrayStream(contentLength > 0 ? contentLength : 256);
            IoUtils.copyStream(in, out);
            // Only the first getSize bytes are content; the backing buffer may be longer.
            return new String(out.getBuffer(), 0, out.getSize(), IoUtils.UTF8_CHARSET);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
