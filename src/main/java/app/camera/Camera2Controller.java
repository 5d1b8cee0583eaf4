/*
 * Turns one Camera2 device into a source of packed 4:2:0 frames. It opens the camera on a private
 * handler thread and streams images through an ImageReader. Each image is converted to a single
 * byte array and may be rotated, flipped and letterboxed to the requested size before it goes to
 * the PreviewFrameListener. startStream records the target size and either opens the device or, if
 * it is already open, builds the capture session; the device's onOpened callback builds the
 * session once running is true. A fair lock is shared by the frame callback, startStream, close
 * and the rotation rebuild, so teardown waits for any frame in progress.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.PixelFormatDji;

import app.engine.util.FileUtils;
import app.engine.util.FpsCounter;
import app.engine.util.Logger;
import app.ids.IntRes;
import app.ids.ResStrings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bound to the camera id given at construction; the handler thread, reader, session and device are
 * created on demand and released by close, after which startStream can build them again.
 */
public class Camera2Controller implements Camera2 {

    private final static String TAG = "AspCamera2";

    /**
     * Passed to every setRepeatingRequest call; each override only delegates to the base class, so
     * capture results are not inspected.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }
    };
    private CameraManager cameraManager = null;
    /**
     * Set in onOpened and cleared in close; startStream and restartPreviewForRotation use null
     * here to choose between opening the camera and only rebuilding the session.
     */
    private CameraDevice cameraDevice = null;

    /**
     * Loaded in the constructor and left null if that lookup fails; buildParameterList then
     * retries it, loadCameraResources does nothing and calculateRotationDegree falls back to 0.
     */
    private CameraCharacteristics characteristics = null;
    /**
     * Callbacks arrive on the handler passed to openCamera; openedState mirrors what they report
     * and gates frame delivery.
     */
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            openedState.set(false);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Only clears openedState; the device object is kept until close runs.
            Logger.logInfo(TAG, "camera onDisconnected  ");
            openedState.set(false);
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // Logs only; openedState and cameraDevice are left unchanged.
            Logger.logError(TAG, "camera onError  ");
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Logger.logInfo(TAG, "camera onOpened  ");
            // openedState and cameraDevice are set before createPreviewSession, which reads
            // cameraDevice. If running is still false, as after prepare alone,
            // createPreviewSession returns at once and a later startStream builds the session.
            openedState.set(true);
            cameraDevice = camera;
            createPreviewSession();
            if (null != cameraListener) {
                cameraListener.onCameraOpened();
            }
        }
    };
    /**
     * Runs on the handler thread for each image the reader signals. The stages run in a fixed
     * order (convert, rotate, flip, letterbox, deliver), and each stage uses the width and height
     * left by the one before.
     */
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Returns before acquiring any image while streaming is stopped or the device is not
            // reported open.
            if (!running || !openedState.get()) {
                return;
            }
            // Held for the whole frame so that close and restartPreviewForRotation cannot release
            // the reader while a frame is being processed.
            lock.lock();
            if (logTimer != null) {
                logTimer.tick();
            }

            // lastFrameTime is 0 after close, so the first frame after a restart logs no gap; it
            // is then reused at the end to time this frame's processing.
            if (lastFrameTime != 0) {
                Logger.logDebug(TAG, "onImageAvailable distance pre frame " + (SystemClock.uptimeMillis() - lastFrameTime));
            }
            lastFrameTime = SystemClock.uptimeMillis();
            Image image = null;
            try {
                // acquireLatestImage discards older queued images, so a slow pipeline skips frames
                // instead of falling behind.
                image = reader.acquireLatestImage();
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Logger.logDebug(TAG, "onImageAvailable: YUV image size " + width + "x" + height + ", format: " + image.getFormat());

                    byte[] data = imageToYuv420(image);
                    // Runs only when isAdaptationEnabled returns true and a non-zero rotation is
                    // set; a 90 or 270 degree turn swaps the dimensions, so 640x480 becomes
                    // 480x640.
                    if (isAdaptationEnabled() && rotationDegree != 0) {
                        byte[] rotatedData = rotateYuv420(data, width, height, rotationDegree);
                        if (rotatedData != null) {
                            int newWidth, newHeight;
                            if (rotationDegree == 90 || rotationDegree == 270) {
                                newWidth = height;
                                newHeight = width;
                            } else {
                                newWidth = width;
                                newHeight = height;
                            }
                            Logger.logDebug(TAG, "onImageAvailable [Rotation]: " + width + "x" + height
                                    + " -> " + newWidth + "x" + newHeight + " by " + rotationDegree + "°");
                            data = rotatedData;
                            width = newWidth;
                            height = newHeight;
                        } else {
                            // A null from rotateYuv420 keeps the unrotated data and its original
                            // size.
                            Logger.logError(TAG, "onImageAvailable [Rotation]: failed");
                        }
                    }

                    // flipFrame works in place on the packed buffer after rotation, so mirroring
                    // applies to the already-rotated image.
                    if (mirrorVertical || mirrorHorizontal) {
                        FileUtils.flipFrame(data, width, height, mirrorHorizontal, mirrorVertical);
                    }

                    // Only a positive target that differs from the current size triggers
                    // letterboxing; if it fails, the frame is still delivered at its own size.
                    if (targetWidth > 0 && targetHeight > 0 && (width != targetWidth || height != targetHeight)) {
                        long letterboxStart = SystemClock.uptimeMillis();
                        byte[] letterboxed = applyLetterbox(data, width, height, targetWidth, targetHeight);
                        if (letterboxed != null) {
                            Logger.logDebug(TAG, "onImageAvailable [Letterbox]: " + width + "x" + height
                                    + " -> " + targetWidth + "x" + targetHeight
                                    + " in " + (SystemClock.uptimeMillis() - letterboxStart) + "ms");
                            data = letterboxed;
                            width = targetWidth;
                            height = targetHeight;
                        } else {
                            Logger.logError(TAG, "onImageAvailable [Letterbox]: fit failed, keep "
                                    + width + "x" + height);
                        }
                    }

                    // The exception thrown here is caught below, logged, and the frame is dropped.
                    if (null != frameFilter) {
                        // a non-null frame filter is not supported
                        throw new NullPointerException();
                    } else {
                        // Delivery needs the device still reported open, a listener set and a
                        // non-empty buffer.
                        if (null != data && openedState.get() && frameListener != null) {
                            if (data.length > 0) {
                                frameListener.onPreviewFrame(data, Camera2Controller.this);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, "onImageAvailable but data error " + e.toString());
            } finally {
                // The image is closed on every path, including exceptions, so the reader's
                // two-image queue is never held full.
                if (null != image) {
                    image.close();
                }
            }
            Logger.logDebug(TAG, "onImageAvailable process duration " + (SystemClock.uptimeMillis() - lastFrameTime));
            lock.unlock();
        }
    };
    private CameraLifecycleListener cameraListener;
    private Context context;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private HandlerThread handlerThread;
    private Handler handler;
    private String cameraId;
    private ImageReader imageReader;
    /**
     * targetWidth and targetHeight are the frame size delivered to the listener, set by
     * startStream; 0 in either disables letterboxing.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * Holds a PixelFormatDji value, which toImageFormat turns into an ImageFormat when the reader
     * is created.
     */
    private int format;
    /**
     * Set by startStream and cleared by stopPreview; while it is false, createPreviewSession does
     * nothing and frames are dropped.
     */
    private boolean running = false;
    /**
     * Fair lock: waiting threads acquire it in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private PreviewFrameListener frameListener = null;
    /**
     * Set true only for a front-facing lens in loadCameraResources; isOpened returns this flag.
     */
    private boolean reversed = false;
    /**
     * Defaults from the lens facing and can be overridden by setMirrorValue; mirrorVertical
     * follows screen rotation 270.
     */
    private boolean mirrorHorizontal = false;
    private boolean mirrorVertical = false;
    private String cameraName;
    /**
     * minFps and maxFps come from resources per lens facing and are only returned by their
     * getters; the capture request uses its own fixed range.
     */
    private int minFps;
    private int maxFps;
    private final FpsCounter logTimer;
    private long lastFrameTime;

    /**
     * While it is null, isAdaptationEnabled returns false; any non-null value makes that method
     * and the frame path throw.
     */
    private CameraListener frameFilter;

    /**
     * Written by the device callbacks and read by the frame listener, both on the handler thread,
     * and by nothing else here.
     */
    private AtomicBoolean openedState = new AtomicBoolean(false);
    private ExecutorService executor = null;

    /**
     * Guards only setFrameFilter.
     */
    private final Object stateLock = new Object();

    /**
     * Surface rotation constant last passed to setPreviewModeValue.
     */
    private int screenRotation = 0;

    /**
     * Angle from calculateRotationDegree (0, 90, 180 or 270), applied to frames only when
     * adaptation is enabled.
     */
    private int rotationDegree = 0;

    /**
     * captureWidth and captureHeight are the ImageReader size: the target size, or the target with
     * width and height swapped when needsDimensionSwap holds.
     */
    private int captureWidth;

    private int captureHeight;

    public Camera2Controller(Context context, String cameraId) {
        this.cameraId = cameraId;
        // Keeping the application context prevents a long-lived controller from holding the
        // caller's activity. A failed characteristics lookup is only logged, and the name and fps
        // limits then stay at their defaults.
        this.context = context.getApplicationContext();
        if (cameraManager == null) {
            cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        }
        if (characteristics == null) {
            try {
                characteristics = cameraManager.getCameraCharacteristics(this.cameraId);
            } catch (CameraAccessException e) {
                Logger.logInfo(TAG, "getCameraCharacteristics CameraAccessException " + e.toString());
            } catch (Exception e) {
                Logger.logInfo(TAG, "getCameraCharacteristics Exception " + e.toString());
            }
        }
        loadCameraResources();
        logTimer = new FpsCounter("Camera[" + this.cameraId + "] Capture");
    }

    /**
     * Swapping makes the reader capture the shape that a 90 or 270 degree turn converts into the
     * target: a 1280x720 target with a swap gives a 720x1280 reader. Must run before
     * createPreviewSession, which reads captureWidth and captureHeight.
     */
    private void applyCaptureResolution() {
        boolean shouldSwap = needsDimensionSwap(rotationDegree);
        if (shouldSwap) {
            captureWidth = targetHeight;
            captureHeight = targetWidth;
        } else {
            captureWidth = targetWidth;
            captureHeight = targetHeight;
        }
        Logger.logInfo(TAG, "applyCaptureResolutionForRotation: target=" + targetWidth + "x"
                + targetHeight + ", capture=" + captureWidth + "x" + captureHeight
                + ", degree=" + rotationDegree + "°, swap=" + shouldSwap);
    }

    private int calculateRotationDegree() {
        if (characteristics == null) {
            Logger.logWarning(TAG, "calculateRotationDegree: mCameraCharacteristics is null");
            return 0;
        }
        // A missing sensor orientation is treated as 90 degrees, and a missing lens facing below
        // as back.
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (sensorOrientation == null) {
            Logger.logWarning(TAG, "calculateRotationDegree: SENSOR_ORIENTATION is null");
            sensorOrientation = 90;
        }
        int displayRotation = 0;
        // Values outside 1 to 3 count as 0 degrees here, but only exactly 0 gets the extra 180
        // degrees further down.
        switch (screenRotation) {
            case 1:
                displayRotation = 90;
                break;
            case 2:
                displayRotation = 180;
                break;
            case 3:
                displayRotation = 270;
                break;
            default:
                displayRotation = 0;
                break;
        }

        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (lensFacing == null) {
            lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        }

        int result;

        // Front lens: (360 - (sensor + display) % 360) % 360; back lens: (sensor - display + 360)
        // % 360. Examples: back, sensor 90, display 270 gives 180; front, sensor 270, display 90
        // gives 0.
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            result = (360 - (sensorOrientation + displayRotation) % 360) % 360;
        } else {
            result = (sensorOrientation - displayRotation + 360) % 360;
        }

        // Screen rotation 0 adds 180 degrees: a back lens with sensor 90 gives 90, then 270; a
        // front lens with sensor 270 gives 90, then 270.
        if (screenRotation == Surface.ROTATION_0) {
            result = (result + 180) % 360;
        }

        Logger.logInfo(TAG, "calculateRotationDegree: sensorOrientation=" + sensorOrientation
                + ", screenRotation=" + screenRotation + "(" + displayRotation + "°), lensFacing="
                + (lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? "FRONT" : "BACK")
                + ", result=" + result + "°"
                + (screenRotation == Surface.ROTATION_0 ? " (with 180° correction for portrait)" : ""));
        return result;
    }

    /**
     * Called from onOpened, startStream and restartPreviewForRotation; it needs cameraDevice set
     * and the capture size already computed.
     */
    private void createPreviewSession() {
        if (!running) {
            return;
        }
        // A reader is only created when none exists, so a new capture size takes effect only after
        // the old reader is closed, as close and restartPreviewForRotation do.
        if (imageReader == null) {
            // With adaptation off, the format comes from the caller's PixelFormatDji value; any
            // value other than MJPEG or YUV420P yields ImageFormat.UNKNOWN.
            int imageFormat = isAdaptationEnabled()
                    ? ImageFormat.YUV_420_888
                    : toImageFormat(this.format);
            imageReader = ImageReader.newInstance(captureWidth, captureHeight, imageFormat, 2);
            imageReader.setOnImageAvailableListener(imageListener, this.handler);
        }
        try {
            // Record template with automatic control; the exposure target range is fixed at 30 to
            // 30 fps whatever minFps and maxFps hold.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(30, 30));
            requestBuilder.addTarget(imageReader.getSurface());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On API 28 and later, session callbacks arrive on the main executor while
        // repeating-request callbacks and frames use the handler thread; older releases use the
        // list-based call with everything on the handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ArrayList<OutputConfiguration> outputConfigurationList = new ArrayList<>();
            try {
                outputConfigurationList.add(new OutputConfiguration(imageReader.getSurface()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Executor cameraExecutor = context.getMainExecutor();

            CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Logger.logInfo(TAG, "onConfigured");
                    captureSession = session;
                    // The request is built and started only once the session is configured, and
                    // from then on it streams repeatedly into the reader surface.
                    CaptureRequest previewReq = requestBuilder.build();
                    try {
                        captureSession.setRepeatingRequest(previewReq, captureCallback, handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.logError(TAG, "onConfigureFailed");
                }
            };
            SessionConfiguration sessionConfiguration = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputConfigurationList,
                    cameraExecutor,
                    stateCallback
            );

            try {
                cameraDevice.createCaptureSession(sessionConfiguration);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Logger.logError(TAG, "createCaptureSession fail");
            }

        } else {
            List<Surface> surfaceList = new ArrayList<>();
            surfaceList.add(imageReader.getSurface());
            try {
                cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        Logger.logInfo(TAG, "onConfigured");
                        captureSession = session;
                        // Continuous-picture autofocus is set only on this pre-API-28 path.
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        CaptureRequest previewReq = requestBuilder.build();
                        try {
                            captureSession.setRepeatingRequest(previewReq, captureCallback, handler);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError(TAG, "setRepeatingRequest Exception");
                        }
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Logger.logError(TAG, "onConfigureFailed");
                    }
                }, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list if the manager, characteristics, stream map, sizes or formats are
     * unavailable. Each output size is paired with each output format, so 5 sizes and 3 formats
     * give 15 entries; formats that map to the same pixel format produce repeated triples.
     */
    private ArrayList<CameraParamDji> buildParameterList() {
        Size[] sizes = null;
        int[] formats = null;
        ArrayList<CameraParamDji> list = new ArrayList<>();
        if (null != cameraManager) {
            if (characteristics == null) {
                try {
                    characteristics = cameraManager.getCameraCharacteristics(cameraId);
                } catch (CameraAccessException e) {
                    Logger.logInfo(TAG, "getParameters getCameraCharacteristics CameraAccessException " + e.toString());
                } catch (Exception e) {
                    Logger.logInfo(TAG, "getParameters getCameraCharacteristics Exception " + e.toString());
                }
            }
            if (null != characteristics) {
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (null != map) {
                    sizes = map.getOutputSizes(ImageReader.class);
                    formats = map.getOutputFormats();
                    if (null != sizes && null != formats && sizes.length > 0) {
                        // Arrays.asList is backed by sizes, so the array itself is sorted.
                        // Ordering is by height only, and equal heights keep their original order
                        // because Collections.sort is stable.
                        List<Size> sizeList = Arrays.asList(sizes);
                        Collections.sort(sizeList, new Comparator<Size>() {
                            @Override
                            public int compare(Size o1, Size o2) {
                                return o1.getHeight() - o2.getHeight();
                            }
                        });

                        for (Size size : sizeList) {
                            for (Integer format : formats) {
                                int formatVal = format.intValue();
                                CameraParamDji camera = new CameraParamDji();
                                camera.width = size.getWidth();
                                camera.height = size.getHeight();
                                camera.pixelFormat = toCameraPixelFormat(format.intValue());
                                camera.reserved = 0;
                                Logger.logInfo(TAG, "getParameters size.getWidth() " + size.getWidth() + " size.getHeight() " + size.getHeight() + "  format " + formatVal);

                                list.add(camera);
                            }
                        }
                    }
                }
            }
        }
        Logger.logInfo(TAG, "getParameters list length: " + list.size());
        return list;
    }

    /**
     * YV12 and YUV_420_888 map to YUV420P; JPEG and every other format map to unknown.
     */
    private int toCameraPixelFormat(int format) {
        switch (format) {
            case ImageFormat.JPEG:
                break;
            case ImageFormat.YV12:
            case ImageFormat.YUV_420_888:
                return PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue();
            default:
                return PixelFormatDji.CAM_PIX_FMT_UNKNOW.getValue();
        }
        return PixelFormatDji.CAM_PIX_FMT_UNKNOW.getValue();
    }

    /**
     * Opposite direction, for the reader format: only MJPEG and YUV420P are recognised, and
     * anything else gives ImageFormat.UNKNOWN.
     */
    private int toImageFormat(int format) {
        if (format == PixelFormatDji.CAM_PIX_FMT_MJPEG.getValue()) {
            return ImageFormat.JPEG;
        }
        if (format == PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue()) {
            return ImageFormat.YUV_420_888;
        }
        return ImageFormat.UNKNOWN;
    }

    /**
     * Back and front lenses start unmirrored, and a front lens also sets reversed. Any other
     * facing starts mirrored and has the camera id appended to its name.
     */
    private void loadCameraResources() {
        if (null != context && null != characteristics) {
            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            switch (facing) {
                case CameraCharacteristics.LENS_FACING_BACK:
                    mirrorHorizontal = false;
                    cameraName = context.getResources().getString(ResStrings.rear);
                    minFps = context.getResources().getInteger(IntRes.rear_min_fps);
                    maxFps = context.getResources().getInteger(IntRes.rear_max_fps);
                    break;
                case CameraCharacteristics.LENS_FACING_FRONT:
                    mirrorHorizontal = false;
                    cameraName = context.getResources().getString(ResStrings.front);
                    minFps = context.getResources().getInteger(IntRes.front_min_fps);
                    maxFps = context.getResources().getInteger(IntRes.front_max_fps);

                    reversed = true;
                    break;
                default:
                    mirrorHorizontal = true;
                    cameraName = context.getResources().getString(ResStrings.external) + cameraId;
                    minFps = context.getResources().getInteger(IntRes.external_min_fps);
                    maxFps = context.getResources().getInteger(IntRes.external_max_fps);
                    break;
            }
        }
    }

    /**
     * Returns false whenever frameFilter is null, so in that state every caller takes its
     * non-adaptation branch.
     */
    private boolean isAdaptationEnabled() {
        if (null != frameFilter) {
            // a non-null frame filter is not supported
            throw new NullPointerException();
        }
        return false;
    }

    /**
     * True only with adaptation on, a 90 or 270 degree turn and a non-square target; a square
     * target keeps its shape when turned.
     */
    private boolean needsDimensionSwap(int degree) {
        return isAdaptationEnabled()
                && (degree == 90 || degree == 270)
                && targetWidth != targetHeight;
    }

    /**
     * The permission check is suppressed, so the caller must already hold the camera permission; a
     * SecurityException falls into the generic catch and is only logged.
     */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        // The handler thread must exist first because openCamera delivers deviceStateCallback on
        // it.
        startHandlerThread();
        try {
            cameraManager.openCamera(cameraId, deviceStateCallback, this.handler);
            Logger.logInfo(TAG, "openCamera success camera: " + cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Logger.logError(TAG, "openCamera fail e: " + e.toString());
        } catch (Exception e2) {
            Logger.logError(TAG, "openCamera fail e: " + e2.toString());
        }
    }

    /**
     * Releases the session and reader under the lock so that no frame is in progress. The device
     * stays open and the session is rebuilt at the new capture size; with no device, the camera is
     * opened and onOpened builds the session.
     */
    private void restartPreviewForRotation() {
        lock.lock();
        try {
            if (captureSession != null) {
                try {
                    captureSession.close();
                } catch (Exception e) {
                    Logger.logWarning(TAG, "restartPreviewForRotation close session: " + e);
                }
                captureSession = null;
            }
            if (imageReader != null) {
                // The listener is detached before closing so that no late callback reaches a
                // closed reader.
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
                imageReader = null;
            }
        } finally {
            lock.unlock();
        }
        applyCaptureResolution();
        if (cameraDevice != null) {
            createPreviewSession();
        } else {
            openCamera();
        }
    }

    /**
     * Returns the input unchanged for null, 0 or an unsupported angle such as 45. Returns null if
     * a rotation throws, for example when data is shorter than three planes; the caller treats
     * null as failure.
     */
    private byte[] rotateYuv420(byte[] data, int width, int height, int degrees) {
        if (data == null || degrees == 0) {
            return data;
        }
        long startTime = SystemClock.uptimeMillis();
        try {
            byte[] result = null;
            int newWidth = width;
            int newHeight = height;

            switch (degrees) {
                case 90:
                    result = rotate90(data, width, height);
                    newWidth = height;
                    newHeight = width;
                    break;
                case 180:
                    result = rotate180(data, width, height);
                    break;
                case 270:
                    result = rotate270(data, width, height);
                    newWidth = height;
                    newHeight = width;
                    break;
                default:
                    Logger.logWarning(TAG, "rotateYuv420: Unsupported rotation degree: " + degrees);
                    return data;
            }

            long rotationTime = SystemClock.uptimeMillis() - startTime;
            Logger.logInfo(TAG, "rotateYuv420: Rotated " + degrees + "° in " + rotationTime + "ms, " +
                    "size changed from " + width + "x" + height + " to " + newWidth + "x" + newHeight);

            return result;
        } catch (Exception e) {
            Logger.logError(TAG, "rotateYuv420: Exception during rotation: " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clockwise turn of each of the three 4:2:0 planes, keeping plane order; output width is the
     * input height. Assumes even width and height, so that uvSize equals the chroma plane size.
     */
    private byte[] rotate90(byte[] data, int width, int height) {
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] result = new byte[ySize + uvSize * 2];

        int pos = 0;

        // Each output row is one input column read bottom to top: for a 4x2 luma plane the first
        // output row is data[4], data[0].
        for (int col = 0; col < width; col++) {
            for (int row = height - 1; row >= 0; row--) {
                result[pos++] = data[row * width + col];
            }
        }

        int chromaWidth = width / 2;
        int chromaHeight = height / 2;

        for (int col = 0; col < chromaWidth; col++) {
            for (int row = chromaHeight - 1; row >= 0; row--) {
                // row * width / 2 equals row * chromaWidth when width is even.
                result[pos++] = data[ySize + row * width / 2 + col];
            }
        }

        // Jumps to the second chroma plane; for even dimensions this is exactly where the first
        // chroma loop stopped.
        pos = ySize + uvSize;
        for (int col = 0; col < chromaWidth; col++) {
            for (int row = chromaHeight - 1; row >= 0; row--) {
                result[pos++] = data[ySize + uvSize + row * width / 2 + col];
            }
        }

        return result;
    }

    /**
     * Reverses each plane separately; reversing the whole buffer would swap the order of the
     * planes.
     */
    private byte[] rotate180(byte[] data, int width, int height) {
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] result = new byte[ySize + uvSize * 2];

        int pos = 0;
        for (int i = ySize - 1; i >= 0; i--) {
            result[pos++] = data[i];
        }
        for (int i = uvSize - 1; i >= 0; i--) {
            result[pos++] = data[ySize + i];
        }
        for (int i = uvSize - 1; i >= 0; i--) {
            result[pos++] = data[ySize + uvSize + i];
        }

        return result;
    }

    private byte[] rotate270(byte[] data, int width, int height) {
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] result = new byte[ySize + uvSize * 2];

        int pos = 0;

        // Counter-clockwise turn: input columns are read right to left, each top to bottom, so for
        // a 4x2 luma plane the first output row is data[3], data[7].
        for (int col = width - 1; col >= 0; col--) {
            for (int row = 0; row < height; row++) {
                result[pos++] = data[row * width + col];
            }
        }

        int chromaWidth = width / 2;
        int chromaHeight = height / 2;

        for (int col = chromaWidth - 1; col >= 0; col--) {
            for (int row = 0; row < chromaHeight; row++) {
                result[pos++] = data[ySize + row * width / 2 + col];
            }
        }

        pos = ySize + uvSize;
        for (int col = chromaWidth - 1; col >= 0; col--) {
            for (int row = 0; row < chromaHeight; row++) {
                result[pos++] = data[ySize + uvSize + row * width / 2 + col];
            }
        }

        return result;
    }

    /**
     * Reports reversed, which is true only for a front-facing lens; it does not read openedState.
     */
    @Override
    public boolean isOpened() {
        return reversed;
    }

    /**
     * Opens the device without setting running, so onOpened skips session creation until
     * startStream is called.
     */
    @Override
    public Camera2 prepare() {
        openCamera();
        Logger.logInfo(TAG, "open cameraId: " + cameraId);
        return this;
    }

    @Override
    public Camera2 stopPreview() {
        Logger.logInfo(TAG, "stopPreview camera: " + cameraId);
        // running is cleared before close so that frames arriving during teardown are dropped.
        running = false;
        close();
        return this;
    }

    /**
     * Waits up to one second for queued tasks, then forces shutdown; an interrupt also forces it.
     */
    private void shutdownExecutor() {
        if (executor != null && !executor.isShutdown()) {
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

    /**
     * Stops the executor before taking the lock. The reader is closed before the session and the
     * device so frame callbacks stop first. Any exception is logged and skips the remaining steps,
     * but the lock is always released. running is left unchanged.
     */
    @Override
    public Camera2 close() {
        Logger.logInfo(TAG, "close cameraId: " + cameraId);
        shutdownExecutor();
        lock.lock();
        try {
            lastFrameTime = 0;
            if (null != logTimer) {
                logTimer.reset();
            }

            if (null != imageReader) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
                imageReader = null;
            }

            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }

            // onCameraClosed fires only if a device was actually open.
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
                Logger.logInfo(TAG, "camera onClosed  ");
                if (null != cameraListener) {
                    cameraListener.onCameraClosed();
                }
            }
            // Stopping the handler thread last means the next openCamera starts a fresh one.
            stopHandlerThread();
        } catch (Exception e) {
            Logger.logError(TAG, "close camera error  " + e.toString());
        } finally {
            lock.unlock();
        }
        return this;
    }

    @Override
    public void setPreviewCallback(PreviewFrameListener listener) {
        this.frameListener = listener;
    }

    /**
     * Creates the thread and handler only if they are missing, so repeated opens share one thread
     * until stopHandlerThread.
     */
    private void startHandlerThread() {
        if (null == handlerThread) {
            handlerThread = new HandlerThread("AspCamera " + this.cameraId);
            handlerThread.start();
        }
        if (null == this.handler) {
            this.handler = new Handler(this.handlerThread.getLooper());
        }
    }

    /**
     * width and height are the delivered frame size, and format is a PixelFormatDji value. While
     * the device is open, an existing reader is kept, so a new size takes effect only after close
     * has released it.
     */
    @Override
    public Camera2 startStream(int width, int height, int format) {
        Logger.logInfo(TAG, "startPreview camera: " + cameraId + " target: " + width + "x" + height);
        lock.lock();
        try {
            running = true;
            this.targetWidth = width;
            this.targetHeight = height;
            this.format = format;
            // Computed before either branch because both end in createPreviewSession, which reads
            // the capture size.
            applyCaptureResolution();
            if (cameraDevice == null) {
                openCamera();
            } else {
                createPreviewSession();
            }
        } catch (Exception e) {
            Logger.logError(TAG, "startPreview error " + e.toString());
        } finally {
            lock.unlock();
        }
        return this;
    }

    private void stopHandlerThread() {
        if (null != this.handler) {
            // Pending messages are removed first, then quitSafely lets the looper finish what it
            // is already handling.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        if (null != this.handlerThread) {
            this.handlerThread.quitSafely();
            this.handlerThread = null;
        }
    }

    @Override
    public int getMaxFps() {
        return this.maxFps;
    }

    /**
     * Accepts only null and then does nothing; frameFilter keeps its current value.
     */
    @Override
    public void setFrameFilter(CameraListener frameFilter) {
        synchronized (stateLock) {
            if (null != frameFilter) {
                // a non-null frame filter is not supported
                throw new NullPointerException();
            }
        }
    }

    @Override
    public String getName() {
        return cameraName;
    }

    @Override
    public ArrayList<CameraParamDji> getParameters() {
        ArrayList<CameraParamDji> list = buildParameterList();
        // The label reads Original whenever frameFilter is null.
        Logger.logInfo(TAG, "getParameters [" + (isAdaptationEnabled() ? "Adaptation" : "Original") + "]: returning " + list.size() + " parameters");
        return list;
    }

    /**
     * mode is a Surface rotation constant. A rebuild happens only when the swap decision changes,
     * for example 0 to 90 degrees with a non-square target and adaptation on. Going from 90 to 270
     * keeps the capture size and changes only the per-frame rotation; with adaptation off, no
     * rebuild happens.
     */
    @Override
    public void setPreviewModeValue(int mode) {
        int oldDegree = rotationDegree;
        screenRotation = mode;
        // Vertical mirroring is on only for rotation 270.
        mirrorVertical = (mode == Surface.ROTATION_270);
        rotationDegree = calculateRotationDegree();
        Logger.logInfo(TAG, "setScreenRotation: rotation=" + mode
                + ", TB-mirror=" + mirrorVertical + ", rotationDegree=" + rotationDegree + "°");
        if (running && targetWidth > 0 && targetHeight > 0) {
            boolean oldNeedsSwap = needsDimensionSwap(oldDegree);
            boolean newNeedsSwap = needsDimensionSwap(rotationDegree);
            if (oldNeedsSwap != newNeedsSwap) {
                Logger.logInfo(TAG, "setScreenRotation: capture swap toggled, rebuilding preview pipeline");
                restartPreviewForRotation();
            }
        }
    }

    @Override
    public void setLifecycleListener(CameraLifecycleListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    @Override
    public void setMirrorValue(boolean value) {
        // Overrides the facing-based default; the frame listener reads it for every frame.
        this.mirrorHorizontal = value;
    }

    @Override
    public int getMinFps() {
        return this.minFps;
    }

    // Packs the image planes into one buffer: Y, then V, then U.
    private static byte[] imageToYuv420(Image image) {
        // Expects YUV_420_888 with even dimensions. getBitsPerPixel gives 12, so the buffer is 1.5
        // bytes per pixel: 640x480 gives 307200 luma bytes, two 76800-byte chroma planes and
        // 460800 in all.
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = width * height / 4;

        Image.Plane[] planes = image.getPlanes();

        byte[] result = new byte[ySize * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        byte[] uBytes = new byte[uvSize];
        byte[] vBytes = new byte[uvSize];

        int yIndex = 0;
        int uIndex = 0;
        int vIndex = 0;

        for (int i = 0; i < planes.length; i++) {
            int pixelsStride = planes[i].getPixelStride();
            int rowStride = planes[i].getRowStride();

            ByteBuffer buffer = planes[i].getBuffer();
            // Copies the whole plane, row padding included, so rowStride and pixelStride can be
            // applied by index.
            byte[] bytes = new byte[buffer.capacity()];
            buffer.get(bytes);

            if (i == 0) {
                int srcIndex = 0;
                // Copies width bytes per luma row and skips the rowStride padding.
                for (int row = 0; row < height; row++) {
                    System.arraycopy(bytes, srcIndex, result, yIndex, width);
                    srcIndex = srcIndex + rowStride;
                    yIndex = yIndex + width;
                }
            } else {
                byte[] outBytes = (i == 1 ? uBytes : vBytes);
                int srcIndex = 0;
                // Takes every pixelStride-th byte, so planar (stride 1) and interleaved (stride 2)
                // sources both yield tightly packed planes; plane 1 fills uBytes and plane 2 fills
                // vBytes.
                for (int row = 0; row < height / 2; row++) {
                    for (int col = 0; col < width / 2; col++) {
                        outBytes[i == 1 ? uIndex : vIndex] = bytes[srcIndex];
                        if (i == 1) {
                            uIndex++;
                        } else {
                            vIndex++;
                        }
                        srcIndex += pixelsStride;
                    }
                    // Each chroma row restarts at a multiple of rowStride, which drops any padding
                    // after the last sample.
                    srcIndex = (row + 1) * rowStride;
                }
            }
        }

        System.arraycopy(vBytes, 0, result, yIndex, uvSize);
        System.arraycopy(uBytes, 0, result, yIndex + uvSize, uvSize);

        return result;
    }

    // Scales the frame to fit the target size, centred, with neutral chroma in the padding.
    private static byte[] applyLetterbox(byte[] src, int srcWidth, int srcHeight,
                                         int dstWidth, int dstHeight) {
        // Returns null on bad input; the caller then delivers the unscaled frame.
        if (src == null || srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return null;
        }
        int dstYSize = dstWidth * dstHeight;
        int dstUvSize = (dstWidth / 2) * (dstHeight / 2);
        byte[] dst = new byte[dstYSize + dstUvSize * 2];
        // Only the chroma area is pre-filled; luma stays 0, so the bars are black.
        Arrays.fill(dst, dstYSize, dst.length, (byte) 0x80);
        // Uniform scale that fits both dimensions: 640x480 into 1280x720 gives scale 1.5, a
        // 960x720 image, offsetX 160 and offsetY 0.
        double scale = Math.min((double) dstWidth / srcWidth, (double) dstHeight / srcHeight);
        // Sizes and offsets are forced even so the half-resolution chroma planes line up with
        // luma; 405 becomes 404, and any scaled size below 2 becomes 0 and fails.
        int fitWidth = (int) (srcWidth * scale) & ~1;
        int fitHeight = (int) (srcHeight * scale) & ~1;
        if (fitWidth <= 0 || fitHeight <= 0) {
            return null;
        }
        int offsetX = ((dstWidth - fitWidth) / 2) & ~1;
        int offsetY = ((dstHeight - fitHeight) / 2) & ~1;
        int srcUvSize = (srcWidth / 2) * (srcHeight / 2);
        copyScaledPlane(src, 0, srcWidth, srcHeight, dst, 0, dstWidth,
                offsetX, offsetY, fitWidth, fitHeight);
        // Chroma planes use half of every size and offset; in the example above, each 320x240
        // plane is scaled to 480x360 at (80, 0) in a 640-wide plane.
        copyScaledPlane(src, srcWidth * srcHeight, srcWidth / 2, srcHeight / 2,
                dst, dstYSize, dstWidth / 2,
                offsetX / 2, offsetY / 2, fitWidth / 2, fitHeight / 2);
        copyScaledPlane(src, srcWidth * srcHeight + srcUvSize, srcWidth / 2, srcHeight / 2,
                dst, dstYSize + dstUvSize, dstWidth / 2,
                offsetX / 2, offsetY / 2, fitWidth / 2, fitHeight / 2);
        return dst;
    }

    // Nearest-neighbour scaling of one plane into a region of the destination plane.
    private static void copyScaledPlane(byte[] src, int srcOffset, int srcWidth, int srcHeight,
                                        byte[] dst, int dstOffset, int dstStride,
                                        int dstX, int dstY, int dstWidth, int dstHeight) {
        // Nothing is written for an empty region.
        if (dstWidth <= 0 || dstHeight <= 0) {
            return;
        }
        // The source column for each destination column is computed once and reused for every row.
        // The division floors, so scaling 640 to 960 maps x = 1, 2, 3 to 0, 1, 2.
        int[] xMap = new int[dstWidth];
        for (int x = 0; x < dstWidth; x++) {
            xMap[x] = x * srcWidth / dstWidth;
        }
        for (int y = 0; y < dstHeight; y++) {
            int srcY = y * srcHeight / dstHeight;
            int srcRow = srcOffset + srcY * srcWidth;
            // dstStride is the full destination plane width, so dstX plus dstWidth must not exceed
            // it; no bounds are checked here.
            int dstRow = dstOffset + (dstY + y) * dstStride + dstX;
            for (int x = 0; x < dstWidth; x++) {
                dst[dstRow + x] = src[srcRow + xMap[x]];
            }
        }
    }

}
