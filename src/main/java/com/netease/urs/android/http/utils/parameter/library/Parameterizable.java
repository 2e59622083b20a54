package com.netease.urs.android.http.utils.parameter.library;

/**
 * Marks an object whose fields are sent as request parameters.
 */
public interface Parameterizable {
}
