/*
 * A single-method callback that receives an Event and returns nothing.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface EventHandler {
    void callback(Event event);
}
