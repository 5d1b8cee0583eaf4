// Stand-in for the fastjson library's JSON facade (com.alibaba:fastjson), which is not taken from a
// registry: only the members the app calls, mapping an object's public fields to and from a JSON
// object through Android's org.json.
package com.alibaba.fastjson;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class JSON {

    /** Like fastjson: null or blank text gives null. */
    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(text);
            T result = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !object.has(field.getName())) {
                    continue;
                }
                Object value = object.get(field.getName());
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(result, object.getInt(field.getName()));
                } else if (type == long.class) {
                    field.setLong(result, object.getLong(field.getName()));
                } else if (type == boolean.class) {
                    field.setBoolean(result, object.getBoolean(field.getName()));
                } else if (type == double.class || type == float.class) {
                    field.set(result, type == float.class ? (Object) (float) object.getDouble(field.getName()) : (Object) object.getDouble(field.getName()));
                } else if (type == String.class) {
                    field.set(result, String.valueOf(value));
                }
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException("parseObject failed: " + e.getMessage(), e);
        }
    }

    public static String toJSONString(Object object) {
        if (object == null) {
            return "null";
        }
        JSONObject json = new JSONObject();
        try {
            for (Field field : object.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    json.put(field.getName(), field.get(object));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("toJSONString failed: " + e.getMessage(), e);
        }
        return json.toString();
    }
}
