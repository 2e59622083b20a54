package com.netease.httpdns.score;

import com.netease.httpdns.HttpDnsService;
import com.netease.httpdns.configuration.DnsOptions;

import java.util.List;

public class SortManager {

    /**
     * The caller's CustomSort when set, else ScoreSort when scoring is open, else null: the caller
     * keeps the server's order.
     */
    public static List<String> sort(List<String> ips) {
        // HttpDnsService needs its options set. CustomSort wins even when scoring is open.
        DnsOptions options = HttpDnsService.getInstance().getOptions();
        if (options.getCustomSort() != null) {
            return options.getCustomSort().sort(ips);
        }
        if (options.isOpenScore()) {
            return ScoreSort.getInstance().sort(ips);
        }
        return null;
    }
}
