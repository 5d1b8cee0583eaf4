/*
 * Shared singleton holding a frame FIFO, the statistics flag and the event handler; the video
 * handler locks on instance when using the queue and handler.
 */
package app.player.video;

import com.aliyun.wuying.aspsdk.aspengine.EventHandler;
import com.aliyun.wuying.aspsdk.aspengine.VFrame;

import java.util.ArrayDeque;
import java.util.Queue;

public class VideoFrameQueue {
    public static final VideoFrameQueue instance = new VideoFrameQueue();

    public final Queue<VFrame> frameQueue = new ArrayDeque<>();
    public boolean perfEnabled = false;
    public EventHandler eventHandler;
}
