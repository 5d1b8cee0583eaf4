// Stand-in for fastjson's JSONException (com.alibaba:fastjson): unchecked, as in fastjson.
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }
}
