package app.filetransfer2;

import filetransfer.model.ClipboardConfig;

import kotlin.jvm.functions.Function1;

/**
 * Forwards a ClipboardConfig to its manager's onClipboardConfigLoaded and always returns null.
 */
public final class ResponseHandler implements Function1 {
    public final FileTransferManager manager;

    public ResponseHandler(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override // Function1
    public final Object invoke(Object p1) {
        manager.onClipboardConfigLoaded((ClipboardConfig) p1);
        return null;
    }
}
