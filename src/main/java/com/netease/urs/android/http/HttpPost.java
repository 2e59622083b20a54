/*
 * A POST request whose optional entity HttpExecutor writes as the body; with no entity set,
 * nothing is written.
 */
package com.netease.urs.android.http;

import java.net.MalformedURLException;

public class HttpPost extends HttpRequest {

    private HttpEntity entity;

    public HttpPost(String url) throws MalformedURLException {
        super(url, HttpMethod.POST);
    }

    public HttpEntity getHttpEntity() {
        return entity;
    }

    public void setHttpEntity(HttpEntity entity) {
        this.entity = entity;
    }
}
