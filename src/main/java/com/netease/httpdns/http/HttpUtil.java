/*
 * Performs one blocking HTTP GET and turns the answer into an NAHttpEntity holding the status code
 * and the body text.
 */
package com.netease.httpdns.http;

import com.netease.httpdns.listener.RequestStatusListener;
import com.netease.httpdns.log.DNSLog;
import com.netease.httpdns.module.NAHttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {

    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Any HTTP answer gives an entity; an I/O failure gives null and is reported to the listener.
     */
    public static NAHttpEntity httpRequestWithGet(String url, Map<String, String> headers,
                                                  RequestStatusListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode sends the request and reads the status, so headers must be set
            // before it.
            int code = connection.getResponseCode();
            // For 400 and above getInputStream throws, so the body comes from the error stream,
            // which may be null and then yields an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new NAHttpEntity(code, in == null ? "" : readText(in, "UTF-8"));
        } catch (IOException e) {
            DNSLog.e("request " + url + " failed : " + e);
            if (listener != null) {
                listener.requestFailed(url, e);
            }
            // Only IOException is caught, so this null is the only one returned and means an I/O
            // failure the listener has already been told of.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String readText(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // The bytes are decoded only once all are read, so a multibyte character split across
        // buffers stays whole.
        return out.toString(charset);
    }
}
