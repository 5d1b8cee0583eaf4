/*
 * Connects a local camera to a remote desktop through CpdDji. onConnect, also reached from
 * onStart, creates the camera and passes cameraFuns to connectCamera; the remote side then drives
 * the camera through open, setParam, streamOn, streamOff and close. streamOn sets running, creates
 * a new frame queue and FrameProcessor thread, and starts the stream. The preview callback puts
 * each frame on the queue, and the processor thread takes it and hands it to the StreamListener.
 * The shared running flag gates both enqueueing and the processor loop, so clearing it in
 * closeCamera ends that thread.
 */
package app.camera;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aliyun.wuying.aspsdk.aspengine.CameraFunsDji;
import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.CpdDji;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;

import app.engine.util.FileUtils;
import app.engine.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class CameraItem extends UsbDeviceHandler {

    private static final String TAG = "CameraItem";
    /**
     * Always 1 or 2, because setApiVersion maps every other value to 1; createCamera picks
     * Camera2Controller only for 2 on Lollipop or later.
     */
    private int apiVersion = 1;
    private boolean mirror = false;
    /**
     * Written by the cameraFuns callbacks and closeCamera, and read by the preview callback and
     * the FrameProcessor loop on other threads; volatile so the loop sees it turn false and exits.
     */
    private volatile boolean running = false;


    private String desktopId;
    private String cameraId;
    /**
     * When non-null, getParamList returns it as is instead of asking the camera.
     */
    private ArrayList<CameraParamDji> paramList;
    private StreamListener streamListener;
    private FrameProcessor frameProcessor;
    /**
     * Replaced in each startPreview and nulled in closeCamera, so frames from an earlier stream
     * never reach a new processor.
     */
    private LinkedBlockingQueue<byte[]> frameQueue;
    private CameraStateListener cameraStateListener;
    private CameraListener frameFilter;
    private CpdDji cpd;

    private boolean dumpEnabled = false;
    private byte[] dumpBuffer = null;
    private int dumpCount = 0;
    /**
     * Uptime at the start of the previous processFrame, used only to log the gap between frames.
     */
    private long lastFrameTime;
    /**
     * Last format passed to setParam; startPreview reads its width, height and pixelFormat, so
     * setParam must come before streamOn.
     */
    private CameraParamDji currentParam;
    /**
     * Reapplied to each newly created camera through setPreviewMode in createCamera.
     */
    private int previewMode = 1;

    /**
     * Created lazily by createCamera, which several paths call. No code here sets it back to null,
     * so once created the same instance serves every later open and stream.
     */
    private Camera2 camera;

    /**
     * Receives each frame's raw bytes together with this item's name while running is true.
     */
    public interface StreamListener {
        void onStreamUpdate(String cameraName, byte[] buffer);
    }

    /**
     * Told of camera open and close through the lifecycle listener, and of connection status
     * through onInit.
     */
    public interface CameraStateListener {
        void onCameraOpened();
        void onCameraClosed();
        void onConnectStatusChanged(ConnectStatus status);
    }

    /**
     * Consumer thread that starts itself in the constructor. It drains the queue and passes frames
     * to processFrame, so listener work runs off the camera callback thread.
     */
    public class FrameProcessor extends Thread {
        public final LinkedBlockingQueue<byte[]> queue;

        public FrameProcessor(LinkedBlockingQueue<byte[]> queue) {
            this.queue = queue;
            start();
        }

        public void clearQueue() {
            if (queue != null && queue.size() > 0) {
                queue.clear();
            }
        }

        /**
         * Drops the frame when cpd is unset, the buffer is null or empty, or running has gone
         * false.
         */
        public final void processFrame(byte[] buffer){
            Logger.logDebug(TAG,"processFrame distance pre write " + (SystemClock.uptimeMillis() - lastFrameTime) + " cameraI: " + cameraId);
            lastFrameTime = SystemClock.uptimeMillis();
            if(null != cpd && null != buffer) {
                if (buffer.length > 0) {
                    // 缓存前120帧原始数据并写入文件
                    if (dumpEnabled) {
                        if (dumpBuffer == null) {
                            // Sized from the first frame's length for 120 frames in a row; for
                            // example, 460800-byte frames give 55296000 bytes.
                            dumpBuffer = new byte[buffer.length * 120];
                        }
                        // Once 120 frames are held, each further frame writes the whole buffer to
                        // origin.yuv instead of appending to it.
                        if (dumpCount < 120) {
                            //将数据接上去
                            System.arraycopy(buffer, 0, dumpBuffer, dumpCount * buffer.length, buffer.length);
                            dumpCount++;
                        } else {
                            FileUtils.saveBytesToFile(dumpBuffer, context, "origin.yuv");
                        }
                    }
                    // Checked again here because closeCamera can clear running while frames are
                    // still queued.
                    if (running) {
                        if (streamListener != null) {
                            streamListener.onStreamUpdate(name, buffer);
                        }
                    }
                }
            }
            Logger.logDebug(TAG,"processFrame durtion "+(SystemClock.uptimeMillis() - lastFrameTime));
        }

        @Override
        public void run() {
            // The loop ends once running is false. take is called only when the queue is
            // non-empty, so with this single consumer it does not wait for a frame; an interrupt
            // clears the remaining frames.
            while (CameraItem.this.running) {
                byte[] buffer = null;
                if (queue != null && queue.size() > 0) {
                    try {
                        buffer = queue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        queue.clear();
                        Logger.logDebug(TAG, "ProcessStreamQueue " + e.toString());
                    }
                    if (buffer != null && buffer.length > 0) {
                        processFrame(buffer);
                    }
                }
            }
        }
    }

    /**
     * HandlerThread that starts itself and binds handler to its own looper, so runAndWait runs
     * camera creation on this thread while the caller waits.
     */
    public class CameraThread extends HandlerThread {
        public Handler handler;

        public CameraThread(String name) {
            super(name);
            start();
            this.handler = new Handler(getLooper());
        }

        /**
         * Synchronized because notify needs this object's monitor, the same monitor ensureCamera
         * holds around runAndWait.
         */
        public synchronized void wakeUp() {
            notify();
        }

        /**
         * Must be called while holding this object's monitor. wait releases the monitor, so the
         * posted task can enter wakeUp only after the caller is waiting, and its notify cannot be
         * missed.
         */
        public void runAndWait() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initCameraOnThreadBody();
                    wakeUp();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Logger.logWarning(TAG, "wait was interrupted");
            }
        }
    }

    /**
     * Runs on the CameraThread, so both creation and prepare happen there rather than on the
     * calling thread.
     */
    private void initCameraOnThreadBody() {
        createCamera();
        camera.prepare();
    }

    /**
     * Callbacks passed to cpd.connectCamera, through which the remote side drives this camera.
     * They return 0 on success and -1 when no camera could be obtained.
     */
    private final CameraFunsDji cameraFuns = new CameraFunsDji() {
        @Override
        public int streamOn() {
            Logger.logInfo(TAG, "CameraFunsDji streamOn mId: " + cameraId);
            // Set before startPreview, so the new FrameProcessor loop does not exit at once and
            // the preview callback starts queueing frames.
            running = true;
            return startPreview();
        }

        @Override
        public int streamOff() {
            Logger.logInfo(TAG, "CameraFunsDji StreamOff mId: " + cameraId);
            running = false;
            return closeCamera();
        }

        @Override
        public int open(String cameraId) {
            // The cameraId argument is only logged; this item's own cameraId selects the device.
            Logger.logInfo(TAG, "CameraFunsDji open cameraId: " + cameraId + " mId: " + CameraItem.this.cameraId);
            return openCamera();
        }

        @Override
        public int close(String cameraId) {
            Logger.logInfo(TAG, "CameraFunsDji close cameraId: " + cameraId + " mId: " + CameraItem.this.cameraId);
            running = false;
            return closeCamera();
        }

        @Override
        public ArrayList<CameraParamDji> getParamList() {
            Logger.logInfo(TAG, "CameraFunsDji getParamList cameraId " + cameraId);
            // A preset list takes priority; otherwise the camera is created if absent so its
            // parameters can be read.
            if(null != paramList){
                return paramList;
            }
            createCamera();
            return camera.getParameters();
        }

        @Override
        public int setParam(CameraParamDji param) {
            Logger.logInfo(TAG, "CameraFunsDji setParam pixelFormat:" + param.pixelFormat + " width:" + param.width + " height:" + param.height);
            // Only stored; the size and format take effect on the next streamOn.
            currentParam = param;
            return 0;
        }

    };

    public boolean isCameraOpened() {
        return (camera == null) ? false : camera.isOpened();
    }

    /**
     * Name, minimum and maximum frame rate are stored in name, pid and vid. onConnect passes these
     * to connectCamera.
     */
    public void reportCameraInfo() {
        // Creating the camera here lets its name and frame-rate range be read before any
        // connection.
        createCamera();
        setName(camera.getName());
        setPid(camera.getMinFps());
        setVid(camera.getMaxFps());
        Logger.logInfo(TAG, "caemra name: " + getName() + " pid: " + getPid() + " vid: " + getVid());
    }

    /**
     * API接口开放
     */

    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public void setCameraStateListener(CameraStateListener cameraStateListener) {
        this.cameraStateListener = cameraStateListener;
    }

    public void setDesktopId(String desktopId) {
        this.desktopId = desktopId;
    }

    public void setCpd(CpdDji cpd) {
        this.cpd = cpd;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setFrameFilter(CameraListener frameFilter) {
        // Stored for a camera created later, and passed on to one that already exists.
        this.frameFilter = frameFilter;
        if (camera != null) {
            camera.setFrameFilter(frameFilter);
        }
    }

    public void setParamList(ArrayList<CameraParamDji> ParamList) {
        this.paramList = ParamList;
    }

    public void setApiVersion(int apiVersion) {
        // Any value other than 2 becomes 1; for example, 3 yields 1.
        this.apiVersion = (apiVersion == 2) ? 2 :1;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (camera != null) {
            camera.setMirrorValue(mirror);
        }
    }

    public void setPreviewMode(int previewMode) {
        this.previewMode = previewMode;
        if (camera != null) {
            camera.setPreviewModeValue(previewMode);
        }
    }


    public boolean isMirror() {
        return mirror;
    }
    /**
     * 内部处理逻辑
     */

    public Camera2 ensureCamera() {
        if (camera == null) {
            // 在子线程中打开相机
            CameraThread thread = new CameraThread("camera thread "+cameraId);
            thread.setPriority(Thread.MAX_PRIORITY - 1);
            synchronized (thread) {
                thread.runAndWait();
                thread.quit();
            }
        }
        return camera;
    }

    private void createCamera() {
        if (camera == null) {
            // A request for API 2 on a device below Lollipop still gets CameraDevice2.
            if (apiVersion == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               camera = new Camera2Controller(context, cameraId);
            } else {
                camera = new CameraDevice2(context, cameraId);
            }
            camera.setMirrorValue(mirror);
            camera.setFrameFilter(this.frameFilter);
            Logger.logError(TAG,"initCameraByApiVersion mApiVersion  " + apiVersion);
            camera.setPreviewCallback(new PreviewFrameListener() {
                @Override
                public void onPreviewFrame(byte[] buffer, Camera2 camera) {
                    // Frames are queued only while running and with cpd set; if frameQueue is
                    // null, as before the first streamOn or after closeCamera, the frame is
                    // dropped.
                    if (running) {
                        if (cpd != null) {
                            // A local copy, so the null check and the put use the same queue even
                            // if closeCamera nulls the field in between. The queue is unbounded,
                            // so put does not wait for space.
                            LinkedBlockingQueue<byte[]> queue = frameQueue;
                            try {
                                if (queue != null) {
                                    queue.put(buffer);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Logger.logDebug(TAG,"onPreviewFrame InterruptedException  "+e.toString());
                            }
                        }
                    }
                }
            });
            // Goes through setPreviewMode, which now finds camera non-null and forwards the stored
            // mode to it.
            setPreviewMode(previewMode);

            // 注册回调
            camera.setLifecycleListener(new CameraLifecycleListener() {
                @Override
                public void onCameraOpened() {
                    Logger.logInfo(TAG,"onOpenCamera");
                    if (cameraStateListener != null) {
                        cameraStateListener.onCameraOpened();
                    }
                }

                @Override
                public void onCameraClosed() {
                    Logger.logInfo(TAG,"onCloseCamera");
                    if (cameraStateListener != null) {
                        cameraStateListener.onCameraClosed();
                    }
                }
            });
        }
    }

    private int openCamera() {
        // Reuses an existing camera; only the first call creates and prepares one.
        camera = ensureCamera();
        //判断线程,查看日志
        Logger.logInfo(TAG,"======= Camera Open isUIThread " + (Looper.getMainLooper() == Looper.myLooper()));
        if (camera != null) {
            return 0;
        } else {
            return -1;
        }
    }


    /**
     * Each call replaces frameQueue and starts a new FrameProcessor; currentParam must already be
     * set by setParam.
     */
    private int startPreview() {
        Logger.logInfo(TAG,"startPreview mCamera  "+ camera + " isUIThread " + (Looper.myLooper() == Looper.getMainLooper()));
        if (camera == null) {
            openCamera();
        }
        if (camera != null) {
            frameQueue = new LinkedBlockingQueue<>();
            frameProcessor = new FrameProcessor(frameQueue);
            camera.startStream(currentParam.width, currentParam.height, currentParam.pixelFormat);
            return 0;
        }
        return -1;
    }

    /**
     * Clearing running first stops enqueueing and lets the processor loop exit; then the camera is
     * stopped and closed, the thread interrupted, and the queue dropped. Any error from
     * stopPreview is swallowed so close still runs. Always returns 0.
     */
    public int closeCamera() {
        running = false;
        if (camera != null) {
            try {
                stopPreview();
            }catch (Throwable throwable){

            }
            camera.close();
        }
        if (frameProcessor != null) {
            try {
                frameProcessor.clearQueue();
                // Interrupting wakes the thread if it is blocked in take; its catch then clears
                // the queue.
                frameProcessor.interrupt();
                frameProcessor = null;
            }catch (Exception e){
                Logger.logError(TAG,"frame process thread interrupt fail");
            }
        }
        if (frameQueue != null) {
            frameQueue.clear();
            frameQueue = null;
        }
        return 0;
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onStart() {
        onConnect();
    }

    @Override
    public void onStop() {
        onDisconnect();
    }

    @Override
    public void onConnect() {
        // Requires a non-empty desktopId and name; name, pid and vid are what reportCameraInfo
        // stores, and they are passed to connectCamera.
        if (null == desktopId || TextUtils.isEmpty(desktopId) || null == name || TextUtils.isEmpty(name)) {
            Logger.logError(TAG, "connectIml param error mDesktopId=" + desktopId + " mName=" + name);
            return;
        }
        createCamera();

        if (cpd != null) {
            Logger.logInfo(TAG," connectCamera start  "+ cameraFuns.toString());
            // A return of 0 means CONNECTED and any other value DISCONNECTED; onInit reports the
            // result either way.
            connectStatus = (cpd.connectCamera(desktopId, name, pid, vid, cameraFuns) == 0) ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
            onInit();
        }else {
            Logger.logInfo(TAG," connectCamera start  but cpddji is null ");
        }
    }

    @Override
    public void onDisconnect() {
        String desktopId = this.desktopId;
        String name = this.name;
        if (TextUtils.isEmpty(desktopId) || TextUtils.isEmpty(name)) {
            Logger.logError(TAG, "disConnectIml param error desktopId=" + desktopId + " name=" + name);
            return;
        }
        if (cpd != null) {
            try {
                // Status changes and the listener hears only on a 0 result; a non-zero result or
                // an exception leaves connectStatus unchanged.
                if (cpd.disconnectCamera(desktopId, name) == 0) {
                    connectStatus = ConnectStatus.DISCONNECTED;
                    onInit();
                }
            } catch (Exception e) {
                Logger.logError(TAG, " disconnectCamera  exception ");
            }
        }
    }

    @Override
    public void onInit() {
        if (cameraStateListener != null) {
            cameraStateListener.onConnectStatusChanged(connectStatus);
        }
    }
}
