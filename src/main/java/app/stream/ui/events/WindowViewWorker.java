/*
 * Logs shell surface activation and state changes at error level. It disconnects the session with
 * the reason "minimized" when a surface reports the minimized state.
 */
package app.stream.ui.events;

import app.stream.AppContext;

import com.aliyun.wuying.aspsdk.aspengine.AspShellSurfaceState;
import com.aliyun.wuying.aspsdk.aspengine.IWindowViewListener;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

public class WindowViewWorker implements IWindowViewListener {
	public WorkerState state;

	@Override
	public void onShellSurfaceActivate(int windowId) {
		Log.e("IWindowViewWorker", "onShellSurfaceActivate " + windowId);
	}

	@Override
	public void onShellSurfaceStateChange(int windowId, AspShellSurfaceState aspShellSurfaceState) {
		Log.e("IWindowViewWorker", "onShellSurfaceStateChange " + windowId + ", aspShellSurfaceState " + aspShellSurfaceState);
		// Any state other than minimized is only logged.
		if (AspShellSurfaceState.ASP_SHELL_SURFACE_STATE_MINIMIZED == aspShellSurfaceState) {
			((StreamViewActivity) AppContext.getInstance().sessionHost).disconnectWithReason("minimized");
		}
	}

}
