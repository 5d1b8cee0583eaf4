/*
 * Plugs local decoding into MediaStreamPlayer: video frames go to a MediaCodecVideoHandler and
 * audio to an AudioPlaybackHandler, while no cursor bitmap or adaptive graphic handler is
 * supplied. Statistics are switched through the shared VideoFrameQueue flag, which the video
 * handler checks before sending render performance events. initialize and release do no work
 * beyond logging and report OK.
 */
package app.player;

import app.player.audio.AudioPlaybackHandler;
import app.player.video.MediaCodecVideoHandler;
import app.player.video.VideoFrameQueue;

import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.sdlog.Log;

public class LocalMediaPlayer extends MediaStreamPlayer {
    @Override
    public MediaStreamPlayer.ICursorBitmapHandler onCreateCursorBitmapHandler() {
        return null;
    }

    @Override
    public MediaStreamPlayer.IAdaptiveGraphicStreamHandler onCreateAdaptiveGraphicStreamHandler() {
        return null;
    }

    @Override
    public MediaStreamPlayer.IVideoStreamHandler onCreateVideoStreamHandler() {
        return new MediaCodecVideoHandler();
    }

    @Override
    public MediaStreamPlayer.IAudioPlaybackStreamHandler onCreateAudioPlaybackStreamHandler() {
        return new AudioPlaybackHandler();
    }

    @Override
    public void enableStatistics(boolean enable) {
        Log.i("LocalMediaPlayer", "enableStatistics " + enable);
        VideoFrameQueue.instance.perfEnabled = enable;
    }

    @Override
    public ErrorCode initialize() {
        Log.i("LocalMediaPlayer", "initialize");
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode release() {
        Log.i("LocalMediaPlayer", "release");
        return ErrorCode.OK;
    }
}
