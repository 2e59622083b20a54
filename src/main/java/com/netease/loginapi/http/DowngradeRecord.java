package com.netease.loginapi.http;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downgrade record of the SDK's API hosts: the last host and IP that answered, and which IP
 * stands in for which host, so an https connection to an IP checks the host's certificate.
 */
public class DowngradeRecord {

    /**
     * Only these exact strings count; the match is case-sensitive.
     */
    private static final List<String> HOSTS = Arrays.asList(
            "api.login.example", "api2.login.example", "api-v6.login.example");

    /**
     * IP to the host it stands in for.
     */
    private static final Map<String, String> STAND_INS = new ConcurrentHashMap<>();

    private static LastIp last;

    public static class LastIp {
        public final String ip;
        public final String host;

        LastIp(String ip, String host) {
            this.ip = ip;
            this.host = host;
        }
    }

    /**
     * Whether host is one of the SDK's API hosts, which may be downgraded.
     */
    public static boolean isDowngradable(String host) {
        return HOSTS.contains(host);
    }

    public static synchronized LastIp lastIp() {
        return last;
    }

    /**
     * Remembers the pair that answered; an empty ip means the host answered itself.
     */
    public static synchronized void saveLastIp(String host, String ip) {
        // Arguments are host then ip, but LastIp takes ip then host.
        last = new LastIp(ip, host);
    }

    public static void putStandIn(String host, String ip) {
        STAND_INS.put(ip, host);
    }

    /**
     * Forgets what stood in for host after it failed.
     */
    public static synchronized void forget(String host) {
        // removeAll on the values view drops every IP mapped to host, not just the first.
        STAND_INS.values().removeAll(Arrays.asList(host));
        // host must not be null here.
        if (last != null && host.equals(last.host)) {
            last = null;
        }
    }

    public static String hostFor(String ip) {
        return STAND_INS.get(ip);
    }
}
