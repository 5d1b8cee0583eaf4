/*
 * Passes an SDK-supplied LoggerAdapter straight to Logger.setAdapter.
 */
package app.sdk.logger;

import com.aliyun.wuying.aspsdk.aspengine.LoggerAdapter;

import app.engine.util.Logger;

final public class LoggerBridge {
	public static void setLogger(LoggerAdapter logger) {
		Logger.setAdapter(logger);
	}
}
