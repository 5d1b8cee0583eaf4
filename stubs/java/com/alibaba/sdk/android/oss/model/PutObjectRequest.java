/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss.model;

import android.net.Uri;

public class PutObjectRequest extends OSSRequest<PutObjectRequest> {
    private final Uri uploadUri;

    public PutObjectRequest(String bucketName, String objectKey, Uri uploadUri) {
        super(bucketName, objectKey);
        this.uploadUri = uploadUri;
    }

    public Uri getUploadUri() {
        return uploadUri;
    }
}
