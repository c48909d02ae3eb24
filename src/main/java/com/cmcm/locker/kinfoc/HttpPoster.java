/*
 * Sends a byte buffer as an HTTP POST body and returns the reply read by the inherited
 * readResponse. The parsed URL is cached with its string and rebuilt only when a different url is
 * passed.
 */
package com.cmcm.locker.kinfoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpPoster extends HttpClient {
    @Override
    public String post(String url, byte[] buffer, int size) throws IOException {
        URL endpoint = this.url;
        if (endpoint == null || !url.equals(urlString)) {
            this.url = endpoint = new URL(url);
            urlString = url;
        }
        
        HttpURLConnection conn = null;
        try {
            conn = openConnection(endpoint, "POST");
            // Fixed-length streaming sends exactly size bytes with a matching Content-Length.
            conn.setFixedLengthStreamingMode(size);
            
            OutputStream out = conn.getOutputStream();
            out.write(buffer, 0, size);
            out.flush();
            out.close();
            
            InputStream in = conn.getInputStream();
            // getInputStream throws IOException on HTTP error statuses, which propagates to the
            // caller; this branch only covers a null return.
            if (in == null) in = conn.getErrorStream();
            
            return readResponse(in, conn.getContentLength());
        } finally {
            // Runs even when writing or reading throws.
            if (conn != null) conn.disconnect();
        }
    }
    
    public static HttpURLConnection openConnection(URL url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        
        conn.setDoInput(true);
        // Output is enabled for every method except GET, so POST can write a body; both timeouts
        // are 60 seconds.
        conn.setDoOutput(!"GET".equals(method));
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod(method);
        
        return conn;
    }
    
    private URL url;
    private String urlString;
}
