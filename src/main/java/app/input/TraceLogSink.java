package app.input;

import com.aliyun.wuying.sdlog.Log;

import app.cloud.support.EventTracer;

/**
 * Trace hook of the cloud SDK: each event's JSON goes to the app's log.
 */
public class TraceLogSink implements EventTracer {
    @Override
    public void trace(String json) {
        Log.i("KmpTrace", json);
    }
}
