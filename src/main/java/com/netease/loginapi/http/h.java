package com.netease.loginapi.http;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downgrade record of the SDK's API hosts: the last host and IP that answered, and which IP
 * stands in for which host, so an https connection to an IP checks the host's certificate.
 */
public class h {

    private static final List<String> HOSTS = Arrays.asList(
            "api.login.example", "api2.login.example", "api-v6.login.example");

    /**
     * IP to the host it stands in for.
     */
    private static final Map<String, String> STAND_INS = new ConcurrentHashMap<>();

    private static a last;

    public static class a {
        /**
         * The IP.
         */
        public final String a;
        /**
         * The host.
         */
        public final String b;

        a(String ip, String host) {
            this.a = ip;
            this.b = host;
        }
    }

    /**
     * Whether host is one of the SDK's API hosts, which may be downgraded.
     */
    public static boolean a(String host) {
        return HOSTS.contains(host);
    }

    public static synchronized a a() {
        return last;
    }

    /**
     * Remembers the pair that answered; an empty ip means the host answered itself.
     */
    public static synchronized void a(String host, String ip) {
        last = new a(ip, host);
    }

    public static void b(String host, String ip) {
        STAND_INS.put(ip, host);
    }

    /**
     * Forgets what stood in for host after it failed.
     */
    public static synchronized void b(String host) {
        STAND_INS.values().removeAll(Arrays.asList(host));
        if (last != null && host.equals(last.b)) {
            last = null;
        }
    }

    public static String hostFor(String ip) {
        return STAND_INS.get(ip);
    }
}
