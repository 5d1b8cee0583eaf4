/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<T> {
    void onProgress(T request, long currentSize, long totalSize);
}
