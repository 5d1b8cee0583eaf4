package app.filetransfer2;

import com.aliyun.wuying.kmp.kmppudding.net.RequestError;

import kotlin.jvm.functions.Function1;

/**
 * Passes its argument to onClipboardConfigError and returns null. Non-RequestError arguments throw
 * ClassCastException.
 */
public final class RequestErrorHandler implements Function1 {
    public static final RequestErrorHandler instance = new RequestErrorHandler();

    @Override // Function1
    public final Object invoke(Object obj) {
        FileTransferManager.onClipboardConfigError((RequestError) obj);
        return null;
    }
}
