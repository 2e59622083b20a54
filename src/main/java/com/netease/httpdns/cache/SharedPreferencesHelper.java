/*
 * Stores key/value pairs in named SharedPreferences files obtained through SharedPreferenceProxy.
 * String values are encrypted with AESUtil when written and decrypted when read, while long values
 * are stored as plain longs. Each write opens an editor, makes one kind of change and commits it
 * with apply(), so the write finishes asynchronously. A null Context makes every method either do
 * nothing or return the caller's default (null for queryAll). The string overloads without a
 * prefName use the private DNS_SP file, and all other methods take the file name from the caller.
 */
package com.netease.httpdns.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.httpdns.module.ServerAddress;
import com.netease.httpdns.util.AESUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 缓存工具类
 *
 */

public class SharedPreferencesHelper {

    public static final long DEFAULT_TIME = -1;

    /**
     * The file that holds the server list's VERSION and SERVER_REFRESH_TIME.
     */
    public static final String CONFIG_SP = "wangguanbu_service_config_sp";

    public static final String VERSION = "updated_at";

    public static final String SERVER_REFRESH_TIME = "server_refresh_time";

    /**
     * File used by the saveString and getString overloads that take no prefName.
     */
    private static final String DNS_SP = "na_dns_sp";

    public static void saveLong(Context context, String prefName, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String prefName, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
        return preferences.getLong(key, defaultValue);
    }

    public static void saveString(Context context, String key, String value) {
        saveString(context, DNS_SP, key, value);
    }

    public static void saveString(Context context, String prefName, String key, String value) {
        if (context == null) {
            return;
        }
        // The stored text is encrypted, so it can only be read back meaningfully through getString
        // or queryAll, which decrypt it.
        value = AESUtil.encrypt(value);
        SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveServerList(Context context, String prefName, List<ServerAddress> list) {
        if (context == null) {
            return;
        }
        // A null or empty list leaves the file untouched rather than clearing it.
        if (list == null || list.size() == 0) {
            return;
        }
        SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
        SharedPreferences.Editor editor = preferences.edit();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ServerAddress model = list.get(i);
            if (model == null) {
                continue;
            }
            String value = model.toString();
            // Each address is stored under its URL, so of two entries with the same URL only the
            // later one survives; null entries are skipped.
            editor.putString(model.getUrl(),AESUtil.encrypt(value));
        }
        editor.apply();
    }

    public static String getString(Context context, String key) {
        return getString(context, DNS_SP, key);
    }

    public static String getString(Context context, String prefName, String key) {
        return getString(context, prefName, key, null);
    }

    public static String getString(Context context, String prefName, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
        // When the key is missing, the defaultValue itself is passed to AESUtil.decrypt rather
        // than returned directly.
        return AESUtil.decrypt(preferences.getString(key, defaultValue));
    }

    public static Map<String, String> queryAll(Context context, String prefName) {
        if (context != null) {
            SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
            Map result = preferences.getAll();
            // An empty file gives null, not an empty map.
            if (result == null || result.size() == 0) {
                return null;
            }
            for (String key : (Set<String>) result.keySet()){
                // Values are replaced in place in the map that getAll returned. Every value is
                // turned into text with String.valueOf before decrypt, including longs saved by
                // saveLong.
                result.put(key,AESUtil.decrypt(String.valueOf(result.get(key))));
            }
            return (Map<String, String>) result;
        }
        return null;
    }

    public static void remove(Context context, String prefName,String key) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void clearAll(Context context, String prefName) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = SharedPreferenceProxy.getSharedPreferences(context, prefName);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in the named file, including entries written by saveServerList.
        editor.clear();
        editor.apply();
    }
}
