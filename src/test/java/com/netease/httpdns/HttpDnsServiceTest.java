package com.netease.httpdns;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.netease.StandInTestBase;
import com.netease.httpdns.cache.DNSCacheHelper;
import com.netease.httpdns.cache.SharedPreferenceProxy;
import com.netease.httpdns.cache.SharedPreferencesHelper;
import com.netease.httpdns.configuration.DNSConfig;
import com.netease.httpdns.configuration.DNSRequestUrl;
import com.netease.httpdns.configuration.DnsOptions;
import com.netease.httpdns.listener.RequestStatusListener;
import com.netease.httpdns.listener.SingleHttpDnsListener;
import com.netease.httpdns.module.DomainInfo;
import com.netease.httpdns.module.ServerAddress;
import com.netease.httpdns.util.NetworkUtil;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each HTTPDNS lookup, cache and listener call through HttpDnsService as an app makes it, against
 * the stand-in.
 */
public class HttpDnsServiceTest extends StandInTestBase {

    /**
     * Preference file where the service keeps the server list's version and refresh time.
     */
    private static final String CONFIG_SP = "wangguanbu_service_config_sp";
    private static final List<String> GAME = Arrays.asList("127.0.0.2", "127.0.0.1");

    private final HttpDnsService service = HttpDnsService.getInstance();

    private final Requests requests = new Requests();

    @After
    public void forgetCallerParts() {
        // The service outlives each test, so a listener or preference source left on it would leak
        // into the next one.
        service.removeRequestStatusListener();
        SharedPreferenceProxy.setCustomerSp(null);
    }

    private void init(DnsOptions.Builder options) {
        service.init(context, options.build());
        service.setRequestStatusListener(requests);
        // init finishes part of its work off this thread; waiting for the stored session id keeps
        // the lookups that follow from racing it.
        await(() -> DNSCacheHelper.getInstance().querySessionID() != null);
    }

    @Test
    public void initPreloadsHotNamesAndStoresTheServerList() {
        // With refresh on, the hot names are fetched during init in a single request for both
        // names.
        init(new DnsOptions.Builder().setHotNameList(Arrays.asList("game.example", "localhost"))
                .setRefreshHotDomainCache(true));
        await(() -> requests.succeeded.contains("[game.example, localhost] 200 " + GAME));
        assertTrue(DNSConfig.getDomainInfoFromCache("localhost").contains("127.0.0.1"));
        assertEquals("127.0.0.1", DNSCacheHelper.getInstance().queryServerData().get(0).getUrl());
        assertTrue(SharedPreferencesHelper.getLong(context, CONFIG_SP, SharedPreferencesHelper.VERSION, -1) > 0);
        assertTrue(SharedPreferencesHelper.getLong(context, CONFIG_SP,
                SharedPreferencesHelper.SERVER_REFRESH_TIME, -1) > 0);
    }

    @Test
    public void singleIpSyncAndAsync() {
        init(new DnsOptions.Builder());
        // A single-ip lookup gives the first of the listed addresses.
        assertEquals("127.0.0.2", service.getSingleIpBySync("game.example"));
        Single single = new Single();
        service.getSingleIpByAsync("localhost", single);
        await(() -> single.ip != null);
        assertEquals("127.0.0.1", single.ip);
    }

    @Test
    public void ipListSyncAndAsync() {
        init(new DnsOptions.Builder());
        assertEquals(GAME, service.getIpListBySync("game.example"));
        Single single = new Single();
        // Nothing is cached yet, so the async call returns null and the listener gets the answer
        // later.
        assertNull(service.getIpListByAsync("localhost", single));
        await(() -> single.ips != null);
        assertTrue(single.ips.contains("127.0.0.1"));
        // With the name now cached, the call returns it at once and, as the wait shows, still
        // calls the listener.
        single.ips = null;
        assertTrue(service.getIpListByAsync("localhost", single).contains("127.0.0.1"));
        await(() -> single.ips != null);
    }

    @Test
    public void multipleNamesSyncAndAsync() {
        init(new DnsOptions.Builder());
        List<String> names = Arrays.asList("game.example", "localhost");
        // Results come back in the order the names were asked.
        List<DomainInfo> infos = service.getMultIpsWithSync(names);
        assertEquals("game.example", infos.get(0).getHost());
        assertEquals(GAME, infos.get(0).getIps());
        assertEquals("localhost", infos.get(1).getHost());
        AtomicReference<List<DomainInfo>> heard = new AtomicReference<>();
        // Both names are cached by now, so the async call already returns both entries as well as
        // calling back.
        assertEquals(2, service.getMultIpsWithAsync(names, heard::set).size());
        await(() -> heard.get() != null);
        assertEquals(2, heard.get().size());
    }

    @Test
    public void whiteListFailuresAndMergeUseTheSystemResolver() {
        init(new DnsOptions.Builder().setWhiteNameList(Collections.singletonList("localhost")));
        // A white-listed name goes to the system resolver, so no HTTPDNS request is reported.
        assertTrue(service.getIpListBySync("localhost").contains("127.0.0.1"));
        assertTrue(requests.succeeded.isEmpty());

        answer(httpsServer, "/httpdns/v2/d", "{\"data\":{\"localhost\":{\"ip\":[\"127.0.0.3\"],\"ttl\":60}}}");
        try {
            // The new options carry no white list, so localhost now reaches HTTPDNS; the merged
            // list puts the HTTPDNS address first and adds the system resolver's.
            service.setOptions(new DnsOptions.Builder()
                    .setMergeLocalDNSList(Collections.singletonList("localhost")).build());
            List<String> merged = service.getIpListBySync("localhost");
            assertEquals("127.0.0.3", merged.get(0));
            assertTrue(merged.contains("127.0.0.1"));
        } finally {
            httpsServer.removeContext("/httpdns/v2/d");
        }

        service.clearDNSCache();
        DNSConfig.refreshServerAddresses(servers("127.0.0.3"));
        assertTrue(service.getIpListBySync("localhost").contains("127.0.0.1"));
        assertNull(service.getIpListBySync("game.example"));
        // a failed https request is not sent again over http, where the stand-in would answer
        DNSConfig.refreshServerAddresses(Collections.singletonList(new ServerAddress("127.0.0.1", "1")));
        assertNull(service.getIpListBySync("game.example"));
    }

    @Test
    public void expiredNamesAreFetchedAgainAndNamesNearExpiryRideAlong() {
        init(new DnsOptions.Builder());
        service.getIpListBySync("game.example");
        DomainInfo cached = DNSConfig.getDomainInfoFromCache("game.example");
        // Backdating past the 60-second TTL and planting a fake address shows that the lookup
        // fetched anew instead of using the stale entry.
        cached.setRefreshTime(System.currentTimeMillis() - 61000);
        cached.setIps(new ArrayList<>(Collections.singletonList("127.0.0.9")));
        assertEquals(GAME, service.getIpListBySync("game.example"));

        // At 50 s the entry is near expiry, so it rides along in the request made for localhost.
        DNSConfig.getDomainInfoFromCache("game.example").setRefreshTime(System.currentTimeMillis() - 50000);
        service.getIpListBySync("localhost");
        assertTrue(requests.succeeded.contains("[localhost, game.example] 200 " + GAME));

        // With lazy load on, an expired entry is returned as it is while a refresh for just
        // localhost runs afterwards; the null is the listener's game.example part, which that
        // answer lacks.
        service.setOptions(new DnsOptions.Builder().setUseLazyLoad(true).build());
        cached = DNSConfig.getDomainInfoFromCache("localhost");
        cached.setRefreshTime(System.currentTimeMillis() - 61000);
        cached.setIps(new ArrayList<>(Collections.singletonList("127.0.0.9")));
        assertEquals(Collections.singletonList("127.0.0.9"), service.getIpListBySync("localhost"));
        await(() -> requests.succeeded.contains("[localhost] 200 null"));
        assertTrue(DNSConfig.getDomainInfoFromCache("localhost").contains("127.0.0.1"));
    }

    @Test
    public void domainFromIp() {
        init(new DnsOptions.Builder());
        service.getMultIpsWithSync(Arrays.asList("game.example", "localhost"));
        assertEquals(Collections.singleton("game.example"), service.getDomainFromIp("127.0.0.2"));
        assertTrue(service.getDomainFromIp("127.0.0.1").contains("localhost"));
    }

    @Test
    public void networkChangeRefreshesTheCacheUntilTheMonitorStops() throws InterruptedException {
        init(new DnsOptions.Builder());
        // The service is told of the Wi-Fi network before anything is cached, so the later
        // broadcasts are changes away from it.
        broadcastConnectivity();
        service.getMultIpsWithSync(Arrays.asList("game.example", "localhost"));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        broadcastConnectivity();
        // Entries are kept per network, so the mobile network starts without the Wi-Fi ones.
        assertNull(DNSConfig.getDomainInfoFromCache("game.example"));
        service.getIpListBySync("game.example");

        requests.succeeded.clear();
        // Back on Wi-Fi, game.example, the one name looked up on mobile, is fetched again, while
        // localhost, cached only on the earlier Wi-Fi visit, is gone.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        broadcastConnectivity();
        await(() -> requests.succeeded.contains("[game.example] 200 " + GAME));
        assertEquals(GAME, DNSConfig.getDomainInfoFromCache("game.example").getIps());
        assertNull(DNSConfig.getDomainInfoFromCache("localhost"));

        // Once the monitor stops, a change brings no refresh; the 300 ms sleep gives a refresh
        // room to show up if one were sent.
        service.stopNetworkMonitor();
        requests.succeeded.clear();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        broadcastConnectivity();
        Thread.sleep(300);
        assertFalse(requests.succeeded.contains("[game.example] 200 " + GAME));
    }

    @Test
    public void clearingEmptiesMemoryAndStorage() {
        init(new DnsOptions.Builder());
        service.getIpListBySync("game.example");
        // Clearing removes the entry from memory and from the stored domain rows.
        service.clearDNSCache();
        assertNull(DNSConfig.getDomainInfoFromCache("game.example"));
        assertTrue(DNSCacheHelper.getInstance().queryAllDomainInfo().isEmpty());

        service.clearServerCache();
        String builtIn = DNSConfig.getRequestUrl(true);
        DNSConfig.refreshServerAddresses(servers("127.0.0.1"));
        assertTrue(Arrays.asList(DNSRequestUrl.REQUEST_URL).contains(builtIn.split(":")[0]));
        assertTrue(DNSCacheHelper.getInstance().queryServerData().isEmpty());
        assertEquals(-1, SharedPreferencesHelper.getLong(context, CONFIG_SP, SharedPreferencesHelper.VERSION, 0));
        assertEquals(-1, SharedPreferencesHelper.getLong(context, CONFIG_SP,
                SharedPreferencesHelper.SERVER_REFRESH_TIME, 0));
    }

    @Test
    public void requestsAreReportedUntilTheListenerIsRemoved() {
        init(new DnsOptions.Builder());
        service.getMultIpsWithSync(Arrays.asList("game.example", "localhost"));
        assertTrue(requests.succeeded.contains("[game.example, localhost] 200 " + GAME));
        DNSConfig.refreshServerAddresses(servers("127.0.0.3"));
        service.getIpListBySync("nope.example");
        // A failed request is reported with its full URL: https scheme, port 443, path and domain
        // query.
        assertTrue(requests.failed.contains("https://127.0.0.3:443/httpdns/v2/d?domain=nope.example"));
        DNSConfig.refreshServerAddresses(servers("127.0.0.1"));

        // After removal nothing is reported, even for the request that the cache clearing just
        // above forces.
        service.removeRequestStatusListener();
        requests.succeeded.clear();
        service.clearDNSCache();
        service.getIpListBySync("game.example");
        assertTrue(requests.succeeded.isEmpty());
    }

    @Test
    public void storedCacheSurvivesARestartInTheCallersPreferences() {
        DnsOptions.Builder options = new DnsOptions.Builder()
                .setSp((context, name) -> context.getSharedPreferences("app_" + name, Context.MODE_PRIVATE));
        init(options);
        service.getIpListBySync("game.example");
        Map<String, ?> stored = context.getSharedPreferences("app_na_dns_domain_sp", Context.MODE_PRIVATE).getAll();
        // Keys join the host and the network type, and the stored value does not show the address
        // as plain text.
        assertTrue(stored.containsKey("game.example " + NetworkUtil.getNetworkType()));
        assertFalse(stored.toString().contains("127.0.0.2"));

        // Clearing memory and calling init again loads the stored entry back; localhost was never
        // looked up, so it stays absent.
        DNSConfig.clearDomainCache();
        service.init(context, options.build());
        assertEquals(GAME, DNSConfig.getDomainInfoFromCache("game.example").getIps());
        assertNull(DNSConfig.getDomainInfoFromCache("localhost"));
    }

    @Test
    public void ipOrderComesFromTheCustomSortElseFromScoring() {
        init(new DnsOptions.Builder().setOpenScore(true).setCustomSort(ArrayList::new));
        assertEquals(GAME, service.getIpListBySync("game.example"));
        // The cache is cleared so that the second init has to fetch and sort again.
        service.clearDNSCache();
        init(new DnsOptions.Builder().setOpenScore(true));
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), service.getIpListBySync("game.example"));
    }

    @Test
    public void emptyHostNameGivesNothing() {
        init(new DnsOptions.Builder());
        // An empty host gives null from both the list lookup and the single lookup.
        assertNull(service.getIpListBySync(""));
        assertNull(service.getSingleIpBySync(""));
    }

    private void broadcastConnectivity() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receiver before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Callbacks may arrive on another thread while the test polls, so the fields are volatile and
     * await watches them turn non-null.
     */
    private static class Single implements SingleHttpDnsListener {
        volatile String ip;
        volatile List<String> ips;

        @Override
        public void onIpParsed(String ip) {
            this.ip = ip;
        }

        @Override
        public void onIpsParsed(List<String> ips) {
            this.ips = ips;
        }
    }

    private static class Requests implements RequestStatusListener {
        /**
         * The lists are written from request threads and read by the test, hence copy-on-write
         * lists.
         */
        final List<String> succeeded = new CopyOnWriteArrayList<>();
        final List<String> failed = new CopyOnWriteArrayList<>();

        @Override
        public void requestSuccess(String url, String domains, int code, String body, Map<String, List<String>> ips) {
            // ips.get gives null when game.example was not in the request, as the lazy-load check
            // expects.
            succeeded.add(domains + " " + code + " " + ips.get("game.example"));
        }

        @Override
        public void requestFailed(String url, Exception e) {
            failed.add(url);
        }
    }
}
