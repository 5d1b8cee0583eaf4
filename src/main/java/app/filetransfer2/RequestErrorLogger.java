package app.filetransfer2;

import com.aliyun.wuying.kmp.kmppudding.net.RequestError;

import l.c0.b.l_2;

/**
 * Passes its argument to ignoreClipboardError and returns null. Non-RequestError arguments throw
 * ClassCastException.
 */
public final class RequestErrorLogger implements l_2 {
    public static final RequestErrorLogger instance = new RequestErrorLogger();

    @Override // l.c0.b.l_2
    public final Object invoke(Object obj) {
        FileTransferManager.ignoreClipboardError((RequestError) obj);
        return null;
    }
}
