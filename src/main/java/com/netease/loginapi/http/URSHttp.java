/*
 * Fluent entry for synchronous API calls: sync() returns a fresh HttpCommsBuilder whose chained
 * setters record the wanted result class, the calling API, the response reader and the body
 * compression. read() builds a new URSHttpComms from the builder and runs it. The builder is
 * passed on whole, so a ResponseReader such as DefaultReader can consult it; for example, a null
 * getWant() makes DefaultReader return the body as text.
 */
package com.netease.loginapi.http;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.http.impl.URSHttpComms;
import com.netease.urs.android.http.Header;
import com.netease.urs.android.http.HttpMethod;

import java.util.ArrayList;
import java.util.List;

public class URSHttp {

    public static HttpCommsBuilder sync() {
        return new HttpCommsBuilder();
    }

    /**
     * What one request wants: the class its body is read into, its headers, its reader and the
     * compression of its string body.
     */
    public static class HttpCommsBuilder {

        private Class<?> want;
        private URSAPI from;
        private ResponseReader reader;
        private String compress;
        private final List<Header> headers = new ArrayList<>();

        public HttpCommsBuilder want(Class<?> want) {
            this.want = want;
            return this;
        }

        public HttpCommsBuilder from(URSAPI from) {
            this.from = from;
            return this;
        }

        public HttpCommsBuilder reader(ResponseReader reader) {
            this.reader = reader;
            return this;
        }

        public HttpCommsBuilder compress(String encoding) {
            this.compress = encoding;
            return this;
        }

        /**
         * Unlike the setters, this is not chained; headers accumulate in call order and duplicates
         * are kept.
         */
        public void addHeader(String name, String value) {
            headers.add(new Header(name, value));
        }

        public Class<?> getWant() {
            return want;
        }

        public URSAPI getFrom() {
            return from;
        }

        public ResponseReader getReader() {
            return reader;
        }

        public String getCompress() {
            return compress;
        }

        public List<Header> getHeaders() {
            return headers;
        }

        public URSHttpComms create() {
            return new URSHttpComms(this);
        }

        /**
         * Each call makes a new URSHttpComms, so one builder can serve several reads.
         */
        public <T> T read(HttpMethod method, String url, Object param) throws URSException {
            return create().read(method, url, param);
        }
    }
}
