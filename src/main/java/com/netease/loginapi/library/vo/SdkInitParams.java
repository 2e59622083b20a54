package com.netease.loginapi.library.vo;

import com.netease.loginapi.URSdk;
import com.netease.urs.android.http.utils.parameter.library.Parameterizable;

/**
 * The initSdk request: the app that asks.
 */
public class SdkInitParams implements Parameterizable {

    /**
     * This is read when the object is built, so URSdk's context must be set first. It is sent as
     * the param pkg.
     */
    private final String pkg = URSdk.getContext().getPackageName();
}
