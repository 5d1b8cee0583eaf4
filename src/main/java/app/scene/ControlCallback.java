/*
 * Contract for receiving connection, disconnection, string data, pause, resume, close and
 * state-change notifications, and for answering active and busy queries.
 */
package app.scene;

/**
 * 控制回调接口。
 */
public interface ControlCallback {

    void onConnected();

    void onDisconnected();

    void onReceiveStringData(String data);

    void onPause();

    void onResume();

    void onClose();

    boolean isActive();

    boolean isBusy();

    void onStateChanged(boolean isConnect, String status);
}
