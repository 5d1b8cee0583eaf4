/*
 * Stand-in for fastjson's JSONObject (com.alibaba.fastjson): a map of keys in insertion order
 * whose toString is its JSON text. Only what the code calls.
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap<String, Object> {
    @Override
    public String toString() {
        return new org.json.JSONObject(this).toString();
    }
}
