/*
 * Models one host's resolved IP list, its TTL and the time it was fetched. It is built from
 * HTTPDNS JSON responses, or from the JSON string it writes itself for caching. parse is the
 * common builder: parseDomainInfoList and parseDomainInfo feed it entries from a response's data
 * object, and getDomainFromCache feeds it a stored toString result and then restores the stored
 * refreshTime. Expiry checks combine refreshTime with either the server TTL or a user-defined TTL
 * from the HttpDnsService options. mergeLocalDNSResult can append addresses from LocalDNSUtil.
 */
package com.netease.httpdns.module;

import android.text.TextUtils;

import com.netease.httpdns.HttpDnsService;
import com.netease.httpdns.log.DNSLog;
import com.netease.httpdns.score.SortManager;
import com.netease.httpdns.util.LocalDNSUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainInfo {

    private static final String TTL = "ttl";
    private static final String IP = "ip";
    private static final String DATA = "data";
    private static final String DOMAIN = "domain";
    //刷新时间
    private static final String REFRESH_TIME = "refreshTime";

    private String host;

    private List<String> ips;

    /**
     * Lifetime in seconds, multiplied by 1000 before comparing with milliseconds; -1 when the
     * response carried no ttl.
     */
    private long ttl;

    /**
     * Epoch milliseconds at which the IPs were obtained.
     */
    private long refreshTime;

    public DomainInfo() {
    }

    public DomainInfo(DomainInfo info) {
        if (info != null) {
            this.host = info.host;
            this.ttl = info.ttl;
            this.refreshTime = info.refreshTime;
            List<String> ips = info.ips;
            // The copy gets its own list, so later changes to one list do not reach the other. An
            // empty source list leaves ips null in the copy.
            if (ips != null && ips.size() > 0) {
                this.ips = new ArrayList<>(info.ips);
            }
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public void mergeLocalDNSResult() {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        List<String> list = LocalDNSUtil.getLocalDomainIp(host);
        if (list == null || list.size() == 0) {
            return;
        }
        if (this.ips == null) {
            // Copies the local results so later additions do not change the list that LocalDNSUtil
            // returned.
            this.ips = new ArrayList<>(list);
            return;
        }
        for (String ip : list) {
            // Appends only addresses not already present, so the existing addresses stay first and
            // keep their order.
            if (!contains(ip)) {
                this.ips.add(ip);
            }
        }
    }

    public boolean isCacheExpires() {
        boolean isExpires = false;

        final long userDefinedTtl = HttpDnsService.getInstance().getOptions().getUserDefinedTTL();
        // -1 表示永不过期
        if (userDefinedTtl == -1) {
            return false;
        }

        long currenttime = System.currentTimeMillis();

        long times = ttl;
        // A positive user TTL overrides the server TTL; 0, or a negative other than -1, leaves the
        // server TTL in force.
        if (userDefinedTtl > 0) {
            times = userDefinedTtl;
        }

        DNSLog.i("isCacheExpires  userDefinedTtl : " + userDefinedTtl + " ,ttl: " + ttl +
                ", refreshTime : " + refreshTime + " , currentTime : " + currenttime);

        // Example: refreshTime 1,000,000 ms and ttl 60 expire at 1,060,000 ms. A ttl of -1 with no
        // override puts the limit 1 s before refreshTime, so the entry counts as expired at once.
        if (refreshTime + times * 1000 <= currenttime) {
            isExpires = true;
        }
        return isExpires;
    }

    public boolean isCacheAdvent() {
        boolean isAdvent = false;

        final long userDefinedTtl = HttpDnsService.getInstance().getOptions().getUserDefinedTTL();
        if (userDefinedTtl == -1) {
            return false;
        }

        long currenttime = System.currentTimeMillis();

        long times = ttl;
        if (userDefinedTtl > 0) {
            times = userDefinedTtl;
        }

        // Same lifetime as isCacheExpires but reached at 75 percent, computed in double. With
        // refreshTime 1,000,000 and ttl 60, this is true from 1,045,000 ms onward, before expiry
        // at 1,060,000.
        if (refreshTime + times * 1000 * 0.75 <= currenttime) {
            isAdvent = true;
        }
        return isAdvent;
    }

    public boolean contains(String host) {
        if (this.ips == null || this.ips.size() == 0) {
            return false;
        }
        // Looks the argument up in the IP list, not the host field.
        return this.ips.contains(host);
    }

    private static JSONObject getDataJsonObj(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject data = null;

        try {
            JSONObject obj = new JSONObject(result);
            data = obj.optJSONObject(DATA);
        } catch (JSONException e) {
        }
        // Malformed JSON gives null, the same as a missing data object.
        return data;
    }


    public static List<DomainInfo> parseDomainInfoList(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        List<DomainInfo> resultList = new ArrayList<>();

        JSONObject data = getDataJsonObj(result);
        if (data == null) {
            // Null for empty input or a missing data object; otherwise a list that may be empty
            // when no domain has IPs.
            return null;
        }

        Iterator<String> it = data.keys();
        while (it.hasNext()) {
            String domainName = it.next();

            JSONObject domain = data.optJSONObject(domainName);
            // Non-object entries under data are skipped.
            if (domain == null) {
                continue;
            }
            DomainInfo lookUpResult = parse(domain, domainName);
            if (lookUpResult != null) {
                resultList.add(lookUpResult);
            }
        }
        return resultList;
    }

    private static DomainInfo parse(JSONObject object, String host) {
        DomainInfo lookUpResult = null;
        if (object == null) {
            return null;
        }
        // A missing ttl becomes -1.
        long ttl = object.optLong(TTL, -1);
        JSONArray ips = object.optJSONArray(IP);

        // A missing or empty ip array yields null, so callers drop that domain.
        if (ips != null && ips.length() != 0) {
            lookUpResult = new DomainInfo();
            lookUpResult.setRefreshTime(System.currentTimeMillis());
            lookUpResult.setHost(host);
            List<String> addressList = new ArrayList<>();
            lookUpResult.setTtl(ttl);
            for (int i = 0, size = ips.length(); i < size; i++) {
                String address = ips.optString(i);
                // Empty strings are dropped; if every entry is empty, the DomainInfo is still
                // returned with an empty list.
                if (!TextUtils.isEmpty(address)) {
                    addressList.add(address);
                }
            }
            //排序
            List<String> sorts = SortManager.sort(addressList);
            // The SortManager order is used when it returns a non-empty list; otherwise the
            // response order stays.
            if (sorts != null && !sorts.isEmpty()) {
                lookUpResult.setIps(sorts);
            } else {
                lookUpResult.setIps(addressList);
            }
        }
        return lookUpResult;
    }


    public static DomainInfo parseDomainInfo(String domainName, String result) {
        JSONObject data = getDataJsonObj(result);
        if (data == null) {
            return null;
        }
        JSONObject domain = data.optJSONObject(domainName);
        if (domain == null) {
            return null;
        }
        return parse(domain, domainName);
    }

    /**
     * Reads the form written by toString, with its stored refreshTime.
     */
    public static DomainInfo getDomainFromCache(String cache) {
        if (TextUtils.isEmpty(cache)) {
            return null;
        }
        JSONObject data = null;

        try {
            data = new JSONObject(cache);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (data == null) {
            return null;
        }

        // parse stamps the current time and re-sorts the stored addresses. The stored refreshTime
        // then replaces that stamp, so the entry's age survives persistence; without a stored
        // value, the current time is kept.
        DomainInfo info = parse(data, data.optString(DOMAIN));
        if (info != null) {
            info.setRefreshTime(data.optLong(REFRESH_TIME, info.getRefreshTime()));
        }
        return info;
    }


    @Override
    public String toString() {
        if (this.ips == null || this.ips.size() == 0) {
            // With no IPs the result is an empty string, which getDomainFromCache reads back as
            // null, so such entries cannot be restored.
            return "";
        }
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray(this.ips);

        try {
            object.put(DOMAIN, this.host);
            object.put(REFRESH_TIME, this.refreshTime);
            object.put(TTL, this.ttl);
            object.put(IP, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
