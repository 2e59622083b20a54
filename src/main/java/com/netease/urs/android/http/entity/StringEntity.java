/*
 * Request body from a string: encoded in its charset on each getContent call, gzipped when a
 * content encoding was enabled, and typed with the charset appended.
 */
package com.netease.urs.android.http.entity;

import com.netease.urs.android.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class StringEntity implements HttpEntity {

    private final String text;

    private final String charset;

    private final String contentType;

    private String contentEncoding;

    public StringEntity(String text, String charset, String contentType) {
        this.text = text;
        this.charset = charset;
        this.contentType = contentType;
    }

    /**
     * The body goes out gzipped, with the encoding as its Content-Encoding.
     */
    public void enableCompress(String encoding) {
        contentEncoding = encoding;
    }

    @Override
    public byte[] getContent() throws IOException {
        byte[] bytes = text.getBytes(charset);
        // Any non-null encoding gzips; the name itself only reaches the Content-Encoding header.
        if (contentEncoding == null) {
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(bytes);
        // Closing writes the gzip trailer; reading the bytes out before it would give a truncated
        // stream.
        gzip.close();
        return out.toByteArray();
    }

    @Override
    public String getContentType() {
        // E.g. "application/json; charset=UTF-8".
        return contentType + "; charset=" + charset;
    }

    @Override
    public String getContentEncoding() {
        return contentEncoding;
    }
}
