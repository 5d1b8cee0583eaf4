package app.filetransfer2;

import com.aliyun.wuying.kmp.kmppudding.net.RequestError;

import kotlin.jvm.functions.Function1;

/**
 * Passes its argument to onTaskInfoError and returns null. Non-RequestError arguments throw
 * ClassCastException.
 */
public final class RequestErrorLogger implements Function1 {
    public static final RequestErrorLogger instance = new RequestErrorLogger();

    @Override // Function1
    public final Object invoke(Object obj) {
        FileTransferManager.onTaskInfoError((RequestError) obj);
        return null;
    }
}
