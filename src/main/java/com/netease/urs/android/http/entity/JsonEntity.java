/*
 * A StringEntity body of toJson(), in UTF-8, typed application/json.
 */
package com.netease.urs.android.http.entity;

import com.netease.urs.android.http.JsonParameter;

public class JsonEntity extends StringEntity {

    public JsonEntity(JsonParameter json) {
        super(json.toJson(), "UTF-8", "application/json");
    }
}
