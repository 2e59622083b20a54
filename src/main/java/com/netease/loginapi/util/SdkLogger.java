package com.netease.loginapi.util;

import android.util.Log;

/**
 * Error log; a tag is a text or the class that logs.
 */
public class SdkLogger {

    public static void e(Object tag, int code, Object message) {
        // Example: code 5 with message "x" logs as "[5] x".
        e(tag, "[" + code + "] " + message);
    }

    public static void e(Object tag, Object message) {
        // A Class tag logs under its simple name; any other tag logs under its text.
        Log.e(tag instanceof Class ? ((Class<?>) tag).getSimpleName() : String.valueOf(tag), String.valueOf(message));
    }
}
