package com.netease.loginapi.library.vo;

import com.netease.httpdns.util.MD5Util;
import com.netease.loginapi.library.URSBaseResponse;

/**
 * The initSdk answer: the SDK's id and key, signed.
 */
public class RSdkInit extends URSBaseResponse {

    private String id;

    private String key;

    private String sign;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * The sign is the MD5 of id followed by key.
     */
    public boolean validSign() {
        // A missing id or key fails before any hashing. The comparison with sign is exact, letter
        // case included.
        return id != null && key != null && MD5Util.getMD5(id + key).equals(sign);
    }
}
