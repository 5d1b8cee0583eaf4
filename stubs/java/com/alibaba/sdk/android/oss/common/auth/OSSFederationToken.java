/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss.common.auth;

public class OSSFederationToken {
    private final String tempAk;
    private final String tempSk;
    private final String securityToken;
    private final long expiration;

    public OSSFederationToken(String tempAk, String tempSk, String securityToken, long expiration) {
        this.tempAk = tempAk;
        this.tempSk = tempSk;
        this.securityToken = securityToken;
        this.expiration = expiration;
    }

    public String getTempAK() {
        return tempAk;
    }

    public String getTempSK() {
        return tempSk;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public long getExpiration() {
        return expiration;
    }
}
