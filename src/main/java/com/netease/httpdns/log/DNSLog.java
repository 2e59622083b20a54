/*
 * Writes SDK log lines to android.util.Log at info or error level under the tag HttpDns.
 */
package com.netease.httpdns.log;

import android.util.Log;

public class DNSLog {

    private static final String TAG = "HttpDns";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
