/*
 * Wraps an executed HttpURLConnection: the constructor reads the status line and copies every
 * response header. The body stream is opened on first request and cached, and close() releases
 * both the stream and the connection.
 */
package com.netease.urs.android.http;

import com.netease.urs.android.http.protocol.StatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    private final HttpURLConnection connection;

    private final StatusLine statusLine;

    private final List<Header> headers = new ArrayList<>();

    private InputStream entity;

    public HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // getResponseCode waits for the server's reply, so a network failure surfaces here as
        // IOException.
        statusLine = new StatusLine(connection.getResponseCode(), connection.getResponseMessage());
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key; it is skipped so only
            // real headers remain.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    addHeader(field.getKey(), value);
                }
            }
        }
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public List<Header> getAllHeaders() {
        return headers;
    }

    /**
     * The headers of that name, whatever its case.
     */
    public List<Header> getHeaders(String name) {
        List<Header> result = new ArrayList<>();
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                result.add(header);
            }
        }
        return result;
    }

    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }

    /**
     * The body; for a 4xx or 5xx status, the error body.
     */
    public InputStream getEntity() throws IOException {
        if (entity == null) {
            // For 4xx/5xx, HttpURLConnection.getInputStream would throw, so the error stream is
            // used; it can be null when the server sent no body.
            entity = statusLine.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        }
        return entity;
    }

    public void close() {
        try {
            if (entity != null) {
                entity.close();
            }
        } catch (IOException ignored) {
        }
        // Disconnect runs even if closing the stream failed.
        connection.disconnect();
    }
}
