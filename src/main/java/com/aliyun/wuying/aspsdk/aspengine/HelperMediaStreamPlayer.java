package com.aliyun.wuying.aspsdk.aspengine;

/**
 * The engine's own player: it creates no handlers, so the engine renders video and plays audio
 * itself.
 */
public class HelperMediaStreamPlayer extends MediaStreamPlayer {
    @Override
    public ICursorBitmapHandler onCreateCursorBitmapHandler() {
        return null;
    }

    @Override
    public IAdaptiveGraphicStreamHandler onCreateAdaptiveGraphicStreamHandler() {
        return null;
    }

    @Override
    public IVideoStreamHandler onCreateVideoStreamHandler() {
        return null;
    }

    @Override
    public IAudioPlaybackStreamHandler onCreateAudioPlaybackStreamHandler() {
        return null;
    }

    @Override
    public void enableStatistics(boolean enable) {
    }

    @Override
    public ErrorCode initialize() {
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode release() {
        return ErrorCode.OK;
    }
}
