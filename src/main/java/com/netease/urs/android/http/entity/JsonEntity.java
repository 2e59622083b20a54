package com.netease.urs.android.http.entity;

import com.netease.urs.android.http.h;

public class JsonEntity extends StringEntity {

    public JsonEntity(h json) {
        super(json.toJson(), "UTF-8", "application/json");
    }
}
