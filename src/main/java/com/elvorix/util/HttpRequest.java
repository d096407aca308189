/*
 * Wraps one HttpURLConnection: create or post picks the method, the timeout setters and send
 * configure the request and write to it, and then getStatusCode or body reads the reply. body
 * disconnects the connection, so it must be the last call on a request.
 */
package com.elvorix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A small fluent wrapper of one HttpURLConnection: set it up, send, then read the status or body. */
public final class HttpRequest {
    private final HttpURLConnection connection;

    private HttpRequest(CharSequence url, String method) throws IOException {
        connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod(method);
    }

    public static HttpRequest create(CharSequence url) throws IOException {
        return new HttpRequest(url, "GET");
    }

    public static HttpRequest post(CharSequence url) throws IOException {
        return new HttpRequest(url, "POST");
    }

    /**
     * Timeouts only take effect if they are set before send, getStatusCode or body opens the
     * connection.
     */
    public HttpRequest connectTimeout(int millis) {
        connection.setConnectTimeout(millis);
        return this;
    }

    public HttpRequest readTimeout(int millis) {
        connection.setReadTimeout(millis);
        return this;
    }

    public HttpRequest send(byte[] data) throws IOException {
        // Output must be enabled before getOutputStream, which otherwise refuses; closing the
        // stream ends the request body.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(data);
        out.close();
        return this;
    }

    public int getStatusCode() throws IOException {
        return connection.getResponseCode();
    }

    /** Throws on a failed status, as the connection's input stream does. */
    public String body(String charset) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding starts only after every byte has been collected, so a multi-byte character
            // split across two reads still decodes correctly.
            return out.toString(charset);
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
