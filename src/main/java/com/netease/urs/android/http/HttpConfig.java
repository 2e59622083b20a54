package com.netease.urs.android.http;

/**
 * The HTTP configuration.
 */
public class HttpConfig {

    /**
     * The charset of request and response bodies.
     */
    public String getCharset() {
        // This is fixed, so every new HttpConfig gives the same charset.
        return "UTF-8";
    }
}
