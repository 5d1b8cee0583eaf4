package com.aliyun.wuying.aspsdk.aspengine;

import java.util.ArrayList;

/**
 * Stand-in for the engine's JNI helper of the same name: it keeps the listeners of one engine.
 */
public class NetworkDetectionDji {
    private long ptr;
    final ArrayList<INetworkDetectionListener> listeners = new ArrayList<>();

    public static NetworkDetectionDji createNetworkDetectionDji() {
        return new NetworkDetectionDji();
    }

    public void setEnginePointer(long ptr) {
        this.ptr = ptr;
    }

    public void addListener(INetworkDetectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(INetworkDetectionListener listener) {
        listeners.remove(listener);
    }

    public void dispose() {
        listeners.clear();
        ptr = 0;
    }
}
