package com.netease.loginapi.util;

import android.content.Context;

import com.netease.httpdns.util.NetworkUtil;

public class NetworkChecker {

    /**
     * Whether the device has a connected network.
     */
    public static boolean isConnected(Context context) {
        // The network is asked again on each call; nothing is cached here.
        return NetworkUtil.isConnected(context);
    }
}
