/*
 * Stand-in for the native tracer library (libtracer.so) behind com.aliyun.wuying.tracer.Tracer's
 * JNI methods, as a Robolectric shadow (robolectric.properties instruments that package): the
 * host has no libtracer.so, so the static System.loadLibrary is skipped and the natives land here.
 * init accepts a config with an access id and key (0) and refuses one without (-1); traces are
 * kept in order (there is no trace server) and refused (-2) before init.
 */
package startdriver;

import android.util.Log;

import com.aliyun.wuying.tracer.LinkResult;
import com.aliyun.wuying.tracer.LinkSymbol;
import com.aliyun.wuying.tracer.Tracer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = Tracer.class, isInAndroidSdk = false)
public class ShadowTracer {
    public static final List<String> traces = new CopyOnWriteArrayList<>();
    public static volatile String initializedFor;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int init(String productId, String devUuid, String osVersion, String devModel,
                              String devCpuModel, String devGpuModel, String devScreenInch,
                              String devScreenWidth, String devScreenHeight, String appId,
                              String productChannel, String buildType, String appVersion,
                              String appSubVersion, String accessId, String accessKey) {
        if (accessId == null || accessId.isEmpty() || accessKey == null || accessKey.isEmpty()) return -1;
        initializedFor = appId + "/" + appVersion + "/" + devUuid;
        Log.i("Tracer", "init " + initializedFor);
        return 0;
    }

    private static int add(String line) {
        if (initializedFor == null) return -2;
        traces.add(line);
        return 0;
    }

    @Implementation
    protected static int addTrace(String key) {
        return add(key);
    }

    @Implementation
    protected static int addTraceWithTiming(String key, String msgBuf, int timeLimit) {
        return add(key + " " + msgBuf + " " + timeLimit);
    }

    @Implementation
    protected static LinkResult addLinkTraceWithTiming(String key, LinkSymbol link, String msgBuf, int timeLimit) {
        return add(key + " link=" + link.linkId + "/" + link.linkName + " " + msgBuf + " " + timeLimit) == 0 ? new LinkResult() : null;
    }

    @Implementation
    protected static int updateUserLogin(String uid, String name, String type, String token, String extra) {
        return add("login " + uid);
    }

    @Implementation
    protected static int updateUserLogout() {
        return add("logout");
    }

    @Resetter
    public static void reset() {
        traces.clear();
        initializedFor = null;
    }
}
