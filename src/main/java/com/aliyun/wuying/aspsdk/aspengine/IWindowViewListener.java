/*
 * Callbacks for a window, keyed by id, being activated or changing state.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IWindowViewListener {
    void onShellSurfaceActivate(int windowId);

    void onShellSurfaceStateChange(int windowId, AspShellSurfaceState state);
}
