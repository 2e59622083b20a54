package com.netease.httpdns;

import com.netease.httpdns.configuration.DNSConfig;
import com.netease.httpdns.configuration.DnsOptions;
import com.netease.httpdns.module.DomainInfo;
import com.netease.httpdns.module.ServerAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules HTTPDNS lookups rest on: parsing, expiry, server rotation and network change.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsRulesTest {

    @Test
    public void parsingSkipsBadAnswersAndEntriesWithoutIps() {
        // Empty text, broken JSON and JSON without a data object each give null rather than an
        // empty list.
        assertNull(DomainInfo.parseDomainInfoList(""));
        assertNull(DomainInfo.parseDomainInfoList("{not json"));
        assertNull(DomainInfo.parseDomainInfoList("{\"other\":{}}"));
        // Entry a has no ip array and b has an empty one, so both are dropped; c keeps only its
        // non-empty address, and with no ttl it reads back as -1.
        List<DomainInfo> list = DomainInfo.parseDomainInfoList(
                "{\"data\":{\"a\":{\"ttl\":60},\"b\":{\"ip\":[],\"ttl\":60},\"c\":{\"ip\":[\"10.0.0.1\",\"\"]}}}");
        assertEquals(1, list.size());
        assertEquals("c", list.get(0).getHost());
        assertEquals(Collections.singletonList("10.0.0.1"), list.get(0).getIps());
        assertEquals(-1, list.get(0).getTtl());
    }

    @Test
    public void storedFormKeepsTheRefreshTime() {
        DomainInfo info = info(61);
        // The string form is what gets stored; reading it back keeps the refresh time as well as
        // the addresses, so an entry's age survives storage.
        DomainInfo read = DomainInfo.getDomainFromCache(info.toString());
        assertEquals(info.getRefreshTime(), read.getRefreshTime());
        assertEquals(info.getIps(), read.getIps());
        // An entry with nothing set turns into empty text.
        assertEquals("", new DomainInfo().toString());
    }

    @Test
    public void expiryFollowsServerTtlUnlessTheUserSetsOne() {
        HttpDnsService service = HttpDnsService.getInstance();
        service.setOptions(DnsOptions.Builder.createSimpler());
        // With the server's 60-second TTL, an entry 40 s old is not yet near expiry while one 50 s
        // old is, and only past 60 s does it expire.
        assertFalse(info(40).isCacheAdvent());
        assertTrue(info(50).isCacheAdvent());
        assertFalse(info(50).isCacheExpires());
        assertTrue(info(61).isCacheExpires());

        // A user TTL of -1 keeps entries from expiring or nearing expiry, here even at 100000 s
        // old.
        service.setOptions(new DnsOptions.Builder().setUserDefinedTTL(-1).build());
        assertFalse(info(100000).isCacheExpires());
        assertFalse(info(100000).isCacheAdvent());

        // A user TTL of 100 replaces the server's 60: at 61 s the entry is still valid, at 101 s
        // it has expired.
        service.setOptions(new DnsOptions.Builder().setUserDefinedTTL(100).build());
        assertFalse(info(61).isCacheExpires());
        assertTrue(info(101).isCacheExpires());
        // Options live on the singleton, so the simple defaults are put back for the other tests.
        service.setOptions(DnsOptions.Builder.createSimpler());
    }

    @Test
    public void serverRotationWrapsAndHttpGoesToPort80() {
        DNSConfig.refreshServerAddresses(Arrays.asList(new ServerAddress("127.0.0.3", "443"),
                new ServerAddress("127.0.0.1", "443")));
        // Addresses come back as host:port with no scheme, and true asks for the HTTPS port.
        String first = DNSConfig.getRequestUrl(true);
        assertTrue(first.endsWith(":443"));
        // Moving the index picks the other host; a second move wraps back to the first, and asking
        // with false gives port 80 on it.
        DNSConfig.addUrlIndex();
        String second = DNSConfig.getRequestUrl(false);
        assertNotEquals(first.split(":")[0], second.split(":")[0]);
        DNSConfig.addUrlIndex();
        assertEquals(first.replace(":443", ":80"), DNSConfig.getRequestUrl(false));
        // A null list leaves the current addresses and index as they were.
        DNSConfig.refreshServerAddresses(null);
        assertEquals(first.replace(":443", ":80"), DNSConfig.getRequestUrl(false));
    }

    @Test
    public void networkChangeReresolvesOnlyWhereACacheExists() {
        // The hot name matters only in the last case, where the new network has nothing cached.
        DnsOptions options = new DnsOptions.Builder().setHotNameList(Collections.singletonList("hot.example")).build();
        Map<String, Map<String, DomainInfo>> cache = new HashMap<>();
        cache.put("mobile_LTE", hosts("m.example"));
        DNSConfig.setDomainInfoCache(cache);
        // Only the second-named network has cached hosts, and the call gives null.
        assertNull(DNSConfig.updateWhenNetworkChange("wifi_a", "mobile_LTE", options));

        cache.put("wifi_a", hosts("a.example"));
        cache.put("wifi_b", hosts("b.example"));
        DNSConfig.setDomainInfoCache(cache);
        // Once the first network has an entry too, the call returns the hosts cached under the
        // second and leaves only the second's entry in the map.
        assertEquals(Collections.singletonList("m.example"),
                DNSConfig.updateWhenNetworkChange("wifi_a", "mobile_LTE", options));
        assertEquals(Collections.singleton("mobile_LTE"), DNSConfig.getCacheMap().keySet());

        // When the second network has no entry, the hot names are returned for resolving.
        assertEquals(Collections.singletonList("hot.example"),
                DNSConfig.updateWhenNetworkChange("mobile_LTE", "wifi_gone", options));
        DNSConfig.clearDomainCache();
    }

    private static Map<String, DomainInfo> hosts(String host) {
        Map<String, DomainInfo> map = new ConcurrentHashMap<>();
        map.put(host, new DomainInfo());
        return map;
    }

    /**
     * Resolved that many seconds ago, with a server TTL of 60 seconds.
     */
    private static DomainInfo info(long secondsAgo) {
        DomainInfo info = new DomainInfo();
        info.setHost("a.example");
        info.setIps(Collections.singletonList("10.0.0.1"));
        info.setTtl(60);
        // Refresh time is in milliseconds, so seconds are scaled by 1000; host and address are
        // fixed because only age matters to the expiry checks.
        info.setRefreshTime(System.currentTimeMillis() - secondsAgo * 1000);
        return info;
    }
}
