/*
 * Holds the settings HttpDnsService reads: caller-supplied storage and IP order, scoring, hot and
 * white host lists, lazy loading, scope, hosts merged with local DNS, and a TTL override.
 * Instances come only from Builder, since the constructor is private. Each Builder creates one
 * DnsOptions up front, every setter writes straight into it, and build hands back that same
 * object. A setter called after build therefore changes options already handed out, and build
 * called twice returns one instance.
 */
package com.netease.httpdns.configuration;

import com.netease.httpdns.cache.ICustomerSp;
import com.netease.httpdns.score.CustomSort;

import java.util.List;

/**
 * Options of HttpDnsService, made with {@link Builder}; {@link Builder#createSimpler()} gives the defaults.
 */
public class DnsOptions {

    private ICustomerSp sp;
    private CustomSort customSort;
    private boolean openScore;
    private List<String> hotNameList;
    private boolean refreshHotDomainCache;
    private boolean useLazyLoad;
    private boolean openScope;
    private List<String> mergeLocalDNSList;
    private List<String> whiteNameList;
    /**
     * 0 keeps the server TTL, -1 never expires, a positive value (seconds) overrides the server TTL.
     */
    private long userDefinedTTL;

    private DnsOptions() {
    }

    public ICustomerSp getSp() {
        return sp;
    }

    public CustomSort getCustomSort() {
        return customSort;
    }

    public boolean isOpenScore() {
        return openScore;
    }

    public List<String> getHotNameList() {
        return hotNameList;
    }

    public boolean isRefreshHotDomainCache() {
        return refreshHotDomainCache;
    }

    public boolean isUseLazyLoad() {
        return useLazyLoad;
    }

    public boolean isOpenScope() {
        return openScope;
    }

    /**
     * Exact, case-sensitive match against the list; with no list set, every host gives false.
     */
    public boolean isDomainNeedMergeLocalDNS(String host) {
        return mergeLocalDNSList != null && mergeLocalDNSList.contains(host);
    }

    public List<String> getWhiteNameList() {
        return whiteNameList;
    }

    public long getUserDefinedTTL() {
        return userDefinedTTL;
    }

    public static class Builder {

        private final DnsOptions options = new DnsOptions();

        /**
         * With no setter called, the booleans are false, the lists, sort and storage are null, and
         * userDefinedTTL is 0, which keeps the server TTL.
         */
        public static DnsOptions createSimpler() {
            return new Builder().build();
        }

        public Builder setSp(ICustomerSp sp) {
            options.sp = sp;
            return this;
        }

        public Builder setCustomSort(CustomSort customSort) {
            options.customSort = customSort;
            return this;
        }

        public Builder setOpenScore(boolean openScore) {
            options.openScore = openScore;
            return this;
        }

        /**
         * Lists are stored by reference, so later changes to the caller's list show through the
         * getters.
         */
        public Builder setHotNameList(List<String> hotNameList) {
            options.hotNameList = hotNameList;
            return this;
        }

        public Builder setRefreshHotDomainCache(boolean refreshHotDomainCache) {
            options.refreshHotDomainCache = refreshHotDomainCache;
            return this;
        }

        public Builder setUseLazyLoad(boolean useLazyLoad) {
            options.useLazyLoad = useLazyLoad;
            return this;
        }

        public Builder setOpenScope(boolean openScope) {
            options.openScope = openScope;
            return this;
        }

        public Builder setMergeLocalDNSList(List<String> mergeLocalDNSList) {
            options.mergeLocalDNSList = mergeLocalDNSList;
            return this;
        }

        public Builder setWhiteNameList(List<String> whiteNameList) {
            options.whiteNameList = whiteNameList;
            return this;
        }

        public Builder setUserDefinedTTL(long userDefinedTTL) {
            options.userDefinedTTL = userDefinedTTL;
            return this;
        }

        public DnsOptions build() {
            return options;
        }
    }
}
