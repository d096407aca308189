/*
 * Builds a query string from a map, performs one blocking GET and returns the whole body decoded
 * as UTF-8; any I/O failure becomes a logged null.
 */
package com.ixmevia.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class SodaHttpUtils {
    // GET url with the params as query string (values URL-encoded only when encode is true); the body, or null on failure.
    public static String httpGet(String url, Map<String, String> params, boolean encode) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys are never encoded, and values are encoded only when encode is true: {"q":"a
                // b"} gives q=a+b when encoded and q=a b when raw. Pairs follow the map's
                // iteration order.
                query.append(entry.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(entry.getValue(), "UTF-8") : entry.getValue());
            }
            conn = (HttpURLConnection) new URL(query.length() == 0 ? url : url + "?" + query).openConnection();
            conn.setRequestMethod("GET");
            // getInputStream throws for an error status such as 404, so those replies also end as
            // null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            AppUtils.logE("http get failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, releasing the connection.
                conn.disconnect();
            }
        }
    }
}
