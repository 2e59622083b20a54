/*
 * Singleton that routes lookups through HttpUtil's GET, passing url, headers and listener on
 * unchanged and returning its entity or null.
 */
package com.netease.httpdns.http;

import com.netease.httpdns.listener.RequestStatusListener;
import com.netease.httpdns.module.NAHttpEntity;

import java.util.Map;

public class RequestManager {

    private static final RequestManager INSTANCE = new RequestManager();

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public NAHttpEntity executeRequest(String url, Map<String, String> headers, RequestStatusListener listener) {
        return HttpUtil.httpRequestWithGet(url, headers, listener);
    }
}
