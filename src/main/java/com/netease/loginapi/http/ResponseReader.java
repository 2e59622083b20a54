/*
 * Turns a response into a result, given the request's builder.
 */
package com.netease.loginapi.http;

import com.netease.urs.android.http.HttpResponse;

public interface ResponseReader {

    Object read(URSHttp.HttpCommsBuilder builder, HttpResponse response) throws Exception;
}
