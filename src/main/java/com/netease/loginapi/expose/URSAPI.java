/*
 * Two API constants; from turns null into UNKNOWN and returns any other value as is.
 */
package com.netease.loginapi.expose;

public enum URSAPI {
    SDK_INIT, UNKNOWN;

    public static URSAPI from(URSAPI api) {
        return api == null ? UNKNOWN : api;
    }
}
