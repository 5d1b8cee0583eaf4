package app.filetransfer2;

import com.aliyun.wuying.kmp.kmppudding.net.RequestError;

import l.c0.b.l_2;

/**
 * Passes its argument to logClipboardError and returns null. Non-RequestError arguments throw
 * ClassCastException.
 */
public final class RequestErrorHandler implements l_2 {
    public static final RequestErrorHandler instance = new RequestErrorHandler();

    @Override // l.c0.b.l_2
    public final Object invoke(Object obj) {
        FileTransferManager.logClipboardError((RequestError) obj);
        return null;
    }
}
