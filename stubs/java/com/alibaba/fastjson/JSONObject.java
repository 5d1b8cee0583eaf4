// Stand-in for fastjson's JSONObject (com.alibaba:fastjson), which is not taken from a registry:
// only the members the app calls (put, toString), kept in Android's org.json.
package com.alibaba.fastjson;

public class JSONObject extends JSON {
    private final org.json.JSONObject values = new org.json.JSONObject();

    public Object put(String key, Object value) {
        Object old = values.opt(key);
        try {
            values.put(key, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return old;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
