package app.input;

import app.stream.AppContext;
import app.stream.ui.events.FileTransferWorker;

import com.aliyun.wuying.aspsdk.aspengine.LyncChannel;
import com.aliyun.wuying.sdlog.Log;

/**
 * The file-sharing lync channel to the desktop's agent. Strings it receives go to the session's
 * ControlCallback (FileTransferHelper); its connection state goes to the screen's FileTransferWorker.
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
        if (AppContext.getInstance().streamActivity != null) {
            FileTransferWorker worker = AppContext.getInstance().streamActivity.fileTransferHandler;
            worker.state.fileLyncConnected = isConnected;
            worker.checkTransferSupport();
        }
    }

    @Override
    public void onReceiveStringData(String content) {
        if (AppContext.getInstance().inputController != null) {
            AppContext.getInstance().inputController.onReceiveStringData(content);
        }
    }
}
