/*
 * Runs an on-device TensorFlow Lite classifier on frames grabbed from a video SurfaceView and
 * switches the scene mode from its output. start() checks device support, registers this object as
 * the SceneModeSwitcher surface provider, and starts a worker HandlerThread whose first message
 * loads the model. attachSurface schedules a capture on the main thread 300 ms later. PixelCopy
 * fills a 256x256 bitmap, and the main-thread callback turns it into normalized RGB floats in
 * inputBuffer and posts an inference message. The worker runs the model on that shared buffer and
 * passes the yes/no result to SceneModeSwitcher.switchScene, handling load, inference and release
 * one message at a time.
 */
package com.aliyun.wuying.prime;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.PixelCopy;
import android.view.SurfaceView;

import com.aliyun.wuying.enterprise.MyApplication;
import com.aliyun.wuying.sdlog.Log;

import app.scene.SceneModeSwitcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * A representation of mobile intelligence model of prime process.
 */
public class PrimeMobileIntelligence implements SceneModeSwitcher.SurfaceProvider {
    private static final String TAG = "WyMobileIntelligence";
    //模型文件
    private static final String MODEL_FILENAME = "scene_inferrer.tflite";
    //MSG
    private static final int MSG_LOAD_MODEL = 1;
    private static final int MSG_RUN_INFERENCE = 2;
    private static final int MSG_RELEASE_MODEL = 3;
    public GpuDelegate gpuDelegate = null;
    public Interpreter interpreter = null;
    public Handler mainHandler = null;
    /**
     * Written by onPixelCopyFinished on the main thread and read by runInference on the worker; it
     * holds 256x256 pixels row by row, with three floats (R, G, B) per pixel.
     */
    public float[] inputBuffer = new float[256 * 256 * 3];
    public HandlerThread workerThread = null;
    public Handler workerHandler = null;

    /**
     * 加载模型
     */
    public static void handleLoadModel(PrimeMobileIntelligence img) {
        img.loadModel();
    }

    /**
     * 推理模型
     */
    public static void handleInference(PrimeMobileIntelligence img) {
        img.runInference();
    }

    public static void handleRelease(PrimeMobileIntelligence img) {
        img.release();
    }

    /**
     * Runs on the main looper once PixelCopy finishes. Only a successful copy fills inputBuffer
     * and queues inference; the bitmap is recycled on both paths.
     */
    private void onPixelCopyFinished(long startTime, Bitmap[] bitmap, int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            double capturePeriod = (System.nanoTime() - startTime) / 1e6;
            long copy_nano_time_start = System.nanoTime();
            int[] argb = new int[256 * 256];
            bitmap[0].getPixels(argb, 0, 256, 0, 0, 256, 256);
            // Each pixel becomes three floats in 0..1 at i*3, i*3+1 and i*3+2, and alpha is
            // dropped. Example: pixel 0xFF804020 at i = 1 fills slots 3, 4 and 5 with 128/255 ≈
            // 0.502, 64/255 ≈ 0.251 and 32/255 ≈ 0.125.
            for (int i = 0; i < 256 * 256; ++i) {
                int v = argb[i];
                inputBuffer[i * 3] = ((v >> 16) & 0xFF) / 255.0f;
                inputBuffer[i * 3 + 1] = ((v >> 8) & 0xFF) / 255.0f;
                inputBuffer[i * 3 + 2] = (v & 0xFF) / 255.0f;
            }
            Log.d(TAG, "capture cost " + capturePeriod + "ms" + ", pre-process：" + (System.nanoTime() - copy_nano_time_start) / 1e6 + "ms");
            // Inference is queued to the worker rather than run here, which keeps the model off
            // the main thread.
            Message msg = Message.obtain(workerHandler,
                    MSG_RUN_INFERENCE);
            workerHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "copyResult not success");
        }
        if (!bitmap[0].isRecycled()) {
            bitmap[0].recycle();
            bitmap[0] = null;
        }
    }

    /**
     * Allocates a fresh 256x256 ARGB destination; PixelCopy scales the rect region of the surface
     * into it and calls back on the main looper. If anything throws, the bitmap is freed and the
     * scene is switched with false.
     */
    private void captureFrame(SurfaceView video_surface_view, Rect rect) {
        Bitmap[] bitmap = {null};
        try {
            long nano_time_start = System.nanoTime();
            bitmap[0] = Bitmap.createBitmap(256, 256,
                    Bitmap.Config.ARGB_8888);
            PixelCopy.OnPixelCopyFinishedListener _listener = copyResult -> onPixelCopyFinished(nano_time_start, bitmap, copyResult);
            // PixelCopy.request for a SurfaceView exists only from API 26 (O), matching the checks
            // in attachSurface and isSurfaceReady.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PixelCopy.request(video_surface_view, rect, bitmap[0], _listener, new Handler(Looper.getMainLooper()));
            }
        } catch (Exception e) {
            Log.e(TAG, "onCaptureEventCome: " + e.getMessage());
            if (bitmap[0] != null) {
                if (!bitmap[0].isRecycled()) {
                    bitmap[0].recycle();
                    bitmap[0] = null;
                }
            }
            SceneModeSwitcher.switchScene(false);
        }

    }

    @Override
    public void attachSurface(final SurfaceView video_surface_view, final Rect rect) {
        // No capture is scheduled until loadModel has produced an interpreter; the load runs
        // asynchronously on the worker, so calls arriving before it finishes are dropped.
        if (interpreter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.e(TAG, "invalid context: " + interpreter + ", VERSION: " + Build.VERSION.SDK_INT);
            return;
        }
        // The capture is posted to the main looper 300 ms later; mainHandler is created in
        // start(), which also queues the load that makes interpreter non-null.
        mainHandler.postDelayed(() -> captureFrame(video_surface_view, rect), 300);
    }

    @Override
    public boolean isSurfaceReady() {
        // Reports readiness only on API 26 or later, for device models not matching the two listed
        // strings, and where the TFLite GPU compatibility list accepts the device; start() does
        // nothing otherwise.
        boolean v = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (v) {
            if (Build.MODEL.contains("OPPO R11") || Build.MODEL.contains("OPD2301")) {
                v = false;
            } else {
                // The CompatibilityList is closed by try-with-resources right after the check.
                try (CompatibilityList compatList = new CompatibilityList()) {
                    v = compatList.isDelegateSupportedOnThisDevice();
                }
            }
        }
        if (!v) {
            Log.w(TAG, "onAiEnabled false, VERSION:" + Build.VERSION.SDK_INT);
        }
        return v;
    }

    /**
     * Closes the interpreter before the GPU delegate it was built with, and nulls each one, so a
     * repeated call does nothing and runInference returns early afterwards.
     */
    public final void release() {
        Log.i(TAG, "exit");
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
    }

    /**
     * run the inference
     */
    public final void runInference() {
        // Takes the shared buffer by reference; the interpreter check follows, so a release or
        // failed load turns this call into a no-op.
        final float[] inputVal = inputBuffer;
        if (interpreter == null) {
            return;
        }
        final long nano_time_start = System.nanoTime();
        // Interpreter.run is given a direct buffer in native byte order; at 4 bytes per float this
        // is 256*256*3*4 = 786,432 bytes.
        final ByteBuffer input = ByteBuffer.allocateDirect(inputVal.length * 4);
        input.order(ByteOrder.nativeOrder());
        final FloatBuffer inputTmp = input.asFloatBuffer();
        // Writing through the float view fills from index 0 and leaves the byte buffer's own
        // position at 0, so the interpreter reads the whole input.
        inputTmp.put(inputVal);
        // The model writes one row of two values; only the second one decides the scene, and the
        // first is only logged.
        float[][] prob = new float[1][2];
        interpreter.run(input, prob);
        final float startFlyingProb = prob[0][0];
        final float endFlyingProb = prob[0][1];
        // Strictly greater than: 0.5 yields false and 0.51 yields true.
        final boolean flying = endFlyingProb > 0.5;
        Log.i(TAG, "handle cost " + (System.nanoTime() - nano_time_start) / 1e6
                + "ms, probability: " + startFlyingProb + " " + endFlyingProb);
        SceneModeSwitcher.switchScene(flying);

    }

    /**
     * Adds the GPU delegate only when the device supports it and otherwise runs on CPU. On
     * IOException or RuntimeException interpreter stays null, so attachSurface and runInference
     * do nothing.
     */
    public final void loadModel() {
        try {
            long inittime_start = System.nanoTime();
            // The model is memory-mapped from the asset rather than read into a heap array.
            MappedByteBuffer buffer = loadModelBuffer(MyApplication.getAppContext(), MODEL_FILENAME);
            Interpreter.Options options = new Interpreter.Options();
            try (CompatibilityList compatibilityList = new CompatibilityList()) {
                if (compatibilityList.isDelegateSupportedOnThisDevice()) {
                    GpuDelegate.Options delegateOptions =
                            compatibilityList.getBestOptionsForThisDevice();
                    gpuDelegate = new GpuDelegate(delegateOptions);
                    options.addDelegate(gpuDelegate);
                } else {
                    Log.e(TAG, "gpu not supported on this device.");
                }
            }
            interpreter = new Interpreter(buffer, options);
            Log.i(TAG, "init cost " + (System.nanoTime() - inittime_start) / 1e6 + "ms");
        } catch (IOException | RuntimeException e) {
            // Also closes any delegate already created, so a failed load holds no GPU delegate and
            // a later load starts fresh.
            interpreter = null;
            if (gpuDelegate != null) {
                gpuDelegate.close();
                gpuDelegate = null;
            }
            Log.e(TAG, "construct " + this + ", error:" + e);
        }
    }

    public final MappedByteBuffer loadModelBuffer(Context context, String filename) throws IOException {
        //打开ASSET中的模型文件
        //以流的方式读取模型文件
        //以nio的方式导入数据
        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(filename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
             FileChannel fileChannel = inputStream.getChannel()) {
            // openFd gives a descriptor for the package file plus the asset's offset and length,
            // so mapping exactly that range yields only the model bytes; this works only for
            // assets stored uncompressed.
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // The mapping stays valid after try-with-resources closes the channel, stream and
            // descriptor, as documented for FileChannel.map.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * Start the worker thread.
     */
    public void start() {
        // On unsupported devices this returns silently, so the provider is never registered and no
        // model is loaded.
        if (!isSurfaceReady()) {
            return;
        }
        // Makes start() a no-op once any of the handlers or the thread exists, so a second call
        // cannot create another worker.
        if (mainHandler != null || workerThread != null || workerHandler != null) {
            return;
        }
        SceneModeSwitcher.setSurfaceProvider(this);
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                int type = msg.what;
                switch (type) {
                    case MSG_LOAD_MODEL:
                        handleLoadModel(PrimeMobileIntelligence.this);
                        break;
                    case MSG_RELEASE_MODEL:
                        handleRelease(PrimeMobileIntelligence.this);
                        break;
                    case MSG_RUN_INFERENCE:
                        handleInference(PrimeMobileIntelligence.this);
                        break;
                }
            }
        };
        // Loading is the first message on the worker looper, so inference messages posted later
        // queue behind it.
        Message msg = Message.obtain(workerHandler,
                MSG_LOAD_MODEL);
        workerHandler.sendMessage(msg);
    }

}
