/*
 * Resolves host names to IP addresses over an HTTP DNS service, falling back to the system
 * resolver, through one lazily created shared instance that init must configure first. init
 * restores cached domain entries, the session id and server addresses into DNSConfig, then starts
 * hot-name preloading and a server-list refresh on ThreadPool. Every lookup goes through
 * getDomainServerIpList or getMultDomainIpList. These check the white list, then the in-memory
 * cache, and only then send a batched request through handlerMultiHttpDNS, whose results
 * setDomainCache writes to memory and to disk. updateCached is meant to be called when the network
 * changes, so that the entries for the new network are requested again.
 */
package com.netease.httpdns;

import android.content.Context;
import android.text.TextUtils;

import com.netease.httpdns.cache.DNSCacheHelper;
import com.netease.httpdns.cache.ICustomerSp;
import com.netease.httpdns.cache.SharedPreferenceProxy;
import com.netease.httpdns.cache.SharedPreferencesHelper;
import com.netease.httpdns.configuration.DNSConfig;
import com.netease.httpdns.configuration.DnsOptions;
import com.netease.httpdns.configuration.ThreadPool;
import com.netease.httpdns.http.HttpUtil;
import com.netease.httpdns.http.RequestManager;
import com.netease.httpdns.listener.MultHttpDnsListener;
import com.netease.httpdns.listener.RequestStatusListener;
import com.netease.httpdns.listener.SingleHttpDnsListener;
import com.netease.httpdns.log.DNSLog;
import com.netease.httpdns.module.DomainInfo;
import com.netease.httpdns.module.NAHttpEntity;
import com.netease.httpdns.module.ServerAddress;
import com.netease.httpdns.score.ScoreSort;
import com.netease.httpdns.util.LocalDNSUtil;
import com.netease.httpdns.util.MD5Util;
import com.netease.httpdns.util.NAPhoneUtil;
import com.netease.httpdns.util.NetworkMonitor;
import com.netease.httpdns.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpDnsService {

    private static final String SDK_VERSION = "v1.2.4.1";

    private static final String HTTP = "http://";

    private static final String HTTPS = "https://";

    private static final String SERVER_LIST_PATH = "/httpdns/v2/s";

    private static final String VERSION = "?v=";

    private static final String D_DOMAIN = "/httpdns/v2/d?domain=";

    private static final String FREE = "&free=on";

    private static final String SCOPE = "&scope=";

    private static final String X_SDK_VERSION = "X-SDK-VERSION";

    private static final String X_OS_TYPE = "X-OS-TYPE";

    private static final String X_OS_TYPE_VALUE = "android";

    private static final String X_SESSION_ID = "X-SESSION-ID";

    private static final String SESSION_ERROR = "getSessionError";

    /**
     * Minimum age of the last server-list fetch before init fetches again: 6 * 60 * 60 * 1000 =
     * 21,600,000 ms, that is six hours.
     */
    private static final long REFRESH_TIME_GAP = 6 * 60 * 60 * 1000L;

    /**
     * Sent as the session header on every resolve request. It is restored from disk in init, and
     * handlerServerListRequest replaces it with a new MD5 value.
     */
    private String mSessionID = "";

    /**
     * Initial capacity for the result set and maps built below. It does not limit their size.
     */
    private static final int LIST_INIT_COUNT = 8;

    private Context context;

    private NetworkMonitor monitor;

    private DnsOptions options;

    private RequestStatusListener listener;

    /**
     * Network type seen on the last updateCached call. It is compared with the current type to
     * notice a change.
     */
    private String preNetworkType;

    /**
     * Static, so only the very first updateCached call in the process skips the refresh.
     */
    private static boolean isFirstStart = true;

    private static HttpDnsService instance;

    /**
     * Double-checked locking creates the single instance on first use. The constructor is private,
     * so this is the only way to get one.
     */
    public static HttpDnsService getInstance() {
        if (instance == null) {
            synchronized (HttpDnsService.class) {
                if (instance == null) {
                    instance = new HttpDnsService();
                }
            }
        }
        return instance;
    }

    private HttpDnsService() {
    }

    /**
     * Does nothing at all when context is null. Callers must pass a context, or every later lookup
     * runs with no persistent cache and no restored servers.
     */
    public void init(Context context, DnsOptions options) {
        if (context != null) {
            // Keeps the application context, not the caller's, so a passed Activity is not held by
            // the singleton.
            this.context = context.getApplicationContext();
            if (options != null) {
                this.options = options;
            } else {
                // A null options argument gets the simple default options, so the rest of the
                // class can call this.options without checking for null.
                this.options = DnsOptions.Builder.createSimpler();
            }
            // The customer store is installed before any cache reads below, so the restored data
            // comes through it.
            ICustomerSp sp = this.options.getSp();
            if (sp != null) {
                SharedPreferenceProxy.setCustomerSp(sp);
            }
            // The score sorter is set up only when no custom sort is given and scoring is turned
            // on.
            if (this.options.getCustomSort() == null && this.options.isOpenScore()) {
                ScoreSort.getInstance().init(context);
            }
            monitor = new NetworkMonitor();
            monitor.start(context);
            // 初始化本地缓存
            DNSCacheHelper.getInstance().init(context);
            // The in-memory cache, session id and server addresses are loaded from disk before
            // preLoadDomain and refreshServerList run. The requests those two start can then see
            // the restored state.
            DNSConfig.setDomainInfoCache(DNSCacheHelper.getInstance().queryAllDomainInfo());
            mSessionID = DNSCacheHelper.getInstance().querySessionID();
            DNSConfig.refreshServerAddresses(DNSCacheHelper.getInstance().queryServerData());
            preLoadDomain();
            refreshServerList();
        }
    }

    public void init(Context context) {
        init(context, DnsOptions.Builder.createSimpler());
    }

    public void setRequestStatusListener(RequestStatusListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public void removeRequestStatusListener() {
        this.listener = null;
    }

    /**
     * Lazily falls back to the default options so that callers never get null, even before init
     * has run.
     */
    public DnsOptions getOptions() {
        if (options == null) {
            options = DnsOptions.Builder.createSimpler();
        }
        return options;
    }

    public Context getContext() {
        return context;
    }

    public void setOptions(DnsOptions options) {
        if (options != null) {
            this.options = options;
        }
    }

    /**
     * Clears both the in-memory domain map and the persisted IP cache, so a cleared entry does not
     * come back on the next init.
     */
    public void clearDNSCache() {
        DNSConfig.clearDomainCache();
        DNSCacheHelper.getInstance().clearIpCache();
    }

    public void clearServerCache() {
        DNSConfig.clearServerAddress();
        DNSCacheHelper.getInstance().clearServerCache();
    }

    public void stopNetworkMonitor() {
        if (monitor != null) {
            monitor.stop();
        }
    }

    /**
     * Blocks the calling thread, possibly on a network request. It returns null when neither HTTP
     * DNS nor local DNS yields an address.
     */
    public String getSingleIpBySync(String host) {
        return getDomainServerIp(host, null);
    }

    /**
     * Returns at once with the first cached IP, or null on a miss. The full resolution, which may
     * make a request, runs on ThreadPool and reports through the listener.
     */
    public String getSingleIpByAsync(final String host, final SingleHttpDnsListener listener) {
        // getIpFromCache may itself start a background refresh here when the entry has expired and
        // lazy loading is on.
        List<String> ipList = getIpFromCache(modifyDomain(host));
        String ip = null;
        if (ipList != null && ipList.size() > 0) {
            ip = ipList.get(0);
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                getDomainServerIp(host, listener);
            }
        });
        return ip;
    }

    /**
     * Takes the first address of the full list. onIpParsed fires only when that list is non-empty.
     * Otherwise the first local DNS address, if any, is returned without that callback.
     */
    private String getDomainServerIp(final String domain, SingleHttpDnsListener listener) {
        List<String> ipList = getDomainServerIpList(domain, listener);
        if (ipList == null || ipList.size() == 0) {
            List<String> localDomain = LocalDNSUtil.getLocalDomainIp(domain);
            if (localDomain != null && localDomain.size() > 0) {
                return localDomain.get(0);
            }
            return null;
        }
        String ip = ipList.get(0);
        if (listener != null) {
            listener.onIpParsed(ip);
        }
        return ip;
    }

    public List<String> getIpListBySync(String domain) {
        return getDomainServerIpList(domain, null);
    }

    /**
     * Like getSingleIpByAsync, but it reads the raw cache entry directly, so it can return expired
     * IPs, or null, while the background lookup refreshes them.
     */
    public List<String> getIpListByAsync(final String domain, SingleHttpDnsListener listener) {
        DomainInfo domainInfo = DNSConfig.getDomainInfoFromCache(modifyDomain(domain));
        List<String> list = domainInfo == null ? null : domainInfo.getIps();
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                getDomainServerIpList(domain, listener);
            }
        });
        return list;
    }

    /**
     * The white-list check uses the domain as given, while the cache and local DNS use the
     * scheme-stripped form. White-listed domains skip the listener entirely.
     */
    private List<String> getDomainServerIpList(final String domain, SingleHttpDnsListener listener) {
        String modifyDomain = modifyDomain(domain);
        if (DNSConfig.isDomainInWhiteList(domain)) {
            DNSLog.i(">>>>>>>>>> domain " + modifyDomain + " is in DomainInWhiteList");
            return LocalDNSUtil.getLocalDomainIp(modifyDomain);
        }
        // An expired entry counts as a miss here unless lazy loading returned the stale IPs, so
        // only a true miss waits for the network.
        List<String> ipList = getIpFromCache(modifyDomain);
        if (ipList == null || ipList.size() == 0) {
            DNSLog.i(">>>>>>>>>> domain : " + domain + " has no cache");
            List<String> domainList = new ArrayList<>();
            domainList.add(modifyDomain);
            List<DomainInfo> domainInfos = getMultDomainIpList(domainList, null);
            if (domainInfos != null && domainInfos.size() > 0) {
                DomainInfo domainInfo = domainInfos.get(0);
                if (domainInfo != null) {
                    ipList = domainInfo.getIps();
                }
            }
        }
        // A failed or empty HTTP result falls back to the system resolver. The listener may still
        // receive null if that also fails.
        if (ipList == null || ipList.size() == 0) {
            DNSLog.e(">>>>>>>>>> domain : " + domain + " request failed !");
            ipList = LocalDNSUtil.getLocalDomainIp(modifyDomain);
        }
        if (listener != null) {
            listener.onIpsParsed(ipList);
        }
        return ipList;
    }

    public List<DomainInfo> getMultIpsWithSync(List<String> domains) {
        return getMultDomainIpList(domains, null);
    }

    /**
     * Returns only the domains that already have a cache entry, expired or not, in input order.
     * Domains with no entry are simply absent. The full, refreshed list goes to the listener later
     * from ThreadPool.
     */
    public List<DomainInfo> getMultIpsWithAsync(final List<String> domains, final MultHttpDnsListener listener) {
        if (domains == null || domains.size() == 0) {
            return null;
        }
        List<DomainInfo> result;
        DomainInfo domainInfo;
        int size = domains.size();
        result = new ArrayList<>(size);
        String domain;
        for (int i = 0; i < size; i++) {
            domain = domains.get(i);
            domainInfo = DNSConfig.getDomainInfoFromCache(modifyDomain(domain));
            if (domainInfo != null) {
                result.add(domainInfo);
            }
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                getMultDomainIpList(domains, listener);
            }
        });
        return result;
    }

    private List<DomainInfo> getMultDomainIpList(List<String> domains, MultHttpDnsListener listener) {
        if (domains == null || domains.size() == 0) {
            return null;
        }
        String domain;
        List<DomainInfo> result = new ArrayList<>();
        DomainInfo domainInfo;
        List<String> requestList = new ArrayList<>();
        int size = domains.size();
        for (int i = 0; i < size; i++) {
            domain = domains.get(i);
            if (DNSConfig.isDomainInWhiteList(domain)) {
                domainInfo = new DomainInfo();
                domainInfo.setHost(domain);
                domainInfo.setIps(LocalDNSUtil.getLocalDomainIp(modifyDomain(domain)));
                result.add(domainInfo);
            } else {
                domainInfo = DNSConfig.getDomainInfoFromCache(modifyDomain(domain));
                if (domainInfo == null || domainInfo.isCacheExpires()) {
                    requestList.add(domain);
                } else {
                    result.add(domainInfo);
                }
            }
        }
        // Entries of the current network that isCacheAdvent marks are sent in the same request.
        // They are refreshed in the cache by handlerMultiHttpDNS but are not added to the result.
        List<String> adventDomains = getAdventDomain();
        List<String> domainList = new ArrayList<>(requestList);
        if (adventDomains != null && adventDomains.size() > 0) {
            // Removing the domains already requested keeps a domain from appearing twice in the
            // query. getAdventDomain builds a new list, so this removal does not touch the cache.
            adventDomains.removeAll(requestList);
            domainList.addAll(adventDomains);
        }
        List<DomainInfo> requestResultList = handlerMultiHttpDNS(domainList);
        int requestCount = requestResultList == null ? 0 : requestResultList.size();
        DomainInfo requestDomainInfo;
        Map<String, DomainInfo> requestMap = new HashMap<>();
        if (requestCount > 0) {
            for (int i = 0; i < requestCount; i++) {
                requestDomainInfo = requestResultList.get(i);
                if (requestDomainInfo != null && !TextUtils.isEmpty(requestDomainInfo.getHost())) {
                    requestMap.put(requestDomainInfo.getHost(), requestDomainInfo);
                }
            }
        }
        String request;
        int requestSize = requestList.size();
        if (requestSize > 0) {
            for (int i = 0; i < requestSize; i++) {
                request = requestList.get(i);
                // The response is keyed by the host it returns, so the lookup uses the
                // scheme-stripped name. A domain missing from the response gets an entry from
                // local DNS instead.
                requestDomainInfo = requestMap.get(modifyDomain(request));
                if (requestDomainInfo == null) {
                    requestDomainInfo = new DomainInfo();
                    requestDomainInfo.setHost(request);
                    requestDomainInfo.setIps(LocalDNSUtil.getLocalDomainIp(modifyDomain(request)));
                }
                result.add(requestDomainInfo);
            }
        }
        if (listener != null) {
            listener.onIpsParsed(result);
        }
        return result;
    }

    /**
     * Preloads the hot names from the options on ThreadPool. isRefreshHotDomainCache chooses
     * between requesting every name again and requesting only the names missing or expired in the
     * cache.
     */
    private void preLoadDomain() {
        final List<String> domains = options.getHotNameList();
        if (domains != null) {
            DNSLog.i("preLoadDomain hotNameList :  " + domains.toString());
            final int size = domains.size();
            if (size > 0) {
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (options.isRefreshHotDomainCache()) {
                            refreshPreLoadDomainList(size, domains);
                        } else {
                            getPreLoadDomainListFromCache(size, domains);
                        }
                    }
                });
            }
        }
    }

    /**
     * Requests every hot name that is not white-listed, whether or not it is cached.
     */
    private void refreshPreLoadDomainList(int size, List<String> domains) {
        List<String> requestList = new ArrayList<>();
        String domain;
        for (int i = 0; i < size; i++) {
            domain = domains.get(i);
            if (!DNSConfig.isDomainInWhiteList(domain)) {
                requestList.add(domain);
            }
        }
        DNSLog.i("getPreLoadDomainListFromCache : " + requestList.toString());
        handlerMultiHttpDNS(requestList);
    }

    private void getPreLoadDomainListFromCache(int size, List<String> domains) {
        if (domains == null || domains.size() == 0) {
            return;
        }
        List<String> requestList = new ArrayList<>(size);
        String domain;
        DomainInfo domainInfo;
        for (int i = 0; i < size; i++) {
            domain = domains.get(i);
            if (!DNSConfig.isDomainInWhiteList(domain)) {
                // Looks up the name exactly as given, with no scheme stripping, unlike the lookups
                // in the resolve paths.
                domainInfo = DNSConfig.getDomainInfoFromCache(domain);
                if (domainInfo == null || domainInfo.isCacheExpires()) {
                    requestList.add(domain);
                }
            }
        }
        DNSLog.i("getPreLoadDomainListFromCache : " + requestList.toString());
        handlerMultiHttpDNS(requestList);
    }

    /**
     * Returns IPs only for an entry that exists and has a non-empty list. With an expired entry,
     * the options decide: lazy loading returns the stale IPs and refreshes in the background,
     * while otherwise null makes the caller wait for a request.
     */
    private List<String> getIpFromCache(final String domain) {
        final DomainInfo domainInfo = DNSConfig.getDomainInfoFromCache(domain);
        if (domainInfo != null && domainInfo.getIps() != null && domainInfo.getIps().size() != 0) {
            boolean isExpires = domainInfo.isCacheExpires();
            DNSLog.i("getIpFromCache isExpires : " + isExpires);
            if (isExpires) {
                //检测到该域名的cache过期了发起重新请求
                if (options.isUseLazyLoad()) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<String> list = new ArrayList<>();
                            list.add(domain);
                            getMultDomainIpList(list, null);
                        }
                    });
                    //不需要等待请求，直接将返回的结果抛给用户
                    return domainInfo.getIps();
                }
                return null;
            } else {
                return domainInfo.getIps();
            }
        }
        return null;
    }

    /**
     * Reverse lookup over the current network's cache only. It returns the hosts whose entry
     * contains the IP, and an empty set, never null, when nothing matches.
     */
    public Set<String> getDomainFromIp(String ip) {
        String networkType = NetworkUtil.getNetworkType();
        Map<String, DomainInfo> domainMap = DNSConfig.getCacheMap().get(
                networkType);
        Set<String> localDnsResult = new HashSet<>(LIST_INIT_COUNT);
        if (domainMap == null || domainMap.size() == 0) {
            return localDnsResult;
        }
        Iterator<String> iterator = domainMap.keySet().iterator();
        while (iterator.hasNext()) {
            String domain = iterator.next();
            DomainInfo info = domainMap.get(domain);
            if (info != null && info.contains(ip)) {
                localDnsResult.add(info.getHost());
            }
        }
        return localDnsResult;
    }

    /**
     * Tries once and, if the result is null or empty, calls DNSConfig.addUrlIndex and tries
     * exactly once more. A failed request therefore costs at most two round trips.
     */
    private List<DomainInfo> handlerMultiHttpDNS(List<String> domainList) {
        List<DomainInfo> resultList = handlerMultiHttpDNS(domainList, true);
        if (resultList == null || resultList.size() == 0) {
            DNSConfig.addUrlIndex();
            resultList = handlerMultiHttpDNS(domainList, true);
        }
        return resultList;
    }

    private List<DomainInfo> handlerMultiHttpDNS(List<String> domain, boolean isSafe) {
        List<DomainInfo> resultList = null;
        if (domain == null || domain.size() < 1) {
            return resultList;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < domain.size(); i++) {
            builder.append(modifyDomain(domain.get(i)));
            builder.append(",");
        }
        String queryDomain = builder.toString();
        if (TextUtils.isEmpty(queryDomain)) {
            return resultList;
        }
        // The isSafe flag picks both the host that DNSConfig returns and the scheme prefix added
        // below. The scheme is therefore added after the URL is logged.
        String url = getDnsRequestUrl(queryDomain.substring(0, queryDomain.length() - 1), false, options.isOpenScope(), isSafe);
        DNSLog.i("handlerMultiHttpDNS url : " + url);
        if (isSafe) {
            url = HTTPS + url;
        } else {
            url = HTTP + url;
        }
        NAHttpEntity entity = RequestManager.getInstance().executeRequest(
                url, getDNSResolveRequestHeader(), listener);
        DomainInfo domainInfo;
        if (entity != null) {
            String body = entity.getResponse();
            resultList = DomainInfo.parseDomainInfoList(body);
            Map<String, List<String>> map = new HashMap<>(LIST_INIT_COUNT);
            if (resultList != null && resultList.size() > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    domainInfo = resultList.get(i);
                    if (domainInfo != null) {
                        // Local DNS results are merged before caching, for the hosts the options
                        // select, so the stored entry already holds both sets.
                        if (options.isDomainNeedMergeLocalDNS(domainInfo.getHost())) {
                            domainInfo.mergeLocalDNSResult();
                        }
                        setDomainCache(domainInfo);
                        map.put(domainInfo.getHost(), domainInfo.getIps());
                    }
                }
            }
            // The field is read into a local once, so a concurrent removeRequestStatusListener
            // cannot null it between the check and the call.
            RequestStatusListener listener = this.listener;
            if (listener != null) {
                // The listener gets the full URL, the requested list in its toString form, the
                // response code, the raw body, and a host-to-IPs map of what was parsed.
                listener.requestSuccess(url, domain.toString(), entity.getResponseCode(), body, map);
            }
        }
        return resultList;
    }

    /**
     * Runs on ThreadPool and retries the fetch once when parsing yields null. A new session id is
     * made after each attempt, but setServerListCache persists it only if a list was parsed.
     */
    private void handlerServerListRequest() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                NAHttpEntity entity = HttpUtil.httpRequestWithGet(getDnsServerListUrl(true), getGenericDnsRequestHeader(), listener);
                List<ServerAddress> serverList = ServerAddress
                        .parseServerAddressList(context, entity);
                // The session id is the MD5 of the device pseudo id joined with the current time,
                // so each fetch gets a different value.
                mSessionID = MD5Util.getMD5(NAPhoneUtil.getUniquePsuedoID()
                        + System.currentTimeMillis());
                if (serverList == null) {
                    entity = HttpUtil.httpRequestWithGet(getDnsServerListUrl(true), getGenericDnsRequestHeader(), listener);
                    serverList = ServerAddress
                            .parseServerAddressList(context, entity);
                    mSessionID = MD5Util.getMD5(NAPhoneUtil.getUniquePsuedoID()
                            + System.currentTimeMillis());
                }
                setServerListCache(serverList);
            }
        });
    }

    /**
     * Fetches the server list when no refresh time has been saved, or when the last saved one is
     * more than REFRESH_TIME_GAP old.
     */
    private void refreshServerList() {
        long refreshTime = SharedPreferencesHelper.getLong(context, SharedPreferencesHelper.CONFIG_SP,
                SharedPreferencesHelper.SERVER_REFRESH_TIME, SharedPreferencesHelper.DEFAULT_TIME);
        if (refreshTime == SharedPreferencesHelper.DEFAULT_TIME) {
            handlerServerListRequest();
        } else {
            long delta = System.currentTimeMillis() - refreshTime;
            if (delta > REFRESH_TIME_GAP) {
                handlerServerListRequest();
            }
        }
    }

    /**
     * Adds "?v=" and the saved version value only when one has been stored. The first fetch asks
     * with no version.
     */
    private String getDnsServerListUrl(boolean isSafe) {
        String url;
        if (isSafe) {
            url = HTTPS + DNSConfig.getRequestUrl(true) + SERVER_LIST_PATH;
        } else {
            url = HTTP + DNSConfig.getRequestUrl(false) + SERVER_LIST_PATH;
        }
        long updateTime = SharedPreferencesHelper.getLong(context, SharedPreferencesHelper.CONFIG_SP,
                SharedPreferencesHelper.VERSION, SharedPreferencesHelper.DEFAULT_TIME);
        if (updateTime != SharedPreferencesHelper.DEFAULT_TIME) {
            url += VERSION + updateTime;
        }
        return url;
    }

    /**
     * Builds the request URL without a scheme. The caller prepends one. The "&free=on" and
     * "&scope=" parts are added only when their flags are true.
     */
    private String getDnsRequestUrl(String domain, boolean isPost, boolean isOpenScope, boolean isSafe) {
        StringBuilder url = new StringBuilder();
        url.append(DNSConfig.getRequestUrl(isSafe));
        url.append(D_DOMAIN);
        url.append(domain);
        if (isPost) {
            url.append(FREE);
        }
        if (isOpenScope) {
            url.append(SCOPE);
        }
        return url.toString();
    }

    /**
     * Returns a new mutable map on each call, so getDNSResolveRequestHeader can add its session
     * header without touching other requests.
     */
    private Map<String, String> getGenericDnsRequestHeader() {
        Map<String, String> header = new HashMap<>();
        header.put(X_SDK_VERSION, SDK_VERSION);
        header.put(X_OS_TYPE, X_OS_TYPE_VALUE);
        header.put("Host", "httpdns.provider.example");
        return header;
    }

    private Map<String, String> getDNSResolveRequestHeader() {
        Map<String, String> header = getGenericDnsRequestHeader();
        // An empty session id is replaced by a fixed marker, so the header is always sent.
        header.put(X_SESSION_ID, TextUtils.isEmpty(mSessionID) ? SESSION_ERROR
                : mSessionID);
        return header;
    }

    /**
     * Skips entries with no host, because the host is the cache key. It stores a new DomainInfo
     * built from the parsed one rather than the parsed object itself.
     */
    private void setDomainCache(DomainInfo domainInfo) {
        if (domainInfo == null || TextUtils.isEmpty(domainInfo.getHost())) {
            return;
        }
        domainInfo = new DomainInfo(domainInfo);
        DNSConfig.addDomainCache(domainInfo.getHost(), domainInfo);
        // Disk persistence depends on init having stored a context. Before that, entries live only
        // in memory.
        if (context != null) {
            DNSCacheHelper.getInstance().addDomainInfo(domainInfo.getHost(), domainInfo);
        }
    }

    /**
     * Does nothing for a null list. On success it saves the refresh time that refreshServerList
     * checks, updates DNSConfig, and persists the servers with the current session id.
     */
    private void setServerListCache(List<ServerAddress> list) {
        if (list != null) {
            SharedPreferencesHelper.saveLong(context,
                    SharedPreferencesHelper.CONFIG_SP, SharedPreferencesHelper.SERVER_REFRESH_TIME,
                    System.currentTimeMillis());
            DNSConfig.refreshServerAddresses(list);
            if (context != null) {
                DNSCacheHelper.getInstance().saveServerData(list);
                DNSCacheHelper.getInstance().saveSessionID(mSessionID);
            }
        }
    }

    /**
     * Returns null when the current network has no cache map. Otherwise it returns a new list,
     * possibly empty, of the hosts whose entries isCacheAdvent marks.
     */
    private List<String> getAdventDomain() {
        String networkType = NetworkUtil.getNetworkType();
        Map<String, DomainInfo> domainMap = DNSConfig.getCacheMap().get(networkType);
        if (domainMap == null || domainMap.size() == 0) {
            return null;
        } else {
            String domain;
            DomainInfo domainInfo;
            List<String> domainList = new ArrayList<>(domainMap.size());
            Iterator<String> iterator = domainMap.keySet().iterator();
            while (iterator.hasNext()) {
                domain = iterator.next();
                domainInfo = domainMap.get(domain);
                if (domainInfo != null && domainInfo.isCacheAdvent()) {
                    domainList.add(domainInfo.getHost());
                }
            }
            return domainList;
        }
    }

    /**
     * An empty network type is ignored and does not update preNetworkType, so the next known type
     * is compared with the last known one.
     */
    public void updateCached() {
        String networkName = NetworkUtil.getNetworkType();
        if (TextUtils.isEmpty(networkName)) {
            return;
        }
        if (!networkName.equals(preNetworkType)) {
            if (isFirstStart) {
                // 第一次打开 app ，只需要保存当前网络类型，不发起更新 cache 的流程
                isFirstStart = false;
                preNetworkType = networkName;
                return;
            }
            DNSLog.i("networkType : " + networkName + "  preNetworkType : " + preNetworkType);
            // DNSConfig works out which domains to request for the new network. The list is handed
            // to ThreadPool, and preNetworkType is updated at once, not after the request
            // finishes.
            final List<String> list = DNSConfig.updateWhenNetworkChange(networkName, preNetworkType, options);
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    handlerMultiHttpDNS(list);
                }
            });
            preNetworkType = networkName;
        }
    }

    private String modifyDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        if (domain.contains(HTTP)) {
            domain = domain.replace(HTTP, "");
        }
        if (domain.contains(HTTPS)) {
            domain = domain.replace(HTTPS, "");
        }
        return domain;
    }
}
