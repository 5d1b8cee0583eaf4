/*
 * A single-method callback that takes an int status and returns an int.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface CpdStatusCallback {
    int callback(int status);
}
