/*
 * A name-value pair used as an HTTP request or response header.
 */
package com.netease.urs.android.http;

public class Header extends NameValuePair {

    public Header(String name, String value) {
        super(name, value);
    }
}
