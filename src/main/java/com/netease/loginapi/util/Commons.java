package com.netease.loginapi.util;

import com.netease.httpdns.util.LocalDNSUtil;

import java.util.List;

/**
 * Static helpers only; nothing is cached, so each call asks the resolver again.
 */
public class Commons {

    /**
     * The system resolver's first IP of host, "" when it has none.
     */
    public static String getHostIP(String host) {
        List<String> ips = LocalDNSUtil.getLocalDomainIp(host);
        return ips == null ? "" : ips.get(0);
    }
}
