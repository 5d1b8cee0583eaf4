/*
 * Four callbacks; start() stores the listener as AppContext.frameCallback, which releaseStream
 * uses.
 */
package app.session;

/**
 * 云电脑会话事件监听接口
 */
public interface StreamEventListener {
    void openFeedback();
    void onDisconnected();
    void onReconnecting();
    void onMessage(String message);
}
