package com.netease.loginapi.http;

import com.netease.urs.android.http.Header;

import java.util.List;

/**
 * A request parameter that carries headers; a name starting with "#*URS_LHNP*#" stays local and
 * is handed to the reader with the response.
 */
public interface HeaderParameter {

    /**
     * Entries with the local prefix stay with the response and are not sent.
     */
    List<Header> getHeaders();
}
