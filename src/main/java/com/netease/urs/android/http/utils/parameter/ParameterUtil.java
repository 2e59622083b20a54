/*
 * Turns a Parameterizable object's fields into request name-value pairs by reflection; e.g.
 * SdkInitParams gives pkg set to the app's package name.
 */
package com.netease.urs.android.http.utils.parameter;

import com.netease.urs.android.http.NameValuePair;
import com.netease.urs.android.http.utils.parameter.library.Parameterizable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ParameterUtil {

    /**
     * The object's own non-static, non-null fields as name and text.
     */
    public static List<NameValuePair> toNameValuePairs(Parameterizable p) throws IllegalAccessException {
        List<NameValuePair> params = new ArrayList<>();
        // getDeclaredFields covers this class only, not superclasses, in no guaranteed order.
        for (Field field : p.getClass().getDeclaredFields()) {
            // Synthetic fields, such as a javac-added outer-instance reference, are not
            // parameters.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(p);
            if (value != null) {
                params.add(new NameValuePair(field.getName(), String.valueOf(value)));
            }
        }
        return params;
    }
}
