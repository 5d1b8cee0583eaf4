/*
 * The normal or minimized state of a shell surface, valued 0 and 1, passed to
 * changeShellSurfaceState.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum AspShellSurfaceState {
    ASP_SHELL_SURFACE_STATE_NORMAL(0), ASP_SHELL_SURFACE_STATE_MINIMIZED(1);

    private final int value;

    AspShellSurfaceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
