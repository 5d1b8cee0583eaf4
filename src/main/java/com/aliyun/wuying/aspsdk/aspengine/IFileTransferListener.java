/*
 * Callbacks for per-stream transfer progress, completion, errors and server support for
 * OSSFileTransfer.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IFileTransferListener {
    void onProgress(int xferType, int progress, int streamId);

    void onComplete(int xferType);

    void onError(int errorType, XferErrorCode code);

    void onServerSupportOSSFileTransfer();
}
