/*
 * Subclasses supply the handler factories plus initialize, release and enableStatistics, and
 * Helper caches the video and audio handlers so each factory's non-null result is reused for the
 * player's life. The cursor and adaptive-graphic factories are not cached by Helper and are called
 * directly. Video calls name a track by id, so one video handler serves several tracks, and
 * handler calls report an ErrorCode.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import android.view.Surface;

import java.util.HashMap;

/**
 * A player the engine hands decoded streams to. The engine talks to it through mHelper, which
 * creates each handler once, on first use.
 */
public abstract class MediaStreamPlayer {

    /**
     * Final and created with the player, so the native side always holds the same Helper for this
     * player.
     */
    public final Helper mHelper = new Helper();

    public interface ICursorBitmapHandler {
    }

    public interface IAdaptiveGraphicStreamHandler {
    }

    /**
     * Per-track calls take the trackId given to addVideoTrack with its VProfile; getVideoTracks
     * maps track ids to profiles.
     */
    public interface IVideoStreamHandler {
        ErrorCode addVideoTrack(int trackId, VProfile profile);

        ErrorCode removeVideoTrack(int trackId);

        ErrorCode setVideoSurface(int trackId, Surface surface);

        ErrorCode playVideo(int trackId);

        ErrorCode pauseVideoTrack(int trackId);

        ErrorCode resumeVideoTrack(int trackId);

        ErrorCode pushVideoFrame(int trackId, VFrame videoFrame);

        void setEventHandler(EventHandler eventHandler);

        ErrorCode release();

        HashMap<Integer, VProfile> getVideoTracks();
    }

    public interface IAudioPlaybackStreamHandler {
        ErrorCode initAudio();

        ErrorCode deInitAudio();

        ErrorCode updateAudioPlaybackVol(int volume);

        ErrorCode startAudioPlayback();

        ErrorCode stopAudioPlayback();

        ErrorCode updateAudioPlaybackMute(int muted);

        long getAudioPlaybackLatency();

        ErrorCode pushAudioPlaybackFrame(AFrame frame);

        ErrorCode release();
    }

    public abstract ICursorBitmapHandler onCreateCursorBitmapHandler();

    public abstract IAdaptiveGraphicStreamHandler onCreateAdaptiveGraphicStreamHandler();

    public abstract IVideoStreamHandler onCreateVideoStreamHandler();

    public abstract IAudioPlaybackStreamHandler onCreateAudioPlaybackStreamHandler();

    public abstract void enableStatistics(boolean enable);

    public abstract ErrorCode initialize();

    public abstract ErrorCode release();

    /**
     * The object the native side holds. A null handler means the engine renders that stream
     * itself.
     */
    public class Helper {
        private IVideoStreamHandler videoHandler;
        private IAudioPlaybackStreamHandler audioHandler;

        public MediaStreamPlayer getPlayer() {
            return MediaStreamPlayer.this;
        }

        /**
         * Synchronized on this Helper, so two threads asking first cannot both run the factory; a
         * null from the factory leaves the field null and the next call runs the factory again.
         */
        public synchronized IVideoStreamHandler getVideoStreamHandler() {
            if (videoHandler == null) {
                videoHandler = onCreateVideoStreamHandler();
            }
            return videoHandler;
        }

        /**
         * Same lazy pattern as the video getter under the same lock, so first video and audio
         * requests wait on each other.
         */
        public synchronized IAudioPlaybackStreamHandler getAudioPlaybackStreamHandler() {
            if (audioHandler == null) {
                audioHandler = onCreateAudioPlaybackStreamHandler();
            }
            return audioHandler;
        }
    }
}
