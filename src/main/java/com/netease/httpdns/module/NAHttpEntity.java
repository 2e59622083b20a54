package com.netease.httpdns.module;

/**
 * An HTTP answer: its status code and its body.
 */
public class NAHttpEntity {

    private final int responseCode;

    /**
     * HttpUtil sets this to an empty string, never null, when there was no body to read.
     */
    private final String response;

    public NAHttpEntity(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
