/*
 * Models one HTTPDNS server as a URL and an https port, and moves it to and from a JSON object
 * with "url" and "port" keys. toString writes that text, which DNSCacheHelper stores, and parse
 * reads it back. parseServerAddressList turns the server-list answer into addresses and records
 * its version.
 */
package com.netease.httpdns.module;

import android.content.Context;

import com.netease.httpdns.cache.SharedPreferencesHelper;
import com.netease.httpdns.configuration.DNSRequestUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTPDNS server: its address and its https port; plain http always goes to PORT_80.
 */
public class ServerAddress {

    private static final String URL = "url";
    private static final String PORT = "port";
    private static final String DATA = "data";
    private static final String UPDATED_AT = "updated_at";

    private final String url;

    private final String port;

    public ServerAddress(String url, String port) {
        this.url = url;
        this.port = port;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestUrl(boolean isHttps) {
        return url + ":" + (isHttps ? port : DNSRequestUrl.PORT_80);
    }

    public static ServerAddress parse(JSONObject object) throws JSONException {
        // A missing key throws JSONException; DNSCacheHelper.queryServerData drops such entries.
        return new ServerAddress(object.getString(URL), object.getString(PORT));
    }

    /**
     * Null unless the entity is a 200 answer whose body holds the list; its version is stored
     * under SharedPreferencesHelper.VERSION for the next request.
     */
    public static List<ServerAddress> parseServerAddressList(Context context, NAHttpEntity entity) {
        if (entity == null || entity.getResponseCode() != 200) {
            return null;
        }
        try {
            JSONObject body = new JSONObject(entity.getResponse());
            // The body must be an object with a "data" array; anything else ends in the catch
            // below and null.
            JSONArray data = body.getJSONArray(DATA);
            List<ServerAddress> list = new ArrayList<>(data.length());
            for (int i = 0; i < data.length(); i++) {
                // One malformed element fails the whole list rather than being skipped; an empty
                // array gives an empty list, not null.
                list.add(parse(data.getJSONObject(i)));
            }
            // The version is written only after every element parsed and only when the body
            // carries updated_at; otherwise the stored VERSION stays as it was.
            if (body.has(UPDATED_AT)) {
                SharedPreferencesHelper.saveLong(context, SharedPreferencesHelper.CONFIG_SP,
                        SharedPreferencesHelper.VERSION, body.getLong(UPDATED_AT));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put(URL, url);
            object.put(PORT, port);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
