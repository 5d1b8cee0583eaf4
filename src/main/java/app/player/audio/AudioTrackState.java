/*
 * Holds the lazily built AudioTrack and its volume, full scale by default.
 */
package app.player.audio;

import android.media.AudioTrack;

public class AudioTrackState {
    public AudioTrack audioTrack;
    public float volume = 1.0f;
}
