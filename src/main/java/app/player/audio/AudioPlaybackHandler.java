/*
 * Plays decoded PCM audio through an AudioTrack that is created lazily from the first non-OPUS
 * frame, at that frame's sample rate, stereo 16-bit, in streaming mode. initAudio must run first:
 * while trackState is null, every other method only returns OK. Volume and mute both end in
 * setVolume, giving 0 when muted and the stored volume otherwise, so either can change without
 * losing the other. deInitAudio and release both release the track and clear it, leaving
 * trackState in place so that a later frame builds a fresh track.
 */
package app.player.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.aliyun.wuying.aspsdk.aspengine.AFrame;
import com.aliyun.wuying.aspsdk.aspengine.AudioMode;
import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.sdlog.Log;

public class AudioPlaybackHandler implements MediaStreamPlayer.IAudioPlaybackStreamHandler {
    public AudioTrackState trackState;
    /**
     * Kept on the handler, not in trackState, so a mute survives initAudio replacing the state and
     * carries over to any new track.
     */
    private boolean audioMuted;

    @Override
    public ErrorCode initAudio() {
        Log.i("AudioPlaybackStreamHandler", "initAudio");

        // the AudioTrack itself is created when the first PCM frame arrives
        trackState = new AudioTrackState();
        Log.i("AudioTrackPlayer", "init");
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode deInitAudio() {
        Log.i("AudioPlaybackStreamHandler", "deInitAudio");
        if(null != trackState) {
            Log.i("AudioTrackPlayer", "deinit");
            if (trackState.audioTrack != null) {
                trackState.audioTrack.release();
                trackState.audioTrack = null;
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode updateAudioPlaybackVol(int i) {
        Log.i("AudioPlaybackStreamHandler", "updateAudioPlaybackVol " + i);
        if(null != trackState) {
            Log.i("AudioTrackPlayer", "updateAudioPlaybackVol " + i);
            // Maps 0..65535 onto 0.0..1.0, so 32768 gives about 0.5. The value is stored even
            // without a track and is applied when the track is created, unless muted.
            trackState.volume = i / (float) 65535;
            if (trackState.audioTrack != null) {
                int ret = trackState.audioTrack.setVolume(audioMuted ? 0 : trackState.volume);
                if (ret < 0) {
                    Log.e("AudioTrackPlayer", "Failed to set audio volume due to " + ret);
                }
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode startAudioPlayback() {
        Log.i("AudioPlaybackStreamHandler", "startAudioPlayback");
        if(null != trackState) {
            Log.i("AudioTrackPlayer", "startAudioPlayback");
            if (trackState.audioTrack != null) {
                // Before the first frame there is no track and this does nothing; the track
                // created later starts playing on its own.
                trackState.audioTrack.play();
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode stopAudioPlayback() {
        Log.i("AudioPlaybackStreamHandler", "stopAudioPlayback");
        if(null != trackState){
            Log.i("AudioTrackPlayer", "stopAudioPlayback");
            if (trackState.audioTrack != null) {
                // pause keeps buffered data, so a later startAudioPlayback resumes where playback
                // stopped.
                trackState.audioTrack.pause();
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode updateAudioPlaybackMute(int muted) {
        Log.i("AudioPlaybackStreamHandler", "updateAudioPlaybackMute " + muted);
        if(null != trackState) {
            Log.i("AudioTrackPlayer", "updateAudioPlaybackMute " + muted);
            // Any nonzero value counts as muted.
            audioMuted = muted != 0;
            if (trackState.audioTrack != null) {
                int ret = trackState.audioTrack.setVolume(audioMuted ? 0 : trackState.volume);
                if (ret < 0) {
                    Log.e("AudioTrackPlayer", "Failed to set audio mute due to " + ret);
                }
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public long getAudioPlaybackLatency() {
        // No latency is reported; callers always get 0.
        return 0;
    }

    @Override
    public ErrorCode pushAudioPlaybackFrame(AFrame frame) {
        if(null != trackState) {
            Log.d("AudioTrackPlayer", "pushAudioPlaybackFrame " + frame.toString());

            // OPUS frames are not played here
            if (frame.mode != AudioMode.OPUS) {
                if (trackState.audioTrack == null) {
                    int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    // The sample rate is fixed when the track is built, so later frames with
                    // another frequency are still played at the first one.
                    int bufSize = AudioTrack.getMinBufferSize(frame.frequency, channelConfig, audioFormat);
                    trackState.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frame.frequency, channelConfig,
                            audioFormat, bufSize, AudioTrack.MODE_STREAM);
                    // Played at once, so frames are heard even if startAudioPlayback ran before
                    // the track existed.
                    trackState.audioTrack.play();
                    trackState.audioTrack.setVolume(audioMuted ? 0 : trackState.volume);
                }

                if (trackState.audioTrack != null) {
                    // Writes frame.size bytes from the start of frame.frame; a negative result is
                    // an AudioTrack error code and that frame is lost.
                    int written = trackState.audioTrack.write(frame.frame, 0, frame.size);
                    if (written < 0) {
                        Log.e("AudioTrackPlayer", "Failed to write audio data due to " + written);
                    }
                }
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode release() {
        // Same teardown as deInitAudio.
        if(null != trackState) {
            Log.i("AudioTrackPlayer", "deinit");
            if (trackState.audioTrack != null) {
                trackState.audioTrack.release();
                trackState.audioTrack = null;
            }
        }
        return ErrorCode.OK;
    }
}
