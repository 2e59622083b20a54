/*
 * Ranks IPs by how long a TCP connection to port 80 takes, probing one IP after another on the
 * calling thread. Each probe waits at most 1 s, so three unreachable IPs can hold the call about 3
 * s.
 */
package com.netease.httpdns.score;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders IPs by the time a TCP connection to port 80 takes; unreachable IPs go last.
 */
public class ScoreSort {

    private static final int PORT = 80;
    private static final int TIMEOUT = 1000;

    private static final ScoreSort INSTANCE = new ScoreSort();

    private Context context;

    public static ScoreSort getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Null until init: nothing is measured before the SDK starts scoring.
     */
    public List<String> sort(List<String> ips) {
        if (context == null || ips == null) {
            return null;
        }
        // Keyed by IP, so a duplicate IP is probed again and its last time kept; both copies stay
        // in the result.
        final Map<String, Long> costs = new HashMap<>();
        for (String ip : ips) {
            costs.put(ip, connectTime(ip));
        }
        // Sorting a copy leaves the caller's list in its own order.
        List<String> sorted = new ArrayList<>(ips);
        // Collections.sort is stable, so IPs of equal cost, such as several unreachable ones at
        // Long.MAX_VALUE, keep their input order.
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return costs.get(a).compareTo(costs.get(b));
            }
        });
        return sorted;
    }

    private static long connectTime(String ip) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
            // Nanoseconds from just before the socket was created until connect returned.
            return System.nanoTime() - start;
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }
}
