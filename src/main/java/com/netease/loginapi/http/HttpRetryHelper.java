package com.netease.loginapi.http;

import com.netease.urs.android.http.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Decides the retries of one request: an I/O failure is retried after a short pause, and a request
 * on one of the hosts moves to the backup host.
 */
public class HttpRetryHelper {

    /**
     * Each I/O failure waits this long on the calling thread before it is retried, so canRetry
     * blocks for 200 ms.
     */
    private static final long PAUSE_MILLIS = 200;

    private final String backupHost;

    private final List<String> hosts;

    private final StringBuilder log = new StringBuilder();

    /**
     * This is never reset, so once a retry has moved the request, getRetryResult stays true.
     */
    private boolean moved;

    public HttpRetryHelper(String backupHost, String[] hosts) {
        this.backupHost = backupHost;
        this.hosts = Arrays.asList(hosts);
    }

    public boolean canRetry(HttpRequest request, Exception e) {
        // Anything other than an IOException ends the retries at once, with no pause.
        if (!(e instanceof IOException)) {
            return false;
        }
        try {
            Thread.sleep(PAUSE_MILLIS);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that the sleep cleared, then stops retrying.
            Thread.currentThread().interrupt();
            return false;
        }
        URL url = request.getURL();
        if (hosts.contains(url.getHost())) {
            try {
                // Protocol, port, path and query are kept; only the host changes. A port of -1
                // stays the protocol's default.
                request.setURL(new URL(url.getProtocol(), backupHost, url.getPort(), url.getFile()));
            } catch (MalformedURLException me) {
                return false;
            }
            moved = true;
            log.append(url.getHost()).append(" -> ").append(backupHost).append(" after ").append(e).append("; ");
        }
        // A request on a host not in the list is retried unchanged.
        return true;
    }

    /**
     * Whether a retry moved the request to the backup host.
     */
    public boolean getRetryResult() {
        return moved;
    }

    @Override
    public String toString() {
        return log.toString();
    }
}
