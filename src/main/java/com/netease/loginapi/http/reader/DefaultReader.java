package com.netease.loginapi.http.reader;

import com.netease.httpdns.http.HttpUtil;
import com.netease.loginapi.http.ResponseReader;
import com.netease.loginapi.http.URSHttp;
import com.netease.urs.android.http.HttpConfig;
import com.netease.urs.android.http.HttpResponse;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The default reader: the body as text, or, when a class is wanted, the body's JSON members set on
 * a new instance's fields of the same name, its superclasses' included.
 */
public class DefaultReader implements ResponseReader {

    @Override
    public Object read(URSHttp.HttpCommsBuilder builder, HttpResponse response) throws Exception {
        // The body is always read as UTF-8, the charset a new HttpConfig gives. For a 4xx or 5xx
        // status it is the error body.
        String body = HttpUtil.readText(response.getEntity(), new HttpConfig().getCharset());
        Class<?> want = builder.getWant();
        if (want == null) {
            return body;
        }
        JSONObject json = new JSONObject(body);
        // The wanted class needs an accessible no-argument constructor.
        Object result = want.newInstance();
        // Subclass fields are set before superclass fields. A JSON member fills every field of its
        // name along the chain.
        for (Class<?> c = want; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String name = field.getName();
                if (!Modifier.isStatic(field.getModifiers()) && json.has(name)) {
                    field.setAccessible(true);
                    // Strings go through getString. Any other type gets the JSON value as it is,
                    // so the field's type must accept it.
                    field.set(result, field.getType() == String.class ? json.getString(name) : json.get(name));
                }
            }
        }
        return result;
    }
}
