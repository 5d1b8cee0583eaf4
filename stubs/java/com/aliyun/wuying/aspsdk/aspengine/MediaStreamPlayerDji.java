package com.aliyun.wuying.aspsdk.aspengine;

/**
 * Stand-in for the engine's JNI helper that hands decoded streams to a Java player. The stand-in
 * renders nothing itself, so it only keeps the player's helper.
 */
public class MediaStreamPlayerDji {
    private long ptr;
    MediaStreamPlayer.Helper helper;

    public static MediaStreamPlayerDji createMediaStreamPlayerDji() {
        return new MediaStreamPlayerDji();
    }

    public void setEnginePointer(long ptr) {
        this.ptr = ptr;
    }

    /** false before the engine exists. */
    public boolean setMediaStreamPlayer(MediaStreamPlayer.Helper helper) {
        if (NativeEngine.of(ptr) == null) {
            return false;
        }
        this.helper = helper;
        return helper != null;
    }
}
