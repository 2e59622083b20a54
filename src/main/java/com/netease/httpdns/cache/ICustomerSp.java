package com.netease.httpdns.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lets the caller supply the SharedPreferences that the cache is stored in.
 */
public interface ICustomerSp {

    /**
     * name is the store the cache asks for; each name needs its own store.
     */
    SharedPreferences getSharedPreferences(Context context, String name);
}
