/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss;

import java.util.List;

import okhttp3.OkHttpClient;

public class ClientConfiguration {
    String proxyHost;
    int proxyPort;
    int maxErrorRetry = 2;
    List<String> customCnameExcludeList;
    OkHttpClient okHttpClient;

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public void setCustomCnameExcludeList(List<String> list) {
        this.customCnameExcludeList = list;
    }

    public void setOkHttpClient(OkHttpClient client) {
        this.okHttpClient = client;
    }
}
