/*
 * Keeps the login SDK's settings in static fields: a debug flag, an IPv6 switch, the API base, and
 * the id and key pair. The id and key getters prefer the in-memory value and fall back to the
 * SharedPreferences "urs_sdk_config", read through URSdk's context; newInitDone writes the
 * in-memory pair there.
 */
package com.netease.loginapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, and the id and key that SdkInitTask fetched; the pair is stored so a later
 * start finds it.
 */
public class NEConfig {

    public static boolean SDK_DEBUG = false;

    private static final String SP = "urs_sdk_config";
    private static final String ID = "id";
    private static final String KEY = "key";

    private static boolean useIpv6;
    private static String id;
    private static String key;
    private static String apiBase = "https://api.login.example";

    public static boolean isUseIpv6() {
        return useIpv6;
    }

    public static void setUseIpv6(boolean useIpv6) {
        NEConfig.useIpv6 = useIpv6;
    }

    public static String getId() {
        // An id set in memory wins even when a different one is stored; without URSdk.init the
        // fallback gives null.
        return id != null ? id : stored(ID);
    }

    public static void setId(String id) {
        NEConfig.id = id;
    }

    public static String getKey() {
        return key != null ? key : stored(KEY);
    }

    public static void setKey(String key) {
        NEConfig.key = key;
    }

    public static void newInitDone() {
        // Unlike the getters, this does not check URSdk.getContext(), so URSdk.init must have run
        // first.
        preferences().edit().putString(ID, id).putString(KEY, key).apply();
    }

    /**
     * The scheme and host that API paths are prefixed with.
     */
    public static String getApiBase() {
        return apiBase;
    }

    public static void setApiBase(String apiBase) {
        NEConfig.apiBase = apiBase;
    }

    private static String stored(String name) {
        return URSdk.getContext() == null ? null : preferences().getString(name, null);
    }

    private static SharedPreferences preferences() {
        return URSdk.getContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }
}
