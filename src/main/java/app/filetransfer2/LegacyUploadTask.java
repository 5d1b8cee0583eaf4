/*
 * Models one transfer task built from server JSON and tracks its progress, flags and the running
 * OSS job and future. parseTaskInfo fills the nested FileInfo, SourceInfo, TargetInfo and
 * OssConfig holders, each tolerant of missing keys, and must run before getDisplayName or
 * getFilePath, which dereference fileInfo. Progress arrives through setProgress, which also
 * remembers the last positive value in startProgress. restart hands resetTask to a new thread that
 * clears ids and counters and then calls FileTransferManager.retryDownloadTask. cancel marks the
 * task cancelled and deletes it with kind 1, stopping the job and future only past a progress
 * threshold.
 */
package app.filetransfer2;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.aliyun.wuying.filetransfer.FileTransferTraceMgr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Fields are public and are written both by callers and by the thread restart starts; only the
 * restarting check in restart runs under the instance lock.
 */
public class LegacyUploadTask implements UploadTaskHandle {
    public String createTime = "";
    public FileInfo fileInfo;
    /**
     * Background work for this task; cancel interrupts it if it is still running and then drops
     * the reference.
     */
    public Future<?> pendingFuture;
    public OssConfig ossConfig;
    public String regionId;
    public SourceInfo sourceInfo;
    public TargetInfo targetInfo;
    public String taskId;
    public String uploadId;
    public String uploadToken;
    /**
     * OSS SDK request handle; cancel calls its cancel and sets it to null, and setJob replaces it.
     */
    public OSSAsyncTask job;
    public long lastUpdateTime;
    public boolean cancelled = false;
    public boolean finished = false;
    public boolean paused = false;
    public boolean stopped = false;
    public boolean autoRetry = true;
    public boolean failed = false;
    /**
     * Starts at 10; setStatus overwrites it with any value, and resetTask may lower it to -1.
     */
    public int status = 10;
    /**
     * Compared against 20 by cancel and zeroed by resetTask; set through setProgress.
     */
    public int progress = 0;
    /**
     * Holds the last positive value passed to setProgress; zero or negative updates leave it
     * alone, and resetTask does not clear it, so it survives restarts.
     */
    public int startProgress = 0;
    public boolean reset = false;
    /**
     * Prefix for trace ids: restart and cancel report traceKey + "_" + taskId, so key "k" and task
     * "42" give "k_42".
     */
    public String traceKey;
    public long uploadedBytes;
    public long totalBytes;
    public long lastBytes;
    /**
     * Stops overlapping restarts: set under the lock in restart and cleared by resetTask only
     * after retryDownloadTask returns.
     */
    public boolean restarting = false;
    public boolean started = false;
    public boolean synced = false;

    public static class FileInfo {
        public String name;
        public long size;
        public String path;
        public String type;
        public String uri;

        /**
         * Static accessor used by getDisplayName and getFilePath; a null f throws
         * NullPointerException.
         */
        public static String nameOf(FileInfo f) {
            return f.name;
        }

        public String getName() {
            return this.name;
        }

        public long getSize() {
            return this.size;
        }

        public String getType() {
            return this.type;
        }

        /**
         * Missing string keys become empty strings and a missing size becomes 0. A null json
         * throws NullPointerException on the first read, which the empty catch swallows, leaving
         * every field at its default.
         */
        public void parseJson(JSONObject json) {
            try {
                this.name = json.optString("name");
                this.path = json.optString("path");
                this.uri = json.optString("uri");
                this.size = json.optLong("size");
                this.type = json.optString("type");
            } catch (Exception e) {
            }
        }
    }

    public static class SourceInfo {
        public String path;
        public String name;
        public String from;
        public String deviceId;

        public String getDeviceId() {
            return this.deviceId;
        }

        public String getFrom() {
            return this.from;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }

        /**
         * Reads capitalised keys (From, Name, DeviceId, Path), unlike FileInfo's lowercase ones; a
         * null object leaves all four fields null.
         */
        public void parseJson(JSONObject json) {
            try {
                this.from = json.optString("From");
                this.name = json.optString("Name");
                this.deviceId = json.optString("DeviceId");
                this.path = json.optString("Path");
            } catch (Exception e) {
            }
        }
    }

    public static class TargetInfo {
        public String path;
        public String name;
        public String from;
        public String deviceId;

        public String getDeviceId() {
            return this.deviceId;
        }

        public String getFrom() {
            return this.from;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Same keys and same null handling as SourceInfo.parseJson.
         */
        public void parseJson(JSONObject json) {
            try {
                this.from = json.optString("From");
                this.name = json.optString("Name");
                this.deviceId = json.optString("DeviceId");
                this.path = json.optString("Path");
            } catch (Exception e) {
            }
        }
    }

    /**
     * OSS bucket, endpoint and temporary credentials for the transfer, filled by parseJson or by
     * the setters.
     */
    public static class OssConfig {
        public long expireTime;
        public String filePath;
        public String endpoint;
        public String ossSignature;
        public String stsToken;
        public String accessKeyId;
        public String bucketName;
        public String accessKeySecret;
        public String ossPolicy;

        public String getAccessKeyId() {
            return this.accessKeyId;
        }

        public String getAccessKeySecret() {
            return this.accessKeySecret;
        }

        public String getBucketName() {
            return this.bucketName;
        }

        public String getEndpoint() {
            return this.endpoint;
        }

        public long getExpireTime() {
            return this.expireTime;
        }

        public String getFilePath() {
            return this.filePath;
        }

        public String getStsToken() {
            return this.stsToken;
        }

        public void parseJson(JSONObject json) {
            try {
                this.accessKeyId = json.optString("accessKeyId");
                this.bucketName = json.optString("bucketName");
                String tmpEndpoint = json.optString("endpoint");
                this.endpoint = tmpEndpoint.replace(this.bucketName + ".", "https://");
                this.accessKeySecret = json.optString("accessKeySecret");
                this.ossPolicy = json.optString("ossPolicy");
                this.filePath = json.optString("filePath");
                this.ossSignature = json.optString("ossSignature");
                this.stsToken = json.optString("stsToken");
                // An absent expireTime becomes 0.
                this.expireTime = json.optLong("expireTime", 0L);
            } catch (Exception e) {
            }
        }
        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }
        public void setAccessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
        }
        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }
        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }
        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
        public void setOssPolicy(String ossPolicy) {
            this.ossPolicy = ossPolicy;
        }
        public void setOssSignature(String ossSignature) {
            this.ossSignature = ossSignature;
        }
        public void setStsToken(String stsToken) {
            this.stsToken = stsToken;
        }
    }

    @Override // UploadTaskHandle
    public void restart() {
        // The check-and-set runs under the lock, so of two concurrent calls only one starts a
        // thread. resetTask runs on its own thread, so the caller does not wait for
        // retryDownloadTask.
        synchronized (this) {
            if (restarting) {
                return;
            }
            restarting = true;
            FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.RestartFileTransfer, this.traceKey + "_" + this.taskId);
            new Thread(this::resetTask).start();
        }
    }

    /**
     * Clears per-attempt state (failed, paused, ids, byte counters, progress) and then hands the
     * task back to FileTransferManager.retryDownloadTask. cancelled and finished keep their
     * values. Because restarting is cleared only after the retry call returns, restart calls made
     * in the meantime are ignored.
     */
    private void resetTask() {
        restarting = true;
        // status becomes -1 only if positive progress was ever reported; otherwise it keeps
        // its value.
        if (startProgress != 0) {
            status = -1;
        }
        reset = true;
        failed = false;
        paused = false;
        // With uploadId null again, the next initUploadId call accepts a fresh id.
        uploadId = null;
        uploadToken = null;
        uploadedBytes = 0;
        lastBytes = 0;
        progress = 0;
        FileTransferManager.getInstance().retryDownloadTask(this);
        restarting = false;
    }

    /**
     * Always false for this class.
     */
    public boolean canResume() {
        return false;
    }

    @Override // UploadTaskHandle
    public void cancel() {
        // A finished task is neither traced nor deleted.
        if (finished) {
            return;
        }
        // Below progress 20 the job and future are left as they are; the task is still marked
        // cancelled and deleted.
        if (progress >= 20) {
            if (job != null) {
                job.cancel();
                job = null;
            }
            if (pendingFuture != null) {
                if (!pendingFuture.isDone()) {
                    pendingFuture.cancel(true);
                }
                pendingFuture = null;
            }
        }
        FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.CancelFileTransfer, this.traceKey + "_" + this.taskId);
        cancelled = true;
        // Passes kind 1; UploadTask.cancel passes 0 to the same method.
        FileTransferManager.getInstance().deleteTask(1, taskId);
    }

    @Override // UploadTaskHandle
    public String getDisplayName() {
        String fileName;
        // Names longer than 13 characters become the first 3, "..." and the last 7, which is 13
        // characters in all: "quarterly_report_final.pdf" becomes "qua...nal.pdf". Names of 13
        // characters or fewer come back unchanged.
        if (FileInfo.nameOf(this.fileInfo).length() > 13) {
            fileName = FileInfo.nameOf(this.fileInfo).substring(0, 3)
                    + "..."
                    + FileInfo.nameOf(this.fileInfo).substring(FileInfo.nameOf(this.fileInfo).length() - 7);
        } else {
            fileName = FileInfo.nameOf(this.fileInfo);
        }
        return fileName;
    }

    public FileInfo getFileInfo() {
        return this.fileInfo;
    }

    public String getFilePath() {
        // Returns the file's name field, not fileInfo.path.
        return FileInfo.nameOf(this.fileInfo);
    }

    public Future<?> getPendingFuture() {
        return pendingFuture;
    }

    @Override // UploadTaskHandle
    public int getProgress() {
        return this.progress;
    }

    public int getStartProgress() {
        return this.startProgress;
    }

    public OssConfig getOssConfig() {
        return this.ossConfig;
    }

    public OSSAsyncTask getJob() {
        return this.job;
    }

    public String getRegionId() {
        return this.regionId;
    }

    public SourceInfo getSourceInfo() {
        return this.sourceInfo;
    }

    public TargetInfo getTargetInfo() {
        return this.targetInfo;
    }

    @Override
    public String getTaskId() {
        return this.taskId;
    }

    @Override
    public String getUploadId() {
        return this.uploadId;
    }

    @Override // UploadTaskHandle
    public boolean hasUploadId() {
        // False for both null and empty ids.
        return !TextUtils.isEmpty(uploadId);
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isPaused() {
        return this.paused;
    }

    @SuppressLint({"SimpleDateFormat"})
    public void parseTaskInfo(JSONObject json) {
        // Replaces all four holders with fresh objects and then reads taskId and regionId. A
        // missing sub-object leaves that holder with null or zero fields. If json itself is null,
        // the exception thrown right after fileInfo is created is swallowed, and the other holders
        // keep their previous objects.
        try {
            fileInfo = new FileInfo();
            fileInfo.parseJson(json.optJSONObject("file"));
            sourceInfo = new SourceInfo();
            sourceInfo.parseJson(json.optJSONObject("sourceInfo"));
            targetInfo = new TargetInfo();
            targetInfo.parseJson(json.optJSONObject("targetInfo"));
            ossConfig = new OssConfig();
            ossConfig.parseJson(json.optJSONObject("oss"));
            taskId = json.optString("taskId");
            regionId = json.optString("regionId");
            // createTime is the device's local time at parse, in yyyy-MM-dd HH:mm:ss form, not a
            // value read from json.
            createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        } catch (Exception e) {
        }
    }

    public int getStatus() {
        return this.status;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setJob(OSSAsyncTask job) {
        this.job = job;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setTraceKey(String traceKey) {
        this.traceKey = traceKey;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public void setStatus(int val) {
        this.status = val;
    }

    public void setPendingFuture(Future<?> future) {
        this.pendingFuture = future;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Any positive value is also copied to startProgress, so setProgress(35) followed by
     * setProgress(0) leaves progress at 0 and startProgress at 35.
     */
    public void setProgress(int progress) {
        if (progress > 0) {
            startProgress = progress;
        }
        this.progress = progress;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public void initUploadId(String uploadId) {
        // Sets the id only when none is held, so repeated calls keep the first non-empty id;
        // setUploadId overwrites it unconditionally.
        if (this.uploadId == null || this.uploadId.isEmpty()) {
            this.uploadId = uploadId;
        }
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
