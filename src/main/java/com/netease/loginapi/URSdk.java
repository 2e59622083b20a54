/*
 * Holds the login SDK's application context, null until init; NEConfig reads stored settings
 * through it.
 */
package com.netease.loginapi;

import android.content.Context;

public class URSdk {

    private static Context context;

    public static void init(Context context) {
        URSdk.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
