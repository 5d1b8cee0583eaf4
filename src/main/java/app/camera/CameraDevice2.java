/*
 * Wraps one device camera through the legacy android.hardware.Camera API and delivers its preview
 * frames to a PreviewFrameListener. The constructor reads the camera's facing to fill in the name,
 * fps values and mirroring. startStream then opens or reconnects the camera, applies size, format,
 * fps range and focus through applyPreviewParams, and starts preview into a SurfaceTexture it
 * creates itself. Frames arrive in previewCallback through one reusable buffer, pass through
 * FileUtils.flipFrame when mirrored or previewing is set, go to frameCallback, and the buffer is
 * handed back to the camera. close stops preview, detaches the callbacks, notifies the lifecycle
 * listener and releases the camera and texture. getParameters reports the supported preview size
 * and format pairs as CameraParamDji entries.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Looper;
import android.os.SystemClock;

import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.PixelFormatDji;

import app.engine.util.AspEngineUtils;
import app.engine.util.FileUtils;
import app.engine.util.FpsCounter;
import app.engine.util.Logger;
import app.ids.IntRes;
import app.ids.ResStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 内置摄像头类，用于管理内置摄像头的操作
 */
public class CameraDevice2 implements Camera2 {
    /**
     * Stopped by shutdownExecutor when close runs, and set back to null afterwards.
     */
    public ExecutorService executor = null;

    /**
     * Monitor that setFrameFilter synchronizes on.
     */
    public final Object lock = new Object();

    public Camera camera = null;
    public String cameraId,cameraName;
    public int defaultFps;
    public int fpsLimit;
    public PreviewFrameListener frameCallback = null;
    public SurfaceTexture surfaceTexture = null;
    public Context context = null;
    /**
     * Seeded from the camera's facing by loadCameraParams, then overwritten by prepare and
     * setMirrorValue; it is handed with previewing to FileUtils.flipFrame for every frame.
     */
    public boolean mirrored = false;
    /**
     * Becomes true only through setPreviewModeValue(3); it does not follow whether camera preview
     * is running.
     */
    public boolean previewing = false;
    /**
     * Single preview buffer allocated by applyPreviewParams and queued back to the camera after
     * each frame.
     */
    public byte[] frameBuffer;
    /**
     * Set by startStream; format holds a PixelFormatDji value, which applyPreviewParams converts
     * with toCameraPixelFormat.
     */
    public int width, height, format;
    /**
     * Uptime in milliseconds at which the latest frame began processing; 0 means no frame since
     * construction or close, so the first frame logs no interval.
     */
    public long lastFrameTime;
    public CameraLifecycleListener stateListener;
    public FpsCounter workerThread;
    public CameraListener frameListener;
    /**
     * Set true only by loadCameraParams for a front-facing camera; isOpened returns this flag.
     */
    public boolean frontFacing = false;

    /**
     * Runs once per preview frame: it counts the frame, logs the gap since the previous one,
     * optionally flips it, forwards it to frameCallback, and then returns the buffer to the
     * camera.
     */
    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            if (workerThread != null) {
                workerThread.tick();
            }

            if(lastFrameTime != 0){
                Logger.logInfo("AspCamera",  "onPreviewFrame  distance pre frame  " + (SystemClock.uptimeMillis() - lastFrameTime));
            }
            lastFrameTime = SystemClock.uptimeMillis();

            // The flip step is skipped only when both flags are false.
            if (previewing || mirrored) {
                FileUtils.flipFrame(data, width, height, mirrored, previewing);
            }

            if (frameListener != null) {
                // frame filters are unsupported
                throw null;
            }

            if (data != null && frameCallback != null) {
                frameCallback.onPreviewFrame(data, CameraDevice2.this);
            }

            // With setPreviewCallbackWithBuffer the camera fills only queued buffers, so re-adding
            // this one keeps frames coming. The null check stops a late frame from re-queuing its
            // buffer after close has cleared camera.
            if (CameraDevice2.this.camera != null) {
                CameraDevice2.this.camera.addCallbackBuffer(data);
            }

            // Measures this frame's own processing time, because lastFrameTime was set at the
            // start of this frame.
            Logger.logInfo("AspCamera", "onPreviewFrame dur  " + (SystemClock.uptimeMillis() - lastFrameTime));

        }
    };


    /**
     * Name, fps values and mirroring are read before the FPS counter is created; a null context or
     * a non-numeric id leaves them at their defaults.
     */
    public CameraDevice2(Context context, String cameraId) {
        this.cameraId = cameraId;
        this.context = context;
        loadCameraParams();
        workerThread = new FpsCounter("Camera[" + cameraId + "] Capture");
    }

    @Override
    public boolean isOpened() {
        return frontFacing;
    }

    @Override
    public Camera2 prepare() {
        try {
            try {
                // A numeric id opens that camera and sets mirroring from its facing: front cameras
                // are unmirrored and all others mirrored, replacing what loadCameraParams chose.
                camera = Camera.open(Integer.parseInt(this.cameraId));
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(Integer.parseInt(this.cameraId), info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mirrored = false;
                }else {
                    mirrored = true;
                }
            }catch (NumberFormatException e) {
                // A non-numeric id falls back to Camera.open(), which opens the first back-facing
                // camera and leaves mirrored untouched.
                camera = Camera.open();
            }
            if (camera != null & stateListener != null) {
                stateListener.onCameraOpened();
            }
            Logger.logInfo("AspCamera", "open camera success " + "cameraId: " + cameraId);
            Logger.logDebug("AspCamera", "open camera isUIThread " + (Looper.myLooper() == Looper.getMainLooper()));

        } catch (Exception e) {
            String errMsg = "open camera fail , may be camera permission denied";
            Logger.logError("AspCamera", errMsg);

        }

        return this;
    }

    @Override
    public Camera2 stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
        return this;
    }

    @Override
    public Camera2 close() {
        Logger.logInfo("AspCamera", "Close camera " + cameraId);
        // The executor is stopped before this object's monitor is taken, so its wait of up to one
        // second happens outside the monitor.
        shutdownExecutor();
        synchronized (this) {
            lastFrameTime = 0;
            if (workerThread != null) {
                workerThread.reset();
            }
            if (camera != null) {
                try {
                    // A stopPreview failure is swallowed so that callbacks are still detached and
                    // the camera is still released.
                    stopPreview();
                } catch (Throwable t) {
                }

                Camera tempCamera = camera;
                // Cleared first so that previewCallback no longer hands buffers back to this
                // camera.
                camera = null;

                tempCamera.setPreviewCallback(null);
                tempCamera.setPreviewCallbackWithBuffer(null);
                try {
                    tempCamera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Listeners hear onCameraClosed while the camera is detached but not yet released.
                if (stateListener != null) {
                    stateListener.onCameraClosed();
                }

                tempCamera.release();
            }
            // The texture is released as well, so the next applyPreviewParams creates a fresh one.
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }

            return this;
        }

    }



    @Override
    public void setPreviewCallback(PreviewFrameListener previewFrameReadListener) {
        this.frameCallback = previewFrameReadListener;
    }


    @Override
    public Camera2 startStream(final int width, final int height, final int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        if(camera == null) {
            prepare();
        }else {
            try {
                camera.reconnect();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(camera != null) {
            applyPreviewParams();
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int i, Camera camera) {
                    Logger.logError("AspCamera", "onCameraError " + i);
                }
            });
            camera.startPreview();
        }
        return this;
    }

    @Override
    public int getMaxFps() {
        return fpsLimit;
    }


    @Override
    public void setFrameFilter(final CameraListener listener) {
        synchronized (lock) {
            if (listener != null) {
                // frame filters are unsupported
                throw null;
            }
        }
    }

    @Override
    public String getName() {
        return cameraName;
    }

    @Override
    public ArrayList<CameraParamDji> getParameters() {

        ArrayList<CameraParamDji> cameraParamDjiList = new ArrayList<CameraParamDji>();

        if(camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<Integer> fmtList = parameters.getSupportedPreviewFormats();
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();

            if (sizeList != null && sizeList.size() > 0) {

                // Subtracting heights cannot overflow for pixel heights, and ties keep their order
                // because Collections.sort is stable.
                Collections.sort(sizeList, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size o1, Camera.Size o2) {
                        return (o1.height - o2.height);
                    }
                });

                for (Camera.Size cSize : sizeList) {
                    // When AspEngineUtils.isHarmonyOs() is true, the sizes 720x720, 960x720 and
                    // 1600x720 are left out entirely.
                    if (AspEngineUtils.isHarmonyOs()) {
                        if ((cSize.width == 720 && cSize.height == 720) || (cSize.width == 960 && cSize.height == 720)
                                || (cSize.width == 1600 && cSize.height == 720)) {
                            continue;
                        }
                    }
                    // Example: sizes 640x480 and 1280x720 with formats NV21 and YV12 yield four
                    // entries, and the NV21 ones carry the unknown pixel format value.
                    for (int currentFormat : fmtList) {
                        CameraParamDji cameraParamDji = new CameraParamDji();
                        cameraParamDji.width = cSize.width;
                        cameraParamDji.height = cSize.height;
                        cameraParamDji.pixelFormat = toDjiPixelFormat(currentFormat);
                        cameraParamDji.reserved = 0;
                        cameraParamDjiList.add(cameraParamDji);
                    }
                }
            }
        }
        Logger.logDebug("AspCamera", "getCameraParam List size "+cameraParamDjiList.size());

        return cameraParamDjiList;
    }

    @Override
    public void setPreviewModeValue(int previewModeValue) {
        // Only mode value 3 turns previewing on; any other value turns it off.
        previewing = (previewModeValue == 3);
    }

    @Override
    public void setLifecycleListener(CameraLifecycleListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setMirrorValue(boolean isMirror) {
        mirrored = isMirror;
    }

    @Override
    public int getMinFps() {
        return defaultFps;
    }

    /**
     * YV12 maps to YUV420P and JPEG to MJPEG; any other camera format, such as NV21, maps to the
     * unknown value.
     */
    public final int toDjiPixelFormat(int currentFormat) {
        PixelFormatDji format = PixelFormatDji.CAM_PIX_FMT_UNKNOW;
        switch (currentFormat) {
            case ImageFormat.YV12:
                format = PixelFormatDji.CAM_PIX_FMT_YUV420P;
                break;
            case ImageFormat.JPEG:
                format = PixelFormatDji.CAM_PIX_FMT_MJPEG;
                break;
        }
        return format.getValue();
    }

    /**
     * Inverse of toDjiPixelFormat for its two known values; anything else gives 0.
     */
    public final int toCameraPixelFormat(int currentFormat) {
        int format = 0;
        if (currentFormat == PixelFormatDji.CAM_PIX_FMT_MJPEG.getValue()) {
            format = ImageFormat.JPEG;
        } else if (currentFormat == PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue()) {
            format = ImageFormat.YV12;
        }

        return format;
    }

    /**
     * Reads the facing using the numeric id; a parse or lookup failure is logged and leaves the
     * name, fps values and flags unset.
     */
    public final void loadCameraParams() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(Integer.parseInt(cameraId), cameraInfo);
        }catch (Exception e) {
            Logger.logError("AspCamera", "open camera fail: "+e.getMessage());
            return;
        }
        // Without a context no resources can be read, so nothing is set.
        if (context != null) {
            switch (cameraInfo.facing) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    mirrored = false;
                    cameraName = context.getResources().getString(ResStrings.backCameraName);
                    defaultFps = context.getResources().getInteger(IntRes.backCameraDefaultFps);
                    fpsLimit = context.getResources().getInteger(IntRes.backCameraFpsLimit);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    mirrored = false;
                    cameraName = context.getResources().getString(ResStrings.frontCameraName);
                    defaultFps = context.getResources().getInteger(IntRes.frontCameraDefaultFps);
                    fpsLimit = context.getResources().getInteger(IntRes.frontCameraFpsLimit);
                    frontFacing = true;
                    break;
                default:
                    // Cameras that are neither back- nor front-facing get the external name with
                    // the id appended, and they start mirrored.
                    mirrored = true;
                    cameraName = context.getResources().getString(ResStrings.externalCameraName) + cameraId;
                    defaultFps = context.getResources().getInteger(IntRes.externalCameraDefaultFps);
                    fpsLimit = context.getResources().getInteger(IntRes.externalCameraFpsLimit);
                    break;
            }
        }
    }

    /**
     * Requires a non-null camera, which startStream checks before calling.
     */
    public final void applyPreviewParams() {
        // The texture is kept across calls and is recreated only after close has released it.
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }

        try {
            camera.setPreviewTexture(surfaceTexture);
            Camera.Parameters parameters = camera.getParameters();
            // A format of 0 or less keeps the camera's current preview format.
            if (format > 0) {
                parameters.setPreviewFormat(toCameraPixelFormat(format));
            }
            parameters.setPreviewSize(width, height);
            parameters.setPictureSize(width, height);

            List<int[]> suppFpsRangeList = parameters.getSupportedPreviewFpsRange();
            if (suppFpsRangeList != null && suppFpsRangeList.size() > 0) {
                //look for the max frame rate range
                int[] fpsRange = suppFpsRangeList.get(0);
                Iterator<int[]> fpsIt = suppFpsRangeList.iterator();

                while (fpsIt.hasNext()) {
                    int[] nextFpsRange = fpsIt.next();
                    // Picks the range with the largest min times max product, computed in long.
                    // For example, [15000,30000] gives 450000000 and [30000,30000] gives
                    // 900000000, so [30000,30000] wins; on a tie the earlier range is kept.
                    if ((long) fpsRange[0] * fpsRange[1] < (long) nextFpsRange[0] * nextFpsRange[1]) {
                        fpsRange = nextFpsRange;
                    }
                }
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

            }

            parameters.setPreviewFrameRate(30);
            parameters.setRecordingHint(true);
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_60HZ);
            // Zooms smoothly back to no zoom when the device supports it.
            if (parameters.isSmoothZoomSupported()) {
                camera.startSmoothZoom(0);
            }

            List<String> focusModeList = parameters.getSupportedFocusModes();
            for(String mode : focusModeList){
                Logger.logInfo("AspCamera", "getSupportedFocusModes mode" + mode);
            }
            if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            parameters.setJpegQuality(99);
            // None of the parameter changes above take effect until this call, so a failure before
            // it leaves them unapplied.
            camera.setParameters(parameters);
            // The size follows the format actually set: 640x480 at NV21 or YV12, which use 12 bits
            // per pixel, gives 640*480*12/8 = 460800 bytes.
            int previewBufferSize = width * height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
            frameBuffer = new byte[previewBufferSize];
            // The buffer is queued before the callback is installed, so the first frame has
            // somewhere to land.
            camera.addCallbackBuffer(frameBuffer);
            camera.setPreviewCallbackWithBuffer(previewCallback);
            Logger.logInfo("AspCamera", "setPreviewParams success");
        } catch (Exception exception) {
            Logger.logError("AspCamera", "setPreviewParams fail " + exception.toString());
        }
    }


    /**
     * Waits up to 1000 ms for queued tasks after shutdown, then forces shutdownNow, which also
     * happens on interruption; the field is nulled, so a second call does nothing.
     */
    public final void shutdownExecutor() {
        if (null != executor && !executor.isShutdown()) {
            try {
                executor.shutdown();
                if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }


}
