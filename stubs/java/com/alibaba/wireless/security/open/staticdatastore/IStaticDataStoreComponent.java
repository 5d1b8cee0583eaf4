/*
 * Stand-in for the security SDK's static (read-only, built-in) data store component.
 */
package com.alibaba.wireless.security.open.staticdatastore;

import com.alibaba.wireless.security.open.SecException;

public interface IStaticDataStoreComponent {
    String getExtraData(String key, String authCode) throws SecException;
}
