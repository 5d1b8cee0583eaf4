package com.aliyun.wuying.aspsdk.aspengine;

import java.util.ArrayList;

/**
 * Stand-in for the engine's JNI helper of the same name: it keeps the listeners of one engine.
 */
public class GestureDji {
    private long ptr;
    final ArrayList<IGestureListener> listeners = new ArrayList<>();

    public static GestureDji createGestureDji() {
        return new GestureDji();
    }

    public void setEnginePointer(long ptr) {
        this.ptr = ptr;
        NativeEngine e = NativeEngine.of(ptr);
        if (e != null) {
            e.gestures = listeners;
        }
    }

    public void addListener(IGestureListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IGestureListener listener) {
        listeners.remove(listener);
    }

    public void dispose() {
        listeners.clear();
        ptr = 0;
    }
}
