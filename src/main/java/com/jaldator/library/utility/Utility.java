package com.jaldator.library.utility;

import com.jaldator.library.BaseRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the gateway calls.
 */
public class Utility {
    /** The POST parameters of a request: each field it has set, by the field's name, the API key first. */
    public static Map<String, String> addReqParamOnPostURL(BaseRequest request) throws IllegalAccessException {
        Map<String, String> params = new LinkedHashMap<>();
        for (Class<?> type = request.getClass(); type != Object.class; type = type.getSuperclass()) {
            Map<String, String> own = new LinkedHashMap<>();
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (!Modifier.isStatic(field.getModifiers()) && field.get(request) != null)
                    own.put(field.getName(), String.valueOf(field.get(request)));
            }
            own.putAll(params);
            params = own;
        }
        return params;
    }
}
