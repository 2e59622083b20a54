package com.netease.urs.android.http;

/**
 * A request parameter sent as a JSON body.
 */
public interface JsonParameter {

    /**
     * Called once when a JsonEntity is built; later changes are not sent.
     */
    String toJson();
}
