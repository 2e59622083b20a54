/*
 * Looks a host up through the system resolver and returns its IPs as strings, or null when it
 * cannot.
 */
package com.netease.httpdns.util;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LocalDNSUtil {

    /**
     * The system resolver's IPs of host, or null when it has none.
     */
    public static List<String> getLocalDomainIp(String host) {
        // A null or empty host returns null without a lookup.
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            List<String> ips = new ArrayList<>(addresses.length);
            for (InetAddress address : addresses) {
                ips.add(address.getHostAddress());
            }
            return ips;
        } catch (UnknownHostException | SecurityException e) {
            return null;
        }
    }
}
