package app.filetransfer2;

import filetransfer.model.ClipboardConfig;

import l.c0.b.l_2;

/**
 * Forwards a ClipboardConfig to its manager's onClipboardConfigCallback and always returns null.
 */
public final class ResponseHandler implements l_2 {
    public final FileTransferManager manager;

    public ResponseHandler(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override // l.c0.b.l_2
    public final Object invoke(Object p1) {
        manager.onClipboardConfigCallback((ClipboardConfig) p1);
        return null;
    }
}
