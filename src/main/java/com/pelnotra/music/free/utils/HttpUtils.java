/*
 * Performs simple GET requests and returns the status code along with the body read fully into a
 * string. openConnection sets up the connection with 20-second timeouts, no caching and a
 * gzip,deflate Accept-Encoding header. fetch then unwraps the stream according to Content-Encoding
 * before copying it into memory. fetch returns null when no usable status was obtained.
 */
package com.pelnotra.music.free.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class HttpUtils {
    /**
     * Result of fetch; body stays null when the body could not be read.
     */
    public static class HttpResponse {
        public int statusCode;
        public String body;

        HttpResponse(int code, String body) {
            this.statusCode = code;
            this.body = body;
        }
    }

    public static HttpResponse fetch(String url) {
        // Status 0 marks "no usable answer" and becomes a null return at the end.
        HttpResponse response = new HttpResponse(0, null);
        HttpURLConnection connection = null;
        InputStream responseStream = null;
        ByteArrayOutputStream resultStream = null;

        try {
            connection = openConnection(url, false);
            connection.connect();
            // The status is recorded before the body is read, so an error status that makes
            // getInputStream throw is still returned, for example a 404 with a null body.
            response.statusCode = connection.getResponseCode();
            String encoding = connection.getContentEncoding();
            responseStream = connection.getInputStream();
            if (responseStream != null) {
                // Decompression is needed because openConnection advertises gzip and deflate.
                if (encoding != null && encoding.contains("gzip")) {
                    responseStream = new GZIPInputStream(responseStream);
                } else if (encoding != null && encoding.contains("deflate")) {
                    responseStream = new InflaterInputStream(responseStream);
                }
                resultStream = new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = responseStream.read(buffer, 0, buffer.length)) != -1) {
                    resultStream.write(buffer, 0, len);
                }
                resultStream.close();
                // The bytes are decoded with the platform default charset.
                response.body = new String(resultStream.toByteArray());
            } else {
                return null;
            }
        } catch (Exception e) {
            // A failure with this message is reported as 401, whatever status was read before it.
            if ("No authentication challenges found".equals(e.getMessage())) {
                response.statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
            } else if (response.statusCode == HttpURLConnection.HTTP_OK) {
                // The body failed after a success status, so this is not a success.
                response.statusCode = 0;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception ignore) {
                }
            }
            if (resultStream != null) {
                try {
                    resultStream.close();
                } catch (Exception ignore) {
                }
            }
        }
        return response.statusCode == 0 ? null : response;
    }

    /**
     * Builds a connection without opening it; with post set to true it also enables output and
     * uses POST, leaving the caller to write the body and connect.
     */
    public static HttpURLConnection openConnection(String urlString, boolean post) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int connectTimeout = 20000;
        int readTimeout = 20000;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
        connection.setRequestProperty("Charset", "utf-8");
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
        } else {
            connection.setRequestMethod("GET");
        }
        return connection;
    }
}
