/*
 * Callback handed the list of DomainInfo once they are parsed.
 */
package com.netease.httpdns.listener;

import com.netease.httpdns.module.DomainInfo;

import java.util.List;

public interface MultHttpDnsListener {

    void onIpsParsed(List<DomainInfo> domainInfos);
}
