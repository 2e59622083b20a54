/*
 * Network-address helpers: detecting a routable IPv6 address on the device and formatting an IP as
 * a URL host.
 */
package com.netease.loginapi.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IpUtil {

    /**
     * Whether the device has a global IPv6 address.
     */
    public static boolean hasGlobalIpv6() {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    // Loopback (::1), link-local (fe80::/10) and site-local (fec0::/10) addresses
                    // are skipped; any other IPv6 address counts.
                    if (address instanceof Inet6Address && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()) {
                        return true;
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        // Also reached when listing the interfaces throws SocketException.
        return false;
    }

    /**
     * ip as the host of a URL: bracketed when it is IPv6.
     */
    public static String toUrlHost(boolean isIPv6, String ip) {
        // URL syntax requires IPv6 literals in brackets, e.g. "::1" becomes "[::1]"; a null or
        // empty ip, or isIPv6 false, returns ip unchanged.
        return isIPv6 && ip != null && !ip.isEmpty() ? "[" + ip + "]" : ip;
    }
}
