/*
 * Form body and query-string builder; format is also used by UrlTool.appendQuery.
 */
package com.netease.urs.android.http.entity;

import com.netease.urs.android.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UrlEncodedFormEntity extends StringEntity {

    public UrlEncodedFormEntity(List<NameValuePair> params, String charset) throws UnsupportedEncodingException {
        super(format(params, charset), charset, "application/x-www-form-urlencoded");
    }

    /**
     * name=value pairs joined by '&amp;', both URL-encoded in the charset.
     */
    public static String format(List<NameValuePair> params, String charset) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (NameValuePair pair : params) {
            // The separator goes only between pairs, so an empty list yields "".
            if (builder.length() > 0) {
                builder.append('&');
            }
            // URLEncoder turns a space into + and & into %26: ("a b", "x&y") gives a+b=x%26y.
            builder.append(URLEncoder.encode(pair.getName(), charset)).append('=')
                    .append(URLEncoder.encode(pair.getValue(), charset));
        }
        return builder.toString();
    }
}
