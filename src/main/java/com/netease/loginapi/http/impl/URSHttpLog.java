package com.netease.loginapi.http.impl;

import com.netease.loginapi.util.Trace;

/**
 * The debug log of the URLs that requests went to.
 */
public class URSHttpLog {

    public static void addLog(String url) {
        // This goes through Trace, so nothing is written unless NEConfig.SDK_DEBUG is on.
        Trace.p(URSHttpLog.class, "request %s", url);
    }
}
