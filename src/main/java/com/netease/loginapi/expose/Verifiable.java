package com.netease.loginapi.expose;

/**
 * A response that checks itself after it is read; false fails the request.
 */
public interface Verifiable {

    /**
     * Implementations must use this exact name.
     */
    boolean vertify();
}
