/*
 * Holds a MediaCodec with a shared state flag and a thread that drains output buffers while the
 * state is PROCESSING. stop() drops the state to STARTED so that loop exits, joins the thread,
 * then stops and releases the codec. Each step logs its own failure, and it finishes with the
 * state at NONE and the codec null.
 */
package media.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.aliyun.wuying.sdlog.Log;

public class MediaCodecVideoDecoder {
    public enum State {
        NONE, INITIALIZED, CONFIGURED, STARTED, PROCESSING;
    }

    public MediaCodec codec = null;
    public MediaFormat format = null;

    public Thread thread = null;
    /**
     * Volatile so the pull thread sees the change made by stop() on another thread.
     */
    public volatile State state = State.NONE;

    public boolean stop() {
        Log.i("MediaCodecVideoDecoder", "stop mSurfaceState:" + state);
        // A second call finds the codec null and only logs; either way it returns true.
        if (codec != null) {
            // Leaving PROCESSING ends the pull loop before the thread is joined
            state = State.STARTED;

            if (thread != null) {
                try {
                    thread.join();
                } catch (Exception e) {
                    Log.e("MediaCodecVideoDecoder", "decoder handler join exception " + e);
                }
            }

            try {
                codec.stop();
            } catch (Exception e) {
                Log.e("MediaCodecVideoDecoder", "decoder stop exception : " + e);
            }
            try {
                codec.release();
            } catch (Exception e) {
                Log.e("MediaCodecVideoDecoder", "decoder stop or release exception : " + e);
            } finally {
                // Set in finally so the state reaches NONE even when release throws.
                state = State.NONE;
            }
            codec = null;
        } else {
            Log.w("MediaCodecVideoDecoder", "skip the duplicated stop...");
        }

        return true;
    }

    public class PullRunnable implements Runnable {
        @Override
        public void run() {
            while (state == State.PROCESSING) {
                if (codec == null) {
                    Log.e("MediaCodecVideoDecoder", "preventing the buffer operation as invalid context!");
                    break;
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {
                    // The timeout is 10000 microseconds, so when no output arrives the loop
                    // rechecks the state about every 10 ms. Negative results, such as a timeout,
                    // are ignored.
                    int index = codec.dequeueOutputBuffer(info, 10000);
                    if (index >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i("MediaCodecVideoDecoder", "output EOS");
                        }
                        // Only buffers with data are rendered; empty ones, such as an
                        // end-of-stream marker, are released without rendering.
                        codec.releaseOutputBuffer(index, info.size != 0);
                    }
                } catch (Exception e) {
                    // A failure is logged and the loop keeps going while the state is still
                    // PROCESSING.
                    Log.e("MediaCodecVideoDecoder", "decoder handler run exception : " + e);
                }
            }
            Log.w("MediaCodecVideoDecoder", "break from pull thread...");
        }
    }
}
