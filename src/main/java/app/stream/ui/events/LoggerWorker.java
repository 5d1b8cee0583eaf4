/*
 * Routes SDK log messages by level to either the platform log or the SDK's own logger.
 */
package app.stream.ui.events;

import android.util.Log;

import app.input.StreamResolutionManager;

import com.aliyun.wuying.aspsdk.aspengine.LogLevel;
import com.aliyun.wuying.aspsdk.aspengine.LoggerAdapter;

public class LoggerWorker implements LoggerAdapter {

	@Override
	public void onLogMessage(String tag, String str, LogLevel logLevel) {
		// While a resolution change is in progress, messages go to android.util.Log instead of the
		// SDK logger. Any level other than fatal, error, warning or info is dropped.
		boolean resize = StreamResolutionManager.getInstance().resizing;
		switch (logLevel) {
			case LOG_LEVEL_FATAL:
			case LOG_LEVEL_ERROR:
				if (resize) {
					Log.e(tag, str);
				} else {
					com.aliyun.wuying.sdlog.Log.e(tag, str);
				}

				break;
			case LOG_LEVEL_WARNING:
				if (resize) {
					Log.w(tag, str);
				} else {
					com.aliyun.wuying.sdlog.Log.w(tag, str);
				}
				break;
			case LOG_LEVEL_INFO:
				if (resize) {
					Log.i(tag, str);
				} else {
					com.aliyun.wuying.sdlog.Log.i(tag, str);
				}
				break;
			default:
				break;
		}
	}

}
