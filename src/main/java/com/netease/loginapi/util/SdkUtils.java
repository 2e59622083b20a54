/*
 * Checks that an SDK id and key are both non-null and non-empty.
 */
package com.netease.loginapi.util;

import android.text.TextUtils;

public class SdkUtils {

    public static boolean validateIdAndKey(String id, String key) {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(key);
    }
}
