package com.netease.loginapi.library;

import com.netease.urs.android.http.Header;

import java.util.List;

/**
 * Base of the responses that the reader fills; it also keeps the response's headers.
 */
public class URSBaseResponse {

    /**
     * Stays null until setResponseHeaders is called.
     */
    private List<Header> responseHeaders;

    public List<Header> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(List<Header> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
