package app.filetransfer2;

import filetransfer.model.FileList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Forwards the DescribeTransferFiles answer to its manager's onTaskInfoLoaded for one task and
 * transfer type.
 */
public final class DescribeTransferCallback implements Function1<FileList, Unit> {
    public final FileTransferManager manager;
    public final String taskId;
    public final String type;

    public DescribeTransferCallback(FileTransferManager manager, String taskId, String type) {
        this.manager = manager;
        this.taskId = taskId;
        this.type = type;
    }

    @Override // Function1
    public final Unit invoke(FileList fileList) {
        return manager.onTaskInfoLoaded(taskId, type, fileList);
    }
}
