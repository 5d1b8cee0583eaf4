/*
 * Adapts session control callbacks to the shared FileTransferManager. Most callbacks fetch the
 * manager lazily on first use, configure it through initSession, then forward a single call, such
 * as registering the file picker, opening the selector, updating share settings or passing
 * received string data. setConnectionParams and setSession must run before that lazy setup,
 * because initSession copies their values into the manager and needs the session's activity.
 * Status and tracking events from the manager go to Flutter on the UI thread, and dispose clears
 * tasks and state and drops the manager so the next use sets it up again.
 */
package app.filetransfer;

import android.view.MotionEvent;

import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.FlutterBoost;

import app.filetransfer2.FileTransferManager;
import app.filetransfer2.GestureListener;
import app.session.StreamViewLauncher;
import app.scene.ControlCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferHelper implements ControlCallback {
    public FileTransferManager client = null;
    public StreamViewLauncher session = null;
    /**
     * Written only by the listener's setEnabled. isActive returns it.
     */
    public boolean connected = false;
    public String desktopId;
    public String username;
    public String regionId;
    public String desktopName;
    public boolean vpcEnabled;

    @Override
    public void onConnected() {
        // Only the first call after construction or dispose runs initSession. Later calls reuse
        // the configured manager.
        if (client == null) {
            client = FileTransferManager.getInstance();
            initSession();
        }
        // getFragmentManager is cast to AppCompatActivity, so the session must return an activity
        // of that type.
        client.registerFilePicker((AppCompatActivity) session.getFragmentManager());
    }

    @Override
    public void onDisconnected() {
        if (client == null) {
            client = FileTransferManager.getInstance();
            initSession();
        }
        client.openFileSelector();
    }

    @Override
    public boolean isActive() {
        if (client == null) {
            client = FileTransferManager.getInstance();
            initSession();
        }
        // Proxy settings are re-read and pushed to the manager on every call, before the
        // connection flag is returned. A null or empty apsarastack URL makes inner false, and any
        // other value makes it true.
        String apsarastack_url = readConfig("wuying.apsarastack.url");
        boolean inner = apsarastack_url != null && !apsarastack_url.isEmpty();
        client.setProxyInfo(readConfig("wuying.proxy.enable"),
                            readConfig("wuying.proxy.http.host"),
                            readConfig("wuying.proxy.http.port"), inner);

        return connected;
    }

    @Override
    public boolean isBusy() {
        // Without a manager there are no pending tasks to report, so false is returned without
        // creating one.
        if (client != null) {
            return client.hasPendingTasks();
        }

        return false;
    }

    @Override
    public void onStateChanged(boolean enabled, String lanAddress) {
        if (client == null) {
            client = FileTransferManager.getInstance();
            initSession();
        }
        client.updateShareConfig(enabled, lanAddress);
    }

    @Override
    public void onPause() {
        if (client == null) {
            client = FileTransferManager.getInstance();
            initSession();
        }
        client.sendDownloadRequest();
    }

    @Override
    public void onResume() {
        // Acts only on an existing manager and never creates one, which is also true of onClose.
        if (client != null) {
            client.stopAllTasks();
        }
    }

    @Override
    public void onClose() {
        if (client != null) {
            client.restartTransfer();
        }
    }

    public final void initSession() {
        // Connection fields go in first, then the manager is initialised with the session's
        // activity, that activity's support fragment manager and a listener. The listener routes
        // manager output back to the session or to Flutter.
        client.setUserInfo(desktopId, username, regionId, desktopName, vpcEnabled);
        client.init((AppCompatActivity) session.getFragmentManager(), true, true, 1, session.getFragmentManager().getSupportFragmentManager(), new GestureListener() {
            @Override
            public boolean isVisible() {
                // Reads the session field on each call, and a null session counts as not visible.
                return session != null ? session.isConnected() : false;
            }

            @Override
            public void dismiss() {
                if (session != null) {
                    session.translateTransferStatus();
                }
            }

            @Override
            public void showMessage(String message) {
                Log.i("FileTransferHelper", "onStatusChanged: " + message);
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    Map<String, Object> params = new HashMap<>();
                    params.put("event", "OnStatusChanged");
                    params.put("taskId", jsonObject.optString("taskId"));
                    // Only taskId and status are forwarded, and status defaults to 0 when absent.
                    // A malformed message is logged and dropped.
                    params.put("status", jsonObject.optInt("status"));
                    FlutterBoost.instance().currentActivity().runOnUiThread(() -> {
                        FlutterBoost.instance().sendEventToFlutter("FileShareEvent", params);
                    });
                } catch (JSONException e) {
                    Log.e("FileTransferHelper", "onStatusChanged: " + e.getMessage());
                }
            }

            @Override
            public void onError(String eventData) {
                Log.i("FileTransferHelper", "onSendImageMassage: " + eventData);
                session.sendMessageToImage(eventData);
            }

            @Override
            public void setEnabled(boolean enable) {
                // The only writer of connected, whose value isActive returns.
                connected = enable;
            }

            @Override
            public void onTouchDown(MotionEvent event) {
                session.dispatchGenericMotion(event);
            }

            @Override
            public void onTouchUp(MotionEvent event) {
                session.dispatchTouch(event);
            }

            @Override
            public void trackEvent(String eventName, Map<String, Object>params) {
                // The manager's event name and params are passed to Flutter unchanged, posted on
                // the current activity's UI thread.
                Log.i("FileTransferHelper", "onSendPreLaunchMassage: " + params);
                FlutterBoost.instance().currentActivity().runOnUiThread(() -> {
                    FlutterBoost.instance().sendEventToFlutter(eventName, params);
                });
            }
        });
    }

    public void sendMessage(String jsonStr) {
        if (client == null) {
            client = FileTransferManager.getInstance();
            initSession();
        }

        client.handleTransferEvent(jsonStr);
    }

    public final String readConfig(String key) {
        String value = "";
        try {
            // The config class is looked up by reflection at run time. If the class or method is
            // missing or the call throws, the trace is printed and the initial empty string is
            // returned.
            Class<?> configClz = Class.forName("com.aliyun.wuying.prime.PrimeSecureConfigMgr");
            Method readMethod = configClz.getMethod("readSecureConfig", String.class);
            value = (String) readMethod.invoke(configClz.newInstance(), key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public void setConnectionParams(
            String desktopId, String username, String regionId, String desktopName, boolean vpc) {
        this.desktopId = desktopId;
        this.username = username;
        this.regionId = regionId;
        this.desktopName = desktopName;
        this.vpcEnabled = vpc;
    }

    public void setSession(StreamViewLauncher session) {
        this.session = session;
    }

    @Override
    public void onReceiveStringData(String data) {
        if (client == null) {
            client = FileTransferManager.getInstance();
            initSession();
        }
        Log.i("FileTransferHelper", "onReceiveStringData: " + data);
        client.onReceiveStringData(data);
    }

    public void dispose() {
        // Deletes all tasks and resets the shared manager before dropping the reference. A later
        // callback fetches it again and re-runs initSession with the fields current at that point.
        if (client != null) {
            client.deleteAllTasks();
            client.resetState();
            client = null;
        }
    }
}
