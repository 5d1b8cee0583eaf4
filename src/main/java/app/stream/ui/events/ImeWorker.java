/*
 * Responds to IME location updates by realigning the floating view with the window's decor view
 * after the window has been shifted vertically. Focus updates and the reported x and y are only
 * logged.
 */
package app.stream.ui.events;

import android.content.res.Configuration;
import android.view.View;

import app.input.ScreenSizeUtil;
import app.stream.AppContext;

import com.aliyun.wuying.aspsdk.aspengine.IIMEListener;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.layout.FloatView;
import com.aliyun.wuying.sdlog.Log;

public class ImeWorker implements IIMEListener {
	public WorkerState state;

	@Override
	public void onImeFocusUpdate(boolean focused, boolean focusChanged) {
		Log.i("IIMEWorker", "onImeFocusUpdate " + focused + ", " + focusChanged);
	}

	@Override
	public void onImeLocationUpdate(int x, int y) {
		Log.i("IIMEWorker", "onImeLocationUpdate " + x + ", " + y);

		StreamViewActivity act = (StreamViewActivity) AppContext.getInstance().sessionHost;

		// Does nothing unless the activity has a recorded touch offset.
		if (act.touchYOffset != 0) {
			View decorView = act.getWindow().getDecorView();
			FloatView floatView = act.floatView;
			if (floatView != null) {
				float top = decorView.getTranslationY();
				Log.i("FloatView", "updateTranslationY：" + top);
				if (floatView.topHandle.getVisibility() == View.VISIBLE ||
						floatView.inflatedView.getVisibility() == View.VISIBLE) {
					// The float view is moved opposite to the decor shift. For example, a decor
					// translation of -300 gives 300 in landscape, or 300 minus paddingPixels in
					// portrait (260 if that is 40). A zero translation puts the float view back at
					// 0.
					if (top != 0) {
						if (floatView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							floatView.setTranslationY(-top - ScreenSizeUtil.paddingPixels);
						} else {
							floatView.setTranslationY(-top);
						}
					} else {
						floatView.setTranslationY(0);
					}
				}

				// Once the decor view is back at 0 the offset is cleared, so later location
				// updates skip this work.
				if (decorView.getTranslationY() == 0) {
					act.touchYOffset = 0;
				}
			}
		}
	}

}
