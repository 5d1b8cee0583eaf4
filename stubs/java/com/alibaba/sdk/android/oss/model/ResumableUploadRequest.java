/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss.model;

import android.net.Uri;

public class ResumableUploadRequest extends OSSRequest<ResumableUploadRequest> {
    private final Uri uploadUri;
    private final String recordDirectory;
    private long partSize = 256 * 1024;
    private Boolean deleteUploadOnCancelling = Boolean.TRUE;

    public ResumableUploadRequest(String bucketName, String objectKey, Uri uploadUri, String recordDirectory) {
        super(bucketName, objectKey);
        this.uploadUri = uploadUri;
        this.recordDirectory = recordDirectory;
    }

    public Uri getUploadUri() {
        return uploadUri;
    }

    public String getRecordDirectory() {
        return recordDirectory;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public Boolean deleteUploadOnCancelling() {
        return deleteUploadOnCancelling;
    }

    public void setDeleteUploadOnCancelling(Boolean value) {
        this.deleteUploadOnCancelling = value;
    }
}
