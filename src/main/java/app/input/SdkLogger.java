package app.input;

import com.aliyun.wuying.sdlog.Log;

import app.cloud.support.Logger;

/**
 * Log hook of the cloud SDK: writes through the app's logging SDK.
 */
public class SdkLogger implements Logger {
    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
