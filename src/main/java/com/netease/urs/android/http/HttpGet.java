/*
 * A GET request; HttpExecutor writes a body only for HttpPost.
 */
package com.netease.urs.android.http;

import java.net.MalformedURLException;

public class HttpGet extends HttpRequest {

    public HttpGet(String url) throws MalformedURLException {
        super(url, HttpMethod.GET);
    }
}
