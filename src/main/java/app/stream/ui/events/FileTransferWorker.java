/*
 * Turns the server's announcement of OSS file transfer into at most one call to the input
 * controller's onStateChanged. It passes the support flag and the clipboard setting from
 * transferConfig, or null when there is none. The progress, completion and error callbacks do
 * nothing.
 */
package app.stream.ui.events;

import app.stream.AppContext;

import com.aliyun.wuying.aspsdk.aspengine.IFileTransferListener;
import com.aliyun.wuying.aspsdk.aspengine.XferErrorCode;
import com.aliyun.wuying.sdlog.Log;

public class FileTransferWorker implements IFileTransferListener {
	public WorkerState state;
	public boolean firstCheck = true;

	// IFileTransferListener
	@Override
	public void onProgress(int xferType, int progress, int streamId) {
	}

	@Override
	public void onComplete(int xferType) {
	}

	@Override
	public void onError(int errorType, XferErrorCode code) {
	}

	@Override
	public void onServerSupportOSSFileTransfer() {
		Log.i("IFileTransferWorker", "onServerSupportOSSFileTransfer");
		state.ossSupported = Boolean.valueOf(true);
		checkTransferSupport();
	}

	public void checkTransferSupport() {
		Log.i("IFileTransferWorker", "checkIsSupportTransfer: firstCheck" + firstCheck + " isFileLyncConnected:"
				+ state.fileLyncConnected + " isSupportOSSFileTransfer" + state.ossSupported);

		// Needs firstCheck, OSS support and a connected file channel all at once. Otherwise
		// nothing happens until checkTransferSupport runs again. Clearing firstCheck first makes
		// later calls no-ops.
		if (firstCheck && state.ossSupported && state.fileLyncConnected &&
				AppContext.getInstance().inputController != null && state != null) {
			firstCheck = false;
			AppContext.getInstance().inputController.onStateChanged(state.ossSupported,
					state.transferConfig == null ? null : state.transferConfig.clipboard);
		}
	}

}
