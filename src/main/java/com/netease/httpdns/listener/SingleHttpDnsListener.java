/*
 * Callback handed either one parsed IP or a list of them.
 */
package com.netease.httpdns.listener;

import java.util.List;

public interface SingleHttpDnsListener {

    void onIpParsed(String ip);

    void onIpsParsed(List<String> ips);
}
