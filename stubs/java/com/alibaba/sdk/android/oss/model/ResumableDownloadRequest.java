/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S); see OSSClient.
 */
package com.alibaba.sdk.android.oss.model;

public class ResumableDownloadRequest extends OSSRequest<ResumableDownloadRequest> {
    private final String downloadToFilePath;
    private long partSize = 256 * 1024;
    private Boolean enableCheckPoint = Boolean.FALSE;
    private String checkPointFilePath;

    public ResumableDownloadRequest(String bucketName, String objectKey, String downloadToFilePath) {
        super(bucketName, objectKey);
        this.downloadToFilePath = downloadToFilePath;
    }

    public String getDownloadToFilePath() {
        return downloadToFilePath;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public Boolean getEnableCheckPoint() {
        return enableCheckPoint;
    }

    public void setEnableCheckPoint(Boolean enableCheckPoint) {
        this.enableCheckPoint = enableCheckPoint;
    }

    public String getCheckPointFilePath() {
        return checkPointFilePath;
    }

    public void setCheckPointFilePath(String checkPointFilePath) {
        this.checkPointFilePath = checkPointFilePath;
    }
}
