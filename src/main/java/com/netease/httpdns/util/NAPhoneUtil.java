package com.netease.httpdns.util;

import android.os.Build;

import java.util.UUID;

public class NAPhoneUtil {

    /**
     * An id that stays the same on one device model and build, made from android.os.Build only.
     */
    public static String getUniquePsuedoID() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // Each UUID half holds one 32-bit hashCode. String.valueOf turns a null FINGERPRINT into
        // "null".
        return new UUID(device.hashCode(), String.valueOf(Build.FINGERPRINT).hashCode()).toString();
    }
}
