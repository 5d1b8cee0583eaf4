/*
 * Records the remote desktop's new resolution and DPI settings in the shared
 * StreamResolutionManager. It also persists the maximum supported scale per desktop and
 * resolution. After a DPI configuration it resets the session's first fragment on the UI thread.
 */
package app.stream.ui.events;

import app.cache.SharedPrefStore;
import app.input.StreamResolutionManager;
import app.stream.AppContext;

import com.aliyun.wuying.aspsdk.aspengine.IResolutionUpdateListener;
import com.aliyun.wuying.sdlog.Log;

public class ResolutionWorker implements IResolutionUpdateListener {
	public WorkerState state;

	@Override
	public void onResolutionUpdate(int oldWidth, int oldHeight, int newWidth, int newHeight) {
		Log.i("IResolutionUpdateWork", "onResolutionUpdate oldWidth = " + oldWidth + " , oldHeight = " + oldHeight
				+ " , width = " + newWidth + " , height = " + newHeight);
		// Kept in the options' form (wider side first) in either orientation
		StreamResolutionManager.getInstance().width = Math.max(newWidth, newHeight);
		StreamResolutionManager.getInstance().height = Math.min(newWidth, newHeight);
	}

	@Override
	public void onMonitorsDpiConfig(int dpi, int maxSupportDpi) {
		Log.i("IResolutionUpdateWork", "onMonitorsDpiConfig dpi = " + dpi + " , maxSupportDpi = " + maxSupportDpi);
		StreamResolutionManager.getInstance().storeScaleSelection(dpi);

		// Remember the max supported scale per desktop and resolution
		StreamResolutionManager manager = StreamResolutionManager.getInstance();
		SharedPrefStore store = SharedPrefStore.getInstance();
		String resolution = manager.getResolutionWidth() + "x" + manager.getResolutionHeight();
		// The key joins desktopId and the resolution with no separator. For example, desktop "d1"
		// at 1920x1080 gives "max_support_scale_d11920x1080".
		store.putInt("max_support_scale_" + manager.desktopId + resolution, maxSupportDpi);
		Log.i("StreamUtil", "storeCloudScreenMaxSupportScale scaleInSp = " + maxSupportDpi + ",desktopID ="
				+ manager.desktopId + ", currentResolution = " + resolution);

		// The callback may arrive off the UI thread, so the fragment reset is posted to the
		// activity.
		AppContext.getInstance().streamActivity.runOnUiThread(() -> refreshDisplay());
	}

	/**
	 * Does nothing if the state or its session has not been set.
	 */
	private void refreshDisplay() {
		if (state != null && state.session != null) {
			state.session.resetFirstFragment();
		}
	}
}
