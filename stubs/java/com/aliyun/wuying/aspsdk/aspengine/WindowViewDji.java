package com.aliyun.wuying.aspsdk.aspengine;

import java.util.ArrayList;

/**
 * Stand-in for the engine's JNI helper of the same name: it keeps the listeners of one engine.
 */
public class WindowViewDji {
    private long ptr;
    final ArrayList<IWindowViewListener> listeners = new ArrayList<>();

    public static WindowViewDji createWindowViewDji() {
        return new WindowViewDji();
    }

    public void setEnginePointer(long ptr) {
        this.ptr = ptr;
        NativeEngine e = NativeEngine.of(ptr);
        if (e != null) {
            e.windows = listeners;
        }
    }

    public void addListener(IWindowViewListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IWindowViewListener listener) {
        listeners.remove(listener);
    }

    public void changeShellSurfaceState(int id, AspShellSurfaceState state) {
        NativeEngine e = NativeEngine.of(ptr);
        if (e != null) {
            e.record("window " + id + " " + state);
        }
    }

    public void dispose() {
        listeners.clear();
        ptr = 0;
    }
}
