/*
 * Mutable request: the method is fixed at construction, but the URL can be replaced, for example
 * by HttpRetryHelper moving to a backup host. Its live header list is what HttpExecutor sends
 * after its extra headers.
 */
package com.netease.urs.android.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpRequest {

    private URL url;

    private final HttpMethod method;

    private final List<Header> headers = new ArrayList<>();

    private boolean headerPrint;

    /**
     * Throws MalformedURLException when the string is not a valid URL.
     */
    public HttpRequest(String url, HttpMethod method) throws MalformedURLException {
        this.url = new URL(url);
        this.method = method;
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    /**
     * Replaces a header of the same name, whatever its case.
     */
    public void addHeader(String name, String value) {
        // Only the last matching header is dropped: addHeader("Accept", "a") then
        // addHeader("accept", "b") leaves just accept: b.
        removeHeader(getLastHeader(name));
        headers.add(new Header(name, value));
    }

    public Header getLastHeader(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                return headers.get(i);
            }
        }
        return null;
    }

    public void removeHeader(Header header) {
        if (header != null) {
            // NameValuePair does not override equals, so this removes that very object.
            headers.remove(header);
        }
    }

    /**
     * The executor logs this request's headers.
     */
    public HttpRequest enableHeaderPrint() {
        headerPrint = true;
        return this;
    }

    public boolean isHeaderPrintEnabled() {
        return headerPrint;
    }
}
