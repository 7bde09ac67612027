package com.jaldator.library;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What every gateway reply holds: the result ("success" or "error") and its message, the raw text
 * when the gateway gave no reply object, and in debug mode what was sent and received.
 */
public abstract class BaseReply {
    private String result, message, rawText, sentdata, recvdata;

    /**
     * Fills the fields of this reply that the reply object names; with no reply object this is an
     * error reply that keeps the raw text.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseReply> T read(JSONObject reply, String raw) throws Exception {
        if (reply == null) {
            result = "error";
            rawText = raw;
            return (T) this;
        }
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!reply.has(field.getName()))
                    continue;
                field.setAccessible(true);
                Object value = reply.get(field.getName());
                if (field.getType() == int.class)
                    field.setInt(this, reply.getInt(field.getName()));
                else if (value instanceof JSONArray)
                    field.set(this, list((JSONArray) value));
                else if (value instanceof JSONObject)
                    field.set(this, map((JSONObject) value));
                else
                    field.set(this, reply.getString(field.getName()));
            }
        }
        return (T) this;
    }

    private static List<String> list(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }

    private static Map<String, String> map(JSONObject object) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getRawText() {
        return rawText;
    }

    public String getSentdata() {
        return sentdata;
    }

    public void setSentdata(String sentdata) {
        this.sentdata = sentdata;
    }

    public String getRecvdata() {
        return recvdata;
    }

    public void setRecvdata(String recvdata) {
        this.recvdata = recvdata;
    }
}
