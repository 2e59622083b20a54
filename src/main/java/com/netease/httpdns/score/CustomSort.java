package com.netease.httpdns.score;

import java.util.List;

/**
 * The caller's own order of a host's IPs.
 */
public interface CustomSort {

    /**
     * SortManager returns this result unchanged to its caller.
     */
    List<String> sort(List<String> ips);
}
