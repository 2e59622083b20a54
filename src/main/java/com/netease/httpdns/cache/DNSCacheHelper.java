/*
 * Persists HTTPDNS state in SharedPreferences through SharedPreferencesHelper: one domain answer
 * per host and network, the list of HTTPDNS servers, and a session id. The single instance needs
 * init before any other call, because every method passes on the application context kept there.
 * Domain answers are written one key at a time and read back grouped as network type to host. The
 * server list is replaced as a whole on each save and rebuilt from its JSON text on read.
 */
package com.netease.httpdns.cache;

import android.content.Context;

import com.netease.httpdns.module.DomainInfo;
import com.netease.httpdns.module.ServerAddress;
import com.netease.httpdns.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores resolved domains (per network type), the server list and the session id, encrypted
 * through SharedPreferencesHelper.
 */
public class DNSCacheHelper {

    private static final String DOMAIN_SP = "na_dns_domain_sp";
    private static final String SERVER_SP = "na_dns_server_sp";
    private static final String SESSION_ID = "session_id";

    private static final DNSCacheHelper INSTANCE = new DNSCacheHelper();

    private Context context;

    public static DNSCacheHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Domain keys are the host, a space and the network type: a host holds no space, a network
     * name may.
     */
    public void addDomainInfo(String host, DomainInfo domainInfo) {
        // The network type is read at save time, so the answer is filed under the connection
        // current at that moment; the value is DomainInfo.toString(), which getDomainFromCache
        // reads back.
        SharedPreferencesHelper.saveString(context, DOMAIN_SP,
                host + " " + NetworkUtil.getNetworkType(), domainInfo.toString());
    }

    /**
     * Network type, then host, as DNSConfig keeps it.
     */
    public Map<String, Map<String, DomainInfo>> queryAllDomainInfo() {
        Map<String, Map<String, DomainInfo>> result = new HashMap<>();
        Map<String, String> all = SharedPreferencesHelper.queryAll(context, DOMAIN_SP);
        // A missing store gives an empty map, so callers never get null.
        if (all == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : all.entrySet()) {
            // Values that getDomainFromCache turns into null are skipped rather than failing the
            // whole load.
            DomainInfo info = DomainInfo.getDomainFromCache(entry.getValue());
            if (info == null) {
                continue;
            }
            // Everything after the first space is the network, so the key "a.com wifi_Home Net"
            // gives "wifi_Home Net"; a key with no space gives indexOf -1, start 0 and the whole
            // key.
            String network = entry.getKey().substring(entry.getKey().indexOf(' ') + 1);
            Map<String, DomainInfo> hosts = result.get(network);
            if (hosts == null) {
                hosts = new ConcurrentHashMap<>();
                result.put(network, hosts);
            }
            // The host comes from the parsed DomainInfo, not from the key, and a later entry for
            // the same host and network replaces an earlier one.
            hosts.put(info.getHost(), info);
        }
        return result;
    }

    public void clearIpCache() {
        SharedPreferencesHelper.clearAll(context, DOMAIN_SP);
    }

    public void saveServerData(List<ServerAddress> list) {
        // Clearing first means servers absent from the new list don't remain beside it.
        SharedPreferencesHelper.clearAll(context, SERVER_SP);
        SharedPreferencesHelper.saveServerList(context, SERVER_SP, list);
    }

    public List<ServerAddress> queryServerData() {
        List<ServerAddress> list = new ArrayList<>();
        Map<String, String> all = SharedPreferencesHelper.queryAll(context, SERVER_SP);
        if (all != null) {
            for (String value : all.values()) {
                try {
                    if (value != null) {
                        // Each value is the JSON text ServerAddress.toString writes; null values
                        // and entries that parse rejects are left out, so the list can be shorter
                        // than the store.
                        list.add(ServerAddress.parse(new JSONObject(value)));
                    }
                } catch (JSONException e) {
                    // an entry that is not a server address is left out
                }
            }
        }
        return list;
    }

    public void clearServerCache() {
        SharedPreferencesHelper.clearAll(context, SERVER_SP);
        // Resetting VERSION and SERVER_REFRESH_TIME to DEFAULT_TIME with the list means the
        // version that parseServerAddressList stored does not outlive the servers it came with.
        SharedPreferencesHelper.saveLong(context, SharedPreferencesHelper.CONFIG_SP,
                SharedPreferencesHelper.VERSION, SharedPreferencesHelper.DEFAULT_TIME);
        SharedPreferencesHelper.saveLong(context, SharedPreferencesHelper.CONFIG_SP,
                SharedPreferencesHelper.SERVER_REFRESH_TIME, SharedPreferencesHelper.DEFAULT_TIME);
    }

    public void saveSessionID(String sessionID) {
        SharedPreferencesHelper.saveString(context, SESSION_ID, sessionID);
    }

    public String querySessionID() {
        return SharedPreferencesHelper.getString(context, SESSION_ID);
    }
}
