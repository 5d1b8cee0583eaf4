package app.input;

import app.stream.AppContext;

import com.aliyun.wuying.aspsdk.aspengine.LyncChannel;
import com.aliyun.wuying.sdlog.Log;

/**
 * The file-sharing lync channel to the desktop's agent. Strings it receives go to the session's
 * ControlCallback (FileTransferHelper).
 */
public class FileSharingChannel extends LyncChannel {
    public boolean connected = false;

    public FileSharingChannel() {
        super("file_sharing");
    }

    @Override
    public void onConnectStateChanged(boolean isConnected) {
        Log.i("FileSharingChannel", "onConnectStateChanged " + isConnected);
        connected = isConnected;
    }

    @Override
    public void onReceiveStringData(String content) {
        if (AppContext.getInstance().inputController != null) {
            AppContext.getInstance().inputController.onReceiveStringData(content);
        }
    }
}
