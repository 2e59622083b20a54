package com.netease.loginapi.http.tool;

import com.netease.loginapi.NEConfig;
import com.netease.urs.android.http.NameValuePair;
import com.netease.urs.android.http.entity.UrlEncodedFormEntity;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class UrlTool {

    /**
     * url with the params appended as its URL-encoded query.
     */
    public static String appendQuery(String url, List<NameValuePair> params) throws UnsupportedEncodingException {
        // Null or empty params leave url untouched, with no trailing '?'.
        if (params == null || params.isEmpty()) {
            return url;
        }
        // A URL that already has a query gets '&': a?x=1 plus y=2 gives a?x=1&y=2.
        return url + (url.contains("?") ? "&" : "?") + UrlEncodedFormEntity.format(params, "UTF-8");
    }

    /**
     * The API's URL: path after NEConfig's API base.
     */
    public static String apiUrl(String path) {
        // The base is read at each call, so a base set later is picked up.
        return NEConfig.getApiBase() + path;
    }
}
