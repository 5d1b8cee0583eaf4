/*
 * Keeps process-wide session objects reachable from anywhere: static slots for the Android
 * context, the frame callback and functionality, plus one lazily created instance whose public
 * fields (streamActivity, sessionHost, inputController, messageSender, vmConfig) other classes
 * assign and read.
 */
package app.stream;

import android.content.Context;

import app.scene.ControlCallback;
import app.session.StreamEventListener;
import app.session.messaging.MessageSender;
import app.session.config.VmConfig;
import app.stream.ui.events.StreamViewHost;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.func.WyFunctionality;

public class AppContext {
    public static volatile AppContext instance;

    public static Context appContext;

    public StreamViewActivity streamActivity = null;

    public StreamViewHost sessionHost = null;
    public static StreamEventListener frameCallback;

    public ControlCallback inputController = null;

    public MessageSender messageSender = null;

    public VmConfig vmConfig = null;

    public static WyFunctionality functionality;

    /**
     * The volatile instance and the second check under the lock make concurrent first calls share
     * one object.
     */
    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }
}
