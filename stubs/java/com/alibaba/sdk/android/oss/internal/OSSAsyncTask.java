/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss.internal;

import java.util.concurrent.Future;

/** A running asynchronous call: cancel stops it between chunks, waitUntilFinished blocks. */
public class OSSAsyncTask<T> {
    private volatile boolean canceled;
    private volatile Future<?> future;
    private volatile T result;

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void waitUntilFinished() {
        try {
            future.get();
        } catch (Exception ignored) {
        }
    }

    public T getResult() {
        return result;
    }
}
