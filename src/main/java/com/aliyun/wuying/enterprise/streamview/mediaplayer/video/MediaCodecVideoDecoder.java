/*
 * Decodes H.264 video frames onto an Android Surface using MediaCodec, through a lifecycle kept in
 * the shared volatile surfaceState. setVideoProfile creates the codec (NONE to INITIALIZED),
 * setSurface configures it (to CONFIGURED), and start starts it (to STARTED) and then launches an
 * OutputDrainer thread under PROCESSING. While PROCESSING, callers feed input through
 * pushVideoFrame and the drainer thread releases decoded output to the surface. stop drops the
 * state so the drainer loop ends, joins that thread, stops and releases the codec, and resets to
 * NONE.
 */
package com.aliyun.wuying.enterprise.streamview.mediaplayer.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.aliyun.wuying.aspsdk.aspengine.VCodecType;
import com.aliyun.wuying.aspsdk.aspengine.VFrame;
import com.aliyun.wuying.aspsdk.aspengine.VProfile;

import shared.base.app.core.log.AppLogger;

import java.nio.ByteBuffer;

public class MediaCodecVideoDecoder {
    private static final String TAG = "Wuying";

    /**
     * Dequeue wait in microseconds (10 ms) for the drainer, which also bounds how long it takes
     * the drainer to notice a state change.
     */
    public final long timeoutUs = 10000L;
    public MediaCodec codec = null;
    public MediaFormat format = null;
    public Thread thread  = null;

    public enum SurfaceSt {
        NONE,
        INITIALIZED,
        CONFIGURED,
        STARTED,
        PROCESSING,
    }
    /**
     * Volatile because caller threads write it while the drainer thread reads it on every loop
     * pass.
     */
    public volatile SurfaceSt surfaceState = SurfaceSt.NONE;

    public class OutputDrainer implements Runnable {
        @Override
        public void run() {
            // Runs until stop() or a null surface in setSurface() moves the state away from
            // PROCESSING.
            while ( getSurfaceState() == MediaCodecVideoDecoder.SurfaceSt.PROCESSING) {
                if (getCodec() == null) { AppLogger.error(TAG, "preventing the buffer operation as invalid context!"); break; }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {
                    // Negative results, such as no output within the timeout or a format change,
                    // fall through and the loop simply polls again.
                    int outindex = getCodec().dequeueOutputBuffer(info, timeoutUs);
                    if (outindex >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            AppLogger.info(TAG, "output EOS");
                        }
                        // Buffers with data are rendered to the configured surface; empty ones,
                        // such as a bare end-of-stream marker, are released without rendering.
                        getCodec().releaseOutputBuffer(outindex, info.size != 0);
                    }
                } catch (Exception ex) {
                    AppLogger.error(TAG, "decoder handler run exception : " + ex);
                }
            }
            AppLogger.warn(TAG, "break from pull thread...");
        }
    }

    public boolean pushVideoFrame(VFrame frame) {
        // Logs only every 50th frame id (0, 50, 100, ...).
        if( frame.frameId % 50 == 0 ){
            AppLogger.debug(TAG, "pushVideoFrame track " + frame);
        }

        if (codec != null && surfaceState == SurfaceSt.PROCESSING) {
            // one attempt plus five retries
            for (int i = 0; i <= 5; i++) {
                try {
                    // Waits up to 10 ms for a free input buffer.
                    int inputBufferId = codec.dequeueInputBuffer(10000);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                        // A frame that does not fit in the remaining buffer space is not partially
                        // copied.
                        if (inputBuffer != null && frame.frame.length > inputBuffer.remaining()) {
                            // A frame larger than the buffer is dropped and the buffer handed back empty.
                            codec.queueInputBuffer(inputBufferId, 0, 0, 0, 0);
                            break;
                        } else if (inputBuffer != null) {
                            inputBuffer.put(frame.frame);
                            // The frame's mmTime is passed as the presentation timestamp, and
                            // frame.size sets how many bytes the codec reads.
                            codec.queueInputBuffer(inputBufferId, 0, frame.size, frame.mmTime, 0);
                            return true;
                        } else {
                            AppLogger.error(TAG, "handleInputFrame No available codec buffer, index " + inputBufferId);
                            break;
                        }
                    } else {
                        // When no buffer frees up in time, the loop waits 100 ms and tries again;
                        // after six failures it falls through to the discard log.
                        AppLogger.warn(TAG, "dequeueInputBuffer err: " + inputBufferId + ", try again later...");
                        Thread.sleep(100);
                    }
                } catch (Exception ex) {
                    // An exception uses up one of the six attempts rather than ending the loop.
                    AppLogger.error(TAG, "handleInputFrame exception " + ex);
                }
            }
        }
        // Reached when there is no codec, the state is not PROCESSING, a frame is too large or has
        // no buffer, or every attempt has failed.
        AppLogger.error(TAG, "mSurfaceState: " + surfaceState + ", discarding frame: " + frame);
        return false;
    }

    /**
     * Returns true in every case; failures show up only in the log.
     */
    public boolean setSurface(Surface surface) {
        AppLogger.info(TAG, "setSurface " + ", surface: " + ((surface == null) ? "null" : surface.toString())
                + ", mSurfaceState: " + surfaceState);
        try {
            if (surface != null && surface.isValid()) {
                if (surfaceState == SurfaceSt.INITIALIZED) {
                    // Needs the format built by setVideoProfile, so that method must run before
                    // the first valid surface arrives.
                    codec.configure(format, surface, null, 0);
                    surfaceState = SurfaceSt.CONFIGURED;
                } else {
                    // Pre Android 23 devices can't replace the surface on a running decoder,
                    // so for those versions this call can simply be skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Used when the codec is already configured, to redirect output to a new
                        // surface without reconfiguring it.
                        if (getCodec() != null ) {
                            getCodec().setOutputSurface(surface);
                        } else {
                            AppLogger.error(TAG, "mDecoder is null");
                        }
                    } else {
                        AppLogger.error(TAG, "changing surface is unsupported!");
                    }
                }
            } else {
                // A null or invalid surface while PROCESSING demotes the state to STARTED, which
                // ends the drainer loop; a later start() then spawns a new drainer.
                if (surfaceState == SurfaceSt.PROCESSING) {
                    surfaceState = SurfaceSt.STARTED;
                }
            }
        } catch (Exception ex) {
            AppLogger.error(TAG, "setSurface exception " + ex);
        }
        return true;
    }

    public boolean setVideoProfile(VProfile videoTrack) {
        // For any codec type other than H264 no codec is created and the method still returns
        // true.
        AppLogger.info(TAG, "To make a new decoder, type: " + videoTrack.codecType + " pixels: " + videoTrack.width + "x" + videoTrack.height);

        if (videoTrack.codecType == VCodecType.H264) {
            format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "video/avc");
            format.setInteger(MediaFormat.KEY_WIDTH, videoTrack.width);
            format.setInteger(MediaFormat.KEY_HEIGHT, videoTrack.height);
            // Vendor-specific key passed through to the codec to request low-latency decoding.
            format.setInteger("vendor.low-latency.enable" , 1);
            try {
                codec = MediaCodec.createDecoderByType("video/avc");
                // Only the first creation advances NONE to INITIALIZED; in any other state the new
                // codec is still stored but the state is left as it was.
                if (surfaceState == SurfaceSt.NONE) surfaceState = SurfaceSt.INITIALIZED;
                else AppLogger.error(TAG, "mSurfaceState err: " + surfaceState );
            } catch (Exception ex) {
                AppLogger.error(TAG, "setVideoProfile exception " + ex);
                return false;
            }
        }

        return true;
    }

   public boolean start() {
        AppLogger.info(TAG, "start mSurfaceState:" + surfaceState);
        // If codec.start() throws, the state stays CONFIGURED and the drainer is not launched.
        if (surfaceState == SurfaceSt.CONFIGURED) {
            try {
                codec.start();
                // The state advances only if codec.start() succeeded.
                surfaceState = SurfaceSt.STARTED;
            } catch (Exception ex) {
                AppLogger.error(TAG, "decoder start exception " + ex);
            }
        }
        // Also reached when setSurface(null) has demoted PROCESSING to STARTED, so start()
        // restarts the drainer.
        if (surfaceState == SurfaceSt.STARTED) {
            if (thread != null) {
                try {
                    // Waits for any earlier drainer, which exits once it sees a state other than
                    // PROCESSING.
                    thread.join();
                } catch (Exception ex) {
                    AppLogger.error(TAG, "decoder handler join exception " + ex);
                }
            }
            // Must be set before the thread starts, or the drainer's loop condition would fail at
            // once and it would exit.
            surfaceState = SurfaceSt.PROCESSING;
            thread = new Thread(new MediaCodecVideoDecoder.OutputDrainer());
            try {
                thread.start();
            } catch (Exception ex) {
                AppLogger.error(TAG, "decoder handler start exception " + ex);
            }
        }
        return true;
    }

    public boolean stop() {
        AppLogger.info(TAG, "stop mSurfaceState:" + surfaceState);

        if (codec != null) {
            // Leaving PROCESSING makes the drainer exit within about one dequeue timeout, so the
            // join below returns before the codec is stopped.
            surfaceState = SurfaceSt.STARTED;
            if (thread != null) {
                try {
                    thread.join();
                } catch (Exception ex) {
                    AppLogger.error(TAG, "decoder handler join exception " + ex);
                }
            }
            try {
                codec.stop();
            } catch (Exception ex) {
                AppLogger.error(TAG, "decoder stop exception : " + ex);
            }
            try {
                codec.release();
            } catch (Exception ex) {
                AppLogger.error(TAG, "decoder stop or release exception : " + ex);
            } finally {
                // Resets to NONE even when release throws, so setVideoProfile can start the
                // lifecycle again.
                surfaceState = SurfaceSt.NONE;
            }
            // Clearing the codec sends a repeated stop to the else branch and makes pushVideoFrame
            // reject frames.
            codec = null;
        } else {
            AppLogger.warn(TAG, "skip the duplicated stop...");
        }

        return true;
    }


    private SurfaceSt getSurfaceState(){
        return surfaceState;
    }
    private MediaCodec getCodec(){
        return codec;
    }
}
