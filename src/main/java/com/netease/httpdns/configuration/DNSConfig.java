/*
 * Holds process-wide DNS state behind the class lock: a rotating list of HTTPDNS server addresses,
 * and a cache of resolved DomainInfo grouped first by network type and then by host. The address
 * list starts from REQUEST_URL on port 443 at a random index. addUrlIndex advances that index and
 * getRequestUrl wraps it back to 0, so callers switch servers by calling addUrlIndex before the
 * next getRequestUrl. Cache reads and writes use the current network type from NetworkUtil, so
 * entries stored on one network are invisible on another. updateWhenNetworkChange uses the cache
 * to choose which hosts to re-resolve after a network switch.
 */
package com.netease.httpdns.configuration;

import android.text.TextUtils;

import com.netease.httpdns.HttpDnsService;
import com.netease.httpdns.log.DNSLog;
import com.netease.httpdns.module.DomainInfo;
import com.netease.httpdns.module.ServerAddress;
import com.netease.httpdns.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DNSConfig implements DNSRequestUrl {

    private static final int INIT_LIST_SIZE = 8;
    /**
     * Outer key is the network type from NetworkUtil; inner key is the host name.
     */
    private static final Map<String, Map<String, DomainInfo>> DOMAIN_CACHE = new HashMap<>(INIT_LIST_SIZE);
    private static final List<ServerAddress> ADDRESSES = new ArrayList<>(INIT_LIST_SIZE);
    /**
     * Index into ADDRESSES used by getRequestUrl. It may run past the end and is wrapped on the
     * next read.
     */
    private static int urlIndex = 0;

    static {
        initAddress();
    }

    private static void initAddress() {
        final int length = REQUEST_URL.length;
        // Picks a start in 0..length-1: with four URLs, Math.random()*4 lies in [0,4), so the cast
        // yields 0, 1, 2 or 3.
        urlIndex = (int) (Math.random() * length);
        for (int i = 0; i < length; i++) {
            ADDRESSES.add(new ServerAddress(REQUEST_URL[i], PORT_443));
        }
    }

    public synchronized static void addUrlIndex() {
        urlIndex++;
    }

    public synchronized static String getRequestUrl(boolean isHttps) {
        final int size = ADDRESSES.size();
        if (size == 0) {
            // Fallback when no addresses are held: the first REQUEST_URL entry with the port
            // chosen by isHttps.
            return isHttps ? REQUEST_URL[0] + ":" + PORT_443 : REQUEST_URL[0] + ":" + PORT_80;
        }
        if (urlIndex > size - 1) {
            // Wraps around: with four addresses, an index of 4 reached through addUrlIndex becomes
            // 0.
            urlIndex = 0;
        }
        final ServerAddress serverAddress = ADDRESSES.get(urlIndex);
        if (serverAddress == null) {
            return isHttps ? REQUEST_URL[0] + ":" + PORT_443 : REQUEST_URL[0] + ":" + PORT_80;
        }
        return serverAddress.getRequestUrl(isHttps);
    }

    public synchronized static void refreshServerAddresses(List<ServerAddress> addresses) {
        // A null or empty list keeps the current addresses, so this method never empties the list.
        if (addresses == null || addresses.size() <= 0) {
            return;
        }
        ADDRESSES.clear();
        // urlIndex is not reset, so it may point at a different server in the new list, or be
        // wrapped on the next read.
        ADDRESSES.addAll(addresses);
    }

    public synchronized static void clearServerAddress() {
        ADDRESSES.clear();
        // Restores the built-in addresses and draws a new random start index.
        initAddress();
    }

    public synchronized static void clearDomainCache() {
        DOMAIN_CACHE.clear();
    }

    public synchronized static DomainInfo getDomainInfoFromCache(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String netWorkType = NetworkUtil.getNetworkType();
        // Only the cache for the current network type is searched.
        Map<String, DomainInfo> cache = DOMAIN_CACHE.get(netWorkType);
        if (cache == null) {
            return null;
        }
        return cache.get(key);
    }

    public synchronized static void setDomainInfoCache(Map<String, Map<String, DomainInfo>> cache) {
        if (cache == null) {
            return;
        }
        DOMAIN_CACHE.clear();
        DOMAIN_CACHE.putAll(cache);
    }

    public synchronized static void addDomainCache(String host, DomainInfo domainInfo) {
        if (TextUtils.isEmpty(host)) {
            return;
        }

        String netWorkType = NetworkUtil.getNetworkType();
        Map<String, DomainInfo> cache = DOMAIN_CACHE.get(netWorkType);
        if (cache == null) {
            // Inner maps are concurrent because callers of getCacheMap read them without holding
            // the class lock.
            cache = new ConcurrentHashMap<>();
            DOMAIN_CACHE.put(netWorkType, cache);
        }

        cache.remove(host);
        // Replaces any previous entry for the host. A ConcurrentHashMap created above rejects a
        // null domainInfo with a NullPointerException.
        cache.put(host, domainInfo);
    }


    public static List<String> updateWhenNetworkChange(String network, String oldNetwork, DnsOptions options) {
        // Taking the class lock keeps this direct use of the map from getCacheMap from
        // interleaving with the synchronized methods.
        synchronized (DNSConfig.class) {
            boolean isHasCached = false;
            Map<String, Map<String, DomainInfo>> materials = getCacheMap();
            List<String> domainList = null;
            Set<String> networks = materials.keySet();
            // network must be non-null because startsWith is called on it. When it has no cache
            // entry, the method returns null and leaves the cache unchanged.
            isHasCached = networks.contains(network);
            boolean isWifi = network.startsWith("wifi_");
            DNSLog.i("networkType : " + network + " , isHasCache : " + isHasCached + " , isWifi : " + isWifi);
            // 按当前网络有无缓存走逻辑
            if (isHasCached) {
                // 当前为WiFi且有多个网络缓存时,清除所有WiFi缓存
                if (isWifi && materials.size() > 1) {
                    // Removing through the key-set iterator deletes the entries from DOMAIN_CACHE
                    // itself, and the current network is a wifi_ key too, so its own cache is
                    // dropped. Example: with keys wifi_a and mobile and network wifi_a, only
                    // mobile remains.
                    Iterator<String> it = materials.keySet().iterator();
                    while (it.hasNext()) {
                        String net = it.next();
                        boolean isWifiX = net.startsWith("wifi_");
                        if (isWifiX) {
                            it.remove();
                        }
                    }
                }
                if (materials.size() > 0) {
                    // Hosts to refresh come from the previous network's cache; in the example
                    // above, with oldNetwork mobile, they are the hosts cached for mobile.
                    Map<String, DomainInfo> materialMap = getCacheMap().get(oldNetwork);
                    if (materialMap != null) {
                        domainList = new ArrayList<>(materialMap.keySet());
                        DNSLog.i("updateCached  domainList : " + domainList.toString());
                    } else {
                        // Falls back to the configured hot names when the old network has no
                        // cache.
                        domainList = options.getHotNameList();
                    }
                } else {
                    domainList = options.getHotNameList();
                }
            }
            return domainList;
        }
    }

    /**
     * Returns the live map, not a copy; using it without synchronizing on DNSConfig.class bypasses
     * the lock.
     */
    public static Map<String, Map<String, DomainInfo>> getCacheMap() {
        return DOMAIN_CACHE;
    }

    public static boolean isDomainInWhiteList(String domain) {
        List<String> whiteDomainList = HttpDnsService.getInstance().getOptions().getWhiteNameList();
        if (whiteDomainList == null) {
            return false;
        }
        // Exact string match; a null list means no domain is white-listed.
        return whiteDomainList.contains(domain);
    }
}
