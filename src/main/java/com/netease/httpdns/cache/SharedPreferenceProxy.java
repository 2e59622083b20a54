package com.netease.httpdns.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out the caller's SharedPreferences when one was set, else the context's own.
 */
public class SharedPreferenceProxy {

    /**
     * Set this before the first cache access, or earlier reads go to the context's own
     * preferences.
     */
    private static ICustomerSp customerSp;

    /**
     * Null goes back to the context's own preferences.
     */
    public static void setCustomerSp(ICustomerSp sp) {
        customerSp = sp;
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        if (customerSp != null) {
            return customerSp.getSharedPreferences(context, name);
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
