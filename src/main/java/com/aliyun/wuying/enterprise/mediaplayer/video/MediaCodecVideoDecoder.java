/*
 * Wraps an H.264 MediaCodec decoder that renders to a Surface, driven by the state in
 * mSurfaceState. createDecoder moves it from NONE to INITIALIZED, setSurface configures the codec
 * into CONFIGURED, and start2 starts the codec and launches OutputPullTask, entering PROCESSING.
 * pushVideoFrame accepts compressed frames only in PROCESSING, while the pull thread drains and
 * renders output buffers until the state leaves PROCESSING. stop drops the state to STARTED so the
 * pull thread exits, joins it, stops and releases the codec, and resets the state to NONE.
 */
package com.aliyun.wuying.enterprise.mediaplayer.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.aliyun.wuying.aspsdk.aspengine.VCodecType;
import com.aliyun.wuying.aspsdk.aspengine.VFrame;
import com.aliyun.wuying.aspsdk.aspengine.VProfile;

import java.nio.ByteBuffer;

public class MediaCodecVideoDecoder {
    static final private String TAG = "MediaCodecVideoDecoder";

    public MediaCodec mDecoder = null;
    public MediaFormat mFormat = null;
    public Thread processThread = null;
    public volatile SurfaceSt mSurfaceState = SurfaceSt.NONE;

    public MediaCodecVideoDecoder() { }

    public boolean createDecoder(VProfile vProfile) {
        Log.i(TAG, "To make a new decoder, type: " + vProfile.codecType + " pixels: " + vProfile.width + "x" + vProfile.height);
        // Other codec types skip all setup; the method returns true and the state is left
        // unchanged.
        if (vProfile.codecType == VCodecType.H264) {
            mFormat = new MediaFormat();
            mFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            mFormat.setInteger(MediaFormat.KEY_WIDTH, vProfile.width);
            mFormat.setInteger(MediaFormat.KEY_HEIGHT, vProfile.height);
            // vendor-specific switch for low-latency decoding
            mFormat.setInteger("vendor.low-latency.enable", 1);

            try {
                mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // Only a decoder in NONE becomes INITIALIZED; otherwise the codec is still created
                // but the state stays as it was, so setSurface takes its setOutputSurface path
                // instead of configuring.
                if (mSurfaceState == SurfaceSt.NONE) {
                    mSurfaceState = SurfaceSt.INITIALIZED;
                } else {
                    Log.e(TAG, "mSurfaceState err: " + mSurfaceState);
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to create video decoder");
                return false;
            }
        }
        return true;
    }

    public boolean pushVideoFrame(VFrame frame) {
        // Logs one frame in 50, for example frame ids 0, 50 and 100.
        if (frame.frameId % 50 == 0) {
            Log.i(TAG, "pushVideoFrame track " + frame.toString());
        }

        // Frames are refused until start2 reaches PROCESSING, and again after stop or a null
        // surface moves the state out of it.
        if (mDecoder == null || mSurfaceState != SurfaceSt.PROCESSING) {
            Log.e(TAG, "mSurfaceState: " + mSurfaceState + ", discarding frame: " + frame.toString());
            return false;
        }

        int i = 0;
        while (true) {
            // You can pass this timeoutus argument as -1 to block indefinitely,
            // pass 0 to return immediately, or >0 to wait up to that many microseconds.
            int index = mDecoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer inputBuffer = mDecoder.getInputBuffer(index);
                if (inputBuffer == null) {
                    Log.e(TAG, "handleInputFrame No available codec buffer, index " + index);
                    break;
                } else if (frame.frame.length > inputBuffer.remaining()) {
                    // A frame larger than the buffer is dropped and the buffer handed back empty.
                    mDecoder.queueInputBuffer(index, 0, 0, 0, 0);
                    return false;
                } else {
                    inputBuffer.put(frame.frame);
                    // The length comes from frame.size rather than the array length, and mmTime is
                    // passed as the presentation time.
                    mDecoder.queueInputBuffer(index, 0, frame.size, frame.mmTime, 0);
                }
                return  true;
            } else {
                Log.w(TAG, "dequeueInputBuffer err: " + index + ", try again later...");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "handleInputFrame sleep err: " + e.toString());
                }
            }
            // Checked after each failed attempt as i goes from 0 to 5, giving six dequeue attempts
            // of up to 10 ms each plus a 100 ms sleep, about 660 ms before the frame is dropped.
            if (i++ >= 5) {
                break;
            }
        }
        Log.e(TAG, "mSurfaceState: " + mSurfaceState + ", discarding frame: " + frame.toString());
        return false;
    }

    /**
     * A valid surface either configures the codec the first time, from INITIALIZED, or swaps the
     * output surface, which needs API 23 (M) or later. A null or invalid surface only drops
     * PROCESSING to STARTED, which ends the pull thread; start2 can then resume.
     */
    public boolean setSurface(Surface surface) {
        Log.i(TAG,"setSurface , surface: " + (surface == null ? "null" : surface.toString()) + ", mSurfaceState: " + mSurfaceState);
        if (surface != null && surface.isValid()) {
            if (mSurfaceState == SurfaceSt.INITIALIZED) {
                // configure must come before start2 can start the codec.
                mDecoder.configure(mFormat, surface, null, 0);
                mSurfaceState = SurfaceSt.CONFIGURED;
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    try {
                        if (mDecoder != null) {
                            mDecoder.setOutputSurface(surface);
                        } else {
                            Log.e(TAG, "mDecoder is null");
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "handle exception " + e);
                    }
                } else {
                    Log.e(TAG, "changing surface is unsupported!");
                }
            }
            return true;
        } else {
            if (mSurfaceState == SurfaceSt.PROCESSING) {
                mSurfaceState = SurfaceSt.STARTED;
            }
        }
        return true;
    }

    /**
     * Can be called more than once. From CONFIGURED it starts the codec, and from STARTED,
     * including after a null surface paused output, it spawns a new pull thread; in any other
     * state it does nothing but still returns true.
     */
    public boolean start2() {
        Log.i(TAG,"start mSurfaceState:" + mSurfaceState);
        if (mSurfaceState == SurfaceSt.CONFIGURED) {
            mDecoder.start();
            mSurfaceState = SurfaceSt.STARTED;
        }

        // This is not an else, so a single call can go from CONFIGURED to STARTED to PROCESSING.
        if (mSurfaceState == SurfaceSt.STARTED) {
            mSurfaceState = SurfaceSt.PROCESSING;
            processThread = new Thread(new OutputPullTask());
            processThread.start();
        }
        return true;
    }

    public boolean stop() {
        Log.i(TAG,"stop mSurfaceState:" + mSurfaceState);
        if (mDecoder != null) {
            // Dropping to STARTED ends the pull loop, so join returns once the current output
            // dequeue times out, within about 10 ms.
            mSurfaceState = SurfaceSt.STARTED;
            try {
                if (processThread != null) {
                    processThread.join();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "stop thread err: " + e.toString());
            }

            try {
                // release runs even if stop throws; an exception from either is logged, and the
                // state still returns to NONE.
                try {
                    mDecoder.stop();
                } finally {
                    mDecoder.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "stop/release codec err: " + e.toString());
            } finally {
                mSurfaceState = SurfaceSt.NONE;
            }
            // A null decoder marks the object as stopped, so a second stop only logs a warning.
            mDecoder = null;
        } else {
            Log.w(TAG, "skip the duplicated stop...");
        }
        return true;
    }

    /**
     * Re-reads the state and the codec on each pass and leaves when the state is no longer
     * PROCESSING or the codec has become null.
     */
    public class OutputPullTask implements Runnable {

        @Override
        public void run() {
            while (getSurfaceState(MediaCodecVideoDecoder.this) == SurfaceSt.PROCESSING) {
                if (getMediaCodec(MediaCodecVideoDecoder.this) != null) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    try {
                        int res = getMediaCodec(MediaCodecVideoDecoder.this).dequeueOutputBuffer(info, timeoutUs);
                        // Negative results, such as a timeout, are ignored and the loop polls
                        // again.
                        if (res >= 0) {
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                // EOS
                                Log.i(TAG,"output EOS");
                            }
                            // The buffer is rendered to the surface only when it holds data; empty
                            // buffers are released without rendering.
                            getMediaCodec(MediaCodecVideoDecoder.this).releaseOutputBuffer(res, info.size != 0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "dequeue or release buffer failed: " + e.toString());
                    }
                } else {
                    Log.e(TAG, "preventing the buffer operation as invalid context!");
                    break;
                }
            }
            Log.w(TAG,"break from pull thread...");
        }
    }

    /**
     * Static accessors the inner task uses to read the enclosing instance's current codec and
     * state on each pass.
     */
    public static MediaCodec getMediaCodec(MediaCodecVideoDecoder mediaCodecVideoDecoder) {
        return mediaCodecVideoDecoder.mDecoder;
    }

    public static SurfaceSt getSurfaceState(MediaCodecVideoDecoder mediaCodecVideoDecoder) {
        return mediaCodecVideoDecoder.mSurfaceState;
    }

    /**
     * Output dequeue wait in microseconds: 10000 µs is 10 ms, which bounds how long the pull loop
     * takes to notice a state change.
     */
    public final long timeoutUs = 10000;

    public enum SurfaceSt {
        NONE,
        INITIALIZED,
        CONFIGURED,
        STARTED,
        PROCESSING
    }
}
