package com.netease.urs.android.http;

/**
 * The HTTP configuration.
 */
public class d {

    /**
     * The charset of request and response bodies.
     */
    public String e() {
        return "UTF-8";
    }
}
