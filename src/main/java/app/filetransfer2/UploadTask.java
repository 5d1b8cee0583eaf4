/*
 * Holds one upload task parsed from server JSON: its file, source, target and OSS credential
 * holders, its progress counters, and the running OSS job and future. parseTaskInfo must run
 * before getDisplayName or getFilePath, which read fileInfo. restart runs resetTask on a new
 * thread. That thread zeroes ids and counters, clears cancelled and finished, stops the previous
 * job and future with clearTask(true), and then hands the task to
 * FileTransferManager.retryUploadTask. cancel stops the job and future only while progress is
 * below 80, then marks the task cancelled and removes it with kind 0.
 */
package app.filetransfer2;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.aliyun.wuying.filetransfer.FileTransferTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Fields are public and are written both by callers and by the restart thread; only the restarting
 * check in restart is done under the instance lock.
 */
public class UploadTask implements UploadTaskHandle {
    public String createTime = "";
    public FileInfo fileInfo;
    public Future<?> pendingFuture;
    public OssConfig ossConfig;
    public String regionId;
    public SourceInfo sourceInfo;
    public TargetInfo targetInfo;
    public String taskId;
    public String uploadId;
    /**
     * Read from the uploadUrl key in parseTaskInfo; empty when the key is absent.
     */
    public String uploadUrl;
    public String uploadToken;
    /**
     * OSS SDK request handle; cancel and clearTask cancel it and set it to null.
     */
    public OSSAsyncTask job;
    public long lastUpdateTime;
    public boolean cancelled = false;
    public boolean finished = false;
    public boolean paused = false;
    public boolean autoRetry = true;
    /**
     * Starts at 10; resetTask sets it to -1 on restart.
     */
    public int status = 10;
    public int progress = 0;
    public String traceKey;
    public long uploadedBytes;
    public long totalBytes;
    public long lastBytes;
    /**
     * Set under the lock in restart and cleared by resetTask only after retryUploadTask returns,
     * so restart calls made before then are ignored.
     */
    public boolean restarting = false;
    public boolean ready = false;

    public static class FileInfo {
        public String name;
        /**
         * Boxed here. parseJson stores 0 when the key is absent, but the field stays null if
         * parseJson never runs or fails on an earlier key, for example with a null json.
         */
        public Long size;
        public String path;
        public String type;
        public String uri;

        public static String nameOf(FileInfo f) {
            return f.name;
        }

        public String getName() {
            return this.name;
        }

        public Long getSize() {
            return this.size;
        }

        public String getType() {
            return this.type;
        }

        public String getUri() {
            return this.uri;
        }

        /**
         * Missing keys become empty strings or 0. A null json throws on the first read, and the
         * empty catch swallows it, leaving all fields null.
         */
        public void parseJson(JSONObject json) {
            try {
                this.name = json.optString("name");
                this.path = json.optString("path");
                this.uri = json.optString("uri");
                this.size = Long.valueOf(json.optLong("size"));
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
         * Reads capitalised keys, unlike FileInfo; a null object leaves every field null.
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

        public String getPath() {
            return this.path;
        }

        /**
         * Same keys and null handling as SourceInfo.parseJson.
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
                this.expireTime = json.optLong("expireTime", 0L);
            } catch (Exception e) {
            }
        }
    }

    @Override // UploadTaskHandle
    public void restart() {
        // The check-and-set is atomic under the lock, so concurrent calls start at most one
        // resetTask thread.
        synchronized (this) {
            if (this.restarting) {
                return;
            }
            this.restarting = true;
            FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.RestartFileTransfer, this.traceKey + "_" + this.taskId);
            new Thread(this::resetTask).start();
        }
    }

    /**
     * Sets status to -1 unconditionally and clears cancelled and finished, so a finished or
     * cancelled upload can run again. clearTask(true) blocks until the old OSS job ends, which is
     * why this runs off the caller's thread. It comes before retryUploadTask so that the old job
     * is stopped before the retry is handed off.
     */
    private void resetTask() {
        restarting = true;
        status = -1;
        cancelled = false;
        finished = false;
        uploadId = null;
        uploadToken = null;
        uploadedBytes = 0;
        lastBytes = 0;
        progress = 0;
        clearTask(true);
        FileTransferManager.getInstance().retryUploadTask(this);
        restarting = false;
    }

    public boolean canResume() {
        return false;
    }

    @Override // UploadTaskHandle
    public void cancel() {
        // A finished task returns here without a trace or deletion.
        if (finished) {
            return;
        }
        // The job and future are stopped only while progress is below 80. At 80 or above they are
        // left to finish, but the task is still marked cancelled and deleted.
        if (this.progress < 80) {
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
        // Passes kind 0; LegacyUploadTask.cancel passes 1 here.
        FileTransferManager.getInstance().deleteTask(0, taskId);
    }

    /**
     * Stops the OSS job and the background future. With force, waitUntilFinished blocks until the
     * job ends. For the future, get() on a future that was just cancelled throws
     * CancellationException at once, which is caught and logged. Both references end up null, so a
     * second call does nothing.
     */
    public void clearTask(boolean force) {
        if (job != null) {
            job.cancel();
            if (force) {
                job.waitUntilFinished();
            }
            job = null;
        }
        if (pendingFuture != null) {
            if (!pendingFuture.isDone()) {
                pendingFuture.cancel(true);
                if (force) {
                    try {
                        pendingFuture.get();
                    } catch (Exception e) {
                        Log.e("UploadFilesBean", "clearTask error: " + e.getMessage());
                    }
                }
            }
            pendingFuture = null;
        }
    }

    @Override // UploadTaskHandle
    public String getDisplayName() {
        String fileName;
        // Shortens names over 13 characters to the first 3, "..." and the last 7, so
        // "vacation_video_clip.mp4" becomes "vac...lip.mp4". Shorter names are returned unchanged.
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

    @Override // UploadTaskHandle
    public String getTaskId() {
        return this.taskId;
    }

    @Override // UploadTaskHandle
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

    @SuppressLint({"SimpleDateFormat"})
    public void parseTaskInfo(JSONObject json) {
        // Replaces all four holders with fresh objects and then reads uploadUrl, taskId and
        // regionId. A null json fails right after fileInfo is created, and the other holders keep
        // their old objects. createTime is the local parse time.
        try {
            fileInfo = new FileInfo();
            fileInfo.parseJson(json.optJSONObject("file"));
            sourceInfo = new SourceInfo();
            sourceInfo.parseJson(json.optJSONObject("sourceInfo"));
            targetInfo = new TargetInfo();
            targetInfo.parseJson(json.optJSONObject("targetInfo"));
            ossConfig = new OssConfig();
            ossConfig.parseJson(json.optJSONObject("oss"));
            uploadUrl = json.optString("uploadUrl");
            taskId = json.optString("taskId");
            regionId = json.optString("regionId");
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

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setJob(OSSAsyncTask job) {
        this.job = job;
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

    public void setProgress(int progress) {
        // Stored as given; unlike LegacyUploadTask, no starting value is remembered.
        this.progress = progress;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public void initUploadId(String uploadId) {
        // Sets the id only while none is held, so the first non-empty id sticks until resetTask
        // nulls it or setUploadId overwrites it.
        if (this.uploadId == null || this.uploadId.isEmpty()) {
            this.uploadId = uploadId;
        }
    }
}
