package com.netease.urs.android.http;

import java.io.IOException;

/**
 * A request body.
 */
public interface HttpEntity {

    /**
     * May be called for each send; the bytes go out exactly as returned.
     */
    byte[] getContent() throws IOException;

    String getContentType();

    /**
     * Null when the body is sent as it is.
     */
    String getContentEncoding();
}
