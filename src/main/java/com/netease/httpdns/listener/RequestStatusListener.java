package com.netease.httpdns.listener;

import java.util.List;
import java.util.Map;

/**
 * Told of every lookup request: the answer, or the failure that left none.
 */
public interface RequestStatusListener {

    void requestSuccess(String url, String domains, int responseCode, String body, Map<String, List<String>> ips);

    /**
     * HttpUtil calls this on an IOException with the URL that failed.
     */
    void requestFailed(String url, Exception e);
}
