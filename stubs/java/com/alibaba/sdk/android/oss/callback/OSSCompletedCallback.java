/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface OSSCompletedCallback<T1, T2> {
    void onSuccess(T1 request, T2 result);

    void onFailure(T1 request, ClientException clientException, ServiceException serviceException);
}
