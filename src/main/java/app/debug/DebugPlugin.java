package app.debug;

import android.util.Log;

import j.a.e.a.i_2;
import j.a.e.a.j_2;

public class DebugPlugin implements j.a.d.b.l.a_2, j_2.c_2 {

    public j_2 channel = null;

    @Override
    public void onAttachedToEngine(j.a.d.b.l.a_2.b_2 flutterPluginBinding) {
        channel = new j_2(flutterPluginBinding.b(), "com.aliyun.wuying.enterprise.debug.channel");
        channel.e(this);
        Log.d("DebugPlugin", "DebugPlugin attached to engine");
    }

    @Override
    public void onDetachedFromEngine(j.a.d.b.l.a_2.b_2 binding) {
        // Requires a prior onAttachedToEngine: otherwise channel is null and this line throws
        // NullPointerException.
        channel.e(null);
        channel = null;
        Log.d("DebugPlugin", "DebugPlugin detached from engine");
    }

    @Override
    public void onMethodCall(i_2 call, j_2.d_2 result) {
        // Only "crash" is answered, with a success string. Every other method name gets
        // notImplemented.
        switch (call.a) {
            case "crash":
                result.success("Crash simulation triggered");
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
