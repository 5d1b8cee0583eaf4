/*
 * Stand-in for the security SDK's encrypt/decrypt component (keys held inside the SDK).
 */
package com.alibaba.wireless.security.open.staticdataencrypt;

import com.alibaba.wireless.security.open.SecException;

public interface IStaticDataEncryptComponent {
    String staticSafeEncrypt(int algorithm, String keyName, String data, String authCode) throws SecException;

    String staticSafeDecrypt(int algorithm, String keyName, String data, String authCode) throws SecException;
}
