/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss;

/** A failure on the client side: network, local file, cancel. */
public class ClientException extends Exception {
    private final boolean canceled;

    public ClientException(String message) {
        this(message, null, false);
    }

    public ClientException(String message, Throwable cause, boolean canceled) {
        super(message, cause);
        this.canceled = canceled;
    }

    public boolean isCanceledException() {
        return canceled;
    }
}
