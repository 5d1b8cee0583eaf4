/*
 * Decodes H.264 video through MediaCodec using one MediaCodecVideoDecoder whose state field drives
 * the lifecycle. addVideoTrack builds the decoder and codec (NONE to INITIALIZED), setVideoSurface
 * configures it with a valid surface (to CONFIGURED), and playVideo starts the codec (to STARTED)
 * and launches a pull thread (to PROCESSING); steps taken out of order do not advance the state.
 * pushVideoFrame copies frames into codec input buffers only in PROCESSING and reports ERROR
 * otherwise. Each push also passes through the shared VideoFrameQueue, from which a render
 * performance event is raised when statistics are on.
 */
package app.player.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.Event;
import com.aliyun.wuying.aspsdk.aspengine.EventHandler;
import com.aliyun.wuying.aspsdk.aspengine.EventType;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.aspsdk.aspengine.VCodecType;
import com.aliyun.wuying.aspsdk.aspengine.VDecodePerfInfo;
import com.aliyun.wuying.aspsdk.aspengine.VFrame;
import com.aliyun.wuying.aspsdk.aspengine.VProfile;
import com.aliyun.wuying.aspsdk.aspengine.VRenderPerfInfo;
import com.aliyun.wuying.sdlog.Log;

import media.decoder.MediaCodecVideoDecoder;
import media.decoder.MediaCodecVideoDecoder.State;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class MediaCodecVideoHandler implements MediaStreamPlayer.IVideoStreamHandler {
    /**
     * Profiles keyed by track id; every track shares the single decoder, and getVideoTracks
     * returns this same map.
     */
    public final HashMap<Integer, VProfile> videoTracks = new HashMap<>();
    public MediaCodecVideoDecoder decoder = null;

    @Override
    public ErrorCode addVideoTrack(int trackId, VProfile profile) {
        Log.i("VideoStreamHandler", "addVideoTrack trackId: " + trackId + ", profile: " + profile);
        videoTracks.put(trackId, profile);
        // Each added track replaces the decoder: the old one is stopped before a fresh decoder
        // takes its place.
        if (decoder != null) {
            decoder.stop();
        }
        decoder = new MediaCodecVideoDecoder();
        Log.i("MediaCodecVideoDecoder",
                "To make a new decoder, type: " + profile.codecType + " pixels: " + profile.width + "x" + profile.height);
        boolean success = true;
        // Only H264 gets a codec; for any other type the new decoder keeps a null codec and the
        // call still returns OK.
        if (profile.codecType == VCodecType.H264) {
            decoder.format = new MediaFormat();
            decoder.format.setString("mime", "video/avc");
            decoder.format.setInteger("width", profile.width);
            decoder.format.setInteger("height", profile.height);
            // Asks for the vendor low-latency decoding mode through a vendor-specific format key.
            decoder.format.setInteger("vendor.low-latency.enable", 1);
            try {
                decoder.codec = MediaCodec.createDecoderByType("video/avc");
                // Only a decoder still in NONE moves to INITIALIZED; any other state is logged and
                // left as is.
                if (decoder.state == State.NONE) {
                    decoder.state = State.INITIALIZED;
                } else {
                    Log.e("MediaCodecVideoDecoder", "mSurfaceState err: " + decoder.state);
                }
            } catch (Exception e) {
                Log.e("MediaCodecVideoDecoder", "setVideoProfile exception " + e);
                // On failure the new decoder stays in the field without a codec, and ERROR is
                // returned.
                success = false;
            }
        }
        return success ? ErrorCode.OK : ErrorCode.ERROR;
    }

    @Override
    public ErrorCode removeVideoTrack(int trackId) {
        Log.i("VideoStreamHandler", "removeVideoTrack trackId: " + trackId);
        if (decoder != null) {
            // The track entry is dropped only while a decoder exists, and stopping the decoder
            // affects every track.
            videoTracks.remove(trackId);
            decoder.stop();
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode setVideoSurface(int trackId, Surface surface) {
        Log.i("VideoStreamHandler", "setVideoSurface trackId: " + trackId + ", surface: " + surface);
        if (null != decoder) {
            Log.i("MediaCodecVideoDecoder", "setSurface , surface: " + (surface == null ? "null" : surface.toString())
                    + ", mSurfaceState: " + decoder.state);
            try {
                // A valid surface either completes the first configure or, once configured, swaps
                // the output surface; setOutputSurface needs API 23 (M), so older devices can only
                // log. A missing or invalid surface during PROCESSING drops the state to STARTED,
                // so feeding resumes only after playVideo runs again.
                if (surface != null && surface.isValid()) {
                    if (decoder.state == State.INITIALIZED) {
                        decoder.codec.configure(decoder.format, surface, null, 0);
                        decoder.state = State.CONFIGURED;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (decoder.codec != null) {
                            decoder.codec.setOutputSurface(surface);
                        } else {
                            Log.e("MediaCodecVideoDecoder", "mDecoder is null");
                        }
                    } else {
                        Log.e("MediaCodecVideoDecoder", "changing surface is unsupported!");
                    }
                } else if (decoder.state == State.PROCESSING) {
                    // surface lost: stop feeding the decoder until a valid one is set
                    decoder.state = State.STARTED;
                }
            } catch (Exception e) {
                Log.e("MediaCodecVideoDecoder", "setSurface exception " + e);
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode playVideo(int trackId) {
        Log.i("VideoStreamHandler", "playVideo trackId: " + trackId);
        if (decoder != null) {
            Log.i("MediaCodecVideoDecoder", "start mSurfaceState:" + decoder.state);
            // A start failure returns ERROR with the state still CONFIGURED, so playVideo can be
            // retried.
            if (decoder.state == State.CONFIGURED) {
                try {
                    decoder.codec.start();
                } catch (Exception e) {
                    Log.e("MediaCodecVideoDecoder", "decoder start exception " + e);
                    return ErrorCode.ERROR;
                }
                // The state advances only when start succeeded.
                decoder.state = State.STARTED;
            }
            if (decoder.state == State.STARTED) {
                // Waits for any previous pull thread to end before a new one is created, so two
                // pull threads do not run side by side.
                if (decoder.thread != null) {
                    try {
                        decoder.thread.join();
                    } catch (Exception e) {
                        Log.e("MediaCodecVideoDecoder", "decoder handler join exception " + e);
                    }
                }
                // Setting PROCESSING before the thread starts lets pushVideoFrame queue input as
                // soon as this returns; a failure to start the thread is only logged and the state
                // stays PROCESSING.
                decoder.state = State.PROCESSING;
                Thread thread = decoder.thread = new Thread(decoder.new PullRunnable());
                try {
                    thread.start();
                } catch (Exception e) {
                    Log.e("MediaCodecVideoDecoder", "decoder handler start exception " + e);
                }
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode pauseVideoTrack(int trackId) {
        // Pause and resume only log; the decoder keeps running.
        Log.i("VideoStreamHandler", "pauseVideoTrack trackId: " + trackId);
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode resumeVideoTrack(int trackId) {
        Log.i("VideoStreamHandler", "resumeVideoTrack trackId: " + trackId);
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode pushVideoFrame(int trackId, VFrame videoFrame) {
        if (null != decoder) {
            VideoFrameQueue queue = VideoFrameQueue.instance;
            synchronized (queue) {
                // Every frame is added, even one that will be discarded, and one frame is polled
                // at the end; with single-threaded calls the queue starts empty, so the frame
                // polled is the one just added.
                queue.frameQueue.add(videoFrame);
            }

            // Logs one frame in fifty by id, for example ids 0, 50 and 100.
            if (videoFrame.frameId % 50 == 0) {
                Log.d("MediaCodecVideoDecoder", "pushVideoFrame track " + videoFrame);
            }
            boolean queued = false;
            if (decoder.codec != null && decoder.state == State.PROCESSING) {
                // up to six attempts to get an input buffer
                int attempt = 0;
                while (true) {
                    try {
                        // The timeout is in microseconds, so each try waits up to 10 ms for a
                        // buffer and then sleeps 100 ms; six failed tries cost at most about 660
                        // ms.
                        int index = decoder.codec.dequeueInputBuffer(10000L);
                        if (index >= 0) {
                            ByteBuffer inputBuffer = decoder.codec.getInputBuffer(index);
                            if (inputBuffer == null) {
                                Log.e("MediaCodecVideoDecoder",
                                        "handleInputFrame No available codec buffer, index " + index);
                                break;
                            }
                            // A frame larger than the buffer is dropped and the buffer is handed
                            // back to the codec empty.
                            if (videoFrame.frame.length > inputBuffer.remaining()) {
                                decoder.codec.queueInputBuffer(index, 0, 0, 0, 0);
                                Log.e("MediaCodecVideoDecoder",
                                        "handleInputFrame frame too large for buffer, index " + index);
                                break;
                            }
                            inputBuffer.put(videoFrame.frame);
                            // Copies the whole array but queues videoFrame.size bytes, with mmTime
                            // passed as the presentation timestamp.
                            decoder.codec.queueInputBuffer(index, 0, videoFrame.size, videoFrame.mmTime, 0);
                            queued = true;
                            break;
                        }
                        Log.w("MediaCodecVideoDecoder", "dequeueInputBuffer err: " + index + ", try again later...");
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        // A codec exception also uses up an attempt, without the 100 ms sleep.
                        Log.e("MediaCodecVideoDecoder", "handleInputFrame exception " + e);
                    }
                    if (attempt++ >= 5) {
                        break;
                    }
                }
            }
            if (!queued) {
                Log.e("MediaCodecVideoDecoder",
                        "mSurfaceState: " + decoder.state + ", discarding frame: " + videoFrame);
            }
            ErrorCode errorCode = queued ? ErrorCode.OK : ErrorCode.ERROR;

            queue = VideoFrameQueue.instance;
            synchronized (queue) {
                VFrame popped = queue.frameQueue.poll();

                // The event carries only the frame and session ids; the decode info is an empty
                // object.
                if (popped != null && queue.perfEnabled && queue.eventHandler != null) {
                    Event event = new Event();
                    event.type = EventType.RENDER_PERF_INFO;
                    event.decodePerfInfo = new VDecodePerfInfo();
                    event.renderPerfInfo = new VRenderPerfInfo();
                    event.renderPerfInfo.frameId = popped.frameId;
                    event.renderPerfInfo.sessionId = popped.sessionId;
                    queue.eventHandler.callback(event);
                }
            }

            return errorCode;
        }
        return ErrorCode.OK;
    }

    @Override
    public void setEventHandler(EventHandler eventHandler) {
        Log.i("VideoStreamHandler", "setEventHandler handler " + eventHandler);

        VideoFrameQueue queue = VideoFrameQueue.instance;
        synchronized (queue) {
            queue.eventHandler = eventHandler;
            // Replacing the handler also drops any frames still queued.
            queue.frameQueue.clear();
        }
    }

    @Override
    public ErrorCode release() {
        Log.i("VideoStreamHandler", "release " + decoder);
        if (decoder != null) {
            // The decoder is stopped, but the field keeps it, so later calls still see a non-null
            // decoder.
            decoder.stop();
        }
        return ErrorCode.OK;
    }

    @Override
    public HashMap<Integer, VProfile> getVideoTracks() {
        return videoTracks;
    }
}
