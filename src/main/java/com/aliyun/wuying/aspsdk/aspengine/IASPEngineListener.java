/*
 * Connection lifecycle callbacks. Failure and engine error carry a code and a message; success,
 * disconnect and reconnect carry only a code.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IASPEngineListener {
    void onConnectionFailure(int code, String errorMessage);

    void onConnectionSuccess(int code);

    void onDisconnected(int code);

    void onDisposed();

    void onEngineError(int code, String errorMessage);

    void onFirstFrameRendered(long timeMS);

    void onPolicyUpdate(String policy);

    void onReconnect(int code);

    void onSessionSuccess();
}
