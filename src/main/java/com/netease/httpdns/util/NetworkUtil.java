/*
 * Describes the current connection as short text, which DNSCacheHelper appends to domain keys so
 * answers are kept per network. isConnected and getNetworkType share one check of the active
 * network.
 */
package com.netease.httpdns.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.netease.httpdns.HttpDnsService;

public class NetworkUtil {

    private static final String NONE = "none";

    /**
     * "wifi_" and the SSID on Wi-Fi, "mobile_" and the subtype on any other network, "none"
     * without a connection or before HttpDnsService has a context.
     */
    public static String getNetworkType() {
        Context context = HttpDnsService.getInstance().getContext();
        // A null context from HttpDnsService makes getConnectedInfo return null, giving "none".
        NetworkInfo info = getConnectedInfo(context);
        if (info == null) {
            return NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
            // Different SSIDs give different types, so each Wi-Fi network keeps its own answers;
            // without WifiManager info the text is just "wifi_".
            return "wifi_" + (wifiInfo == null ? "" : wifiInfo.getSSID());
        }
        // An LTE connection, for example, gives "mobile_LTE"; any type other than Wi-Fi takes this
        // branch.
        return "mobile_" + info.getSubtypeName();
    }

    public static boolean isConnected(Context context) {
        return getConnectedInfo(context) != null;
    }

    private static NetworkInfo getConnectedInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected yet counts as none.
        return info != null && info.isConnected() ? info : null;
    }
}
