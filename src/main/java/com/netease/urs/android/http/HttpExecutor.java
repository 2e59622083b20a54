/*
 * Sends one HttpRequest over HttpURLConnection with 5-second connect and read timeouts. It merges
 * the extra headers with the request's own, checks HTTPS certificates against the name
 * DowngradeRecord gives for the URL's host when it gives one, and writes a POST entity if one is
 * set. It returns the connection wrapped in an HttpResponse, whose close() disconnects it.
 */
package com.netease.urs.android.http;

import com.netease.loginapi.http.DowngradeRecord;
import com.netease.loginapi.util.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Runs an HttpRequest over HttpURLConnection.
 */
public class HttpExecutor {

    private static final int TIMEOUT = 5000;

    private HttpConfig config;

    private List<Header> extraHeaders = new ArrayList<>();

    public HttpExecutor(HttpConfig config) {
        setConfig(config);
    }

    public HttpConfig getConfig() {
        return config;
    }

    public void setConfig(HttpConfig config) {
        // A null config falls back to a default HttpConfig, so getConfig never returns null.
        this.config = config == null ? new HttpConfig() : config;
    }

    /**
     * Headers sent with every request before the request's own, which win over them.
     */
    public HttpExecutor addExtraHeaders(List<Header> headers) {
        // The list is stored as given, not copied; null clears the extras.
        extraHeaders = headers == null ? new ArrayList<Header>() : headers;
        return this;
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        URL url = request.getURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(request.getMethod().name());
        // Null when the host has no entry, and then the default hostname check applies.
        final String host = DowngradeRecord.hostFor(url.getHost());
        if (host != null && connection instanceof HttpsURLConnection) {
            // the URL holds an IP that stands in for host: the certificate must be host's
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                }
            });
        }
        // Copied so that adding the request's headers leaves extraHeaders untouched.
        List<Header> headers = new ArrayList<>(extraHeaders);
        headers.addAll(request.getHeaders());
        for (Header header : headers) {
            // setRequestProperty replaces an earlier value of the same name, which is how request
            // headers override the extras.
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        if (request.isHeaderPrintEnabled()) {
            Trace.p(getClass(), "%s %s %s", request.getMethod(), url, headers);
        }
        HttpEntity entity = request instanceof HttpPost ? ((HttpPost) request).getHttpEntity() : null;
        if (entity != null) {
            connection.setDoOutput(true);
            // Set after the header loop, so the entity's type overrides any Content-Type header.
            connection.setRequestProperty("Content-Type", entity.getContentType());
            if (entity.getContentEncoding() != null) {
                connection.setRequestProperty("Content-Encoding", entity.getContentEncoding());
            }
            OutputStream out = connection.getOutputStream();
            out.write(entity.getContent());
            out.close();
        }
        // The HttpResponse constructor reads the status, which completes the exchange; failures
        // there also surface as IOException.
        return new HttpResponse(connection);
    }
}
