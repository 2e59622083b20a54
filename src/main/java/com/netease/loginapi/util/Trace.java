/*
 * isLogoutEnabled ignores level and tag, so p logs through Log.d, tagged with the class's simple
 * name, whenever NEConfig.SDK_DEBUG is set.
 */
package com.netease.loginapi.util;

import android.util.Log;

import com.netease.loginapi.NEConfig;

/**
 * Debug log, written only while NEConfig.SDK_DEBUG is on.
 */
public class Trace {

    public static boolean isLogoutEnabled(int level, Object tag) {
        return NEConfig.SDK_DEBUG;
    }

    public static void p(Class<?> from, String format, Object... args) {
        if (isLogoutEnabled(Log.DEBUG, from)) {
            Log.d(from.getSimpleName(), String.format(format, args));
        }
    }
}
