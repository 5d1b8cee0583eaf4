/*
 * Operations callers use on either task class: cancel, restart, and reading progress, display name
 * and ids.
 */
package app.filetransfer2;

public interface UploadTaskHandle {
    void cancel();

    String getDisplayName();

    int getProgress();

    String getTaskId();

    String getUploadId();

    boolean hasUploadId();

    void restart();
}
