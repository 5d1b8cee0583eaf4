/*
 * Stand-in for the camera hardware behind camera2 under Robolectric, whose shadows open devices
 * and configure sessions but never fill a buffer. A repeating request's target surfaces are kept,
 * as the camera service keeps them; capture() then produces one frame into each of them, the way
 * the sensor pipeline queues a buffer into an ImageReader's surface, and an acquired image's
 * YUV_420_888 planes (as the native image would map them) hold that frame: a luma ramp shifted by
 * the frame number over neutral chroma. Listed in a test's @Config(shadows = ...).
 */
package camerahal;

import android.graphics.Canvas;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CameraHal {
    private static final List<Surface> targets = new ArrayList<>();
    private static int frameNumber;

    /** One frame into every surface of the running repeating request; returns how many. */
    public static int capture() {
        List<Surface> now;
        synchronized (targets) {
            frameNumber++;
            now = new ArrayList<>(targets);
        }
        for (Surface s : now) {
            s.unlockCanvasAndPost(s.lockCanvas(null));
        }
        return now.size();
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Override
        @Implementation(minSdk = 28)
        @SuppressWarnings("unchecked")
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws CameraAccessException {
            try {
                Collection<Surface> s = (Collection<Surface>) CaptureRequest.class.getMethod("getTargets").invoke(request);
                synchronized (targets) {
                    targets.clear();
                    targets.addAll(s);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Override
        @Implementation
        protected void close() {
            synchronized (targets) {
                targets.clear();
            }
            super.close();
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            int w = ((Image) image).getWidth();
            int h = ((Image) image).getHeight();
            int n;
            synchronized (targets) {
                n = frameNumber;
            }
            byte[] y = new byte[w * h];
            for (int i = 0; i < y.length; i++) {
                y[i] = (byte) (i % w + n);
            }
            byte[] chroma = new byte[(w / 2) * (h / 2)];
            java.util.Arrays.fill(chroma, (byte) 0x80);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> c = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            c.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 3);
            Array.set(planes, 0, c.newInstance(image, w, 1, ByteBuffer.wrap(y)));
            Array.set(planes, 1, c.newInstance(image, w / 2, 1, ByteBuffer.wrap(chroma.clone())));
            Array.set(planes, 2, c.newInstance(image, w / 2, 1, ByteBuffer.wrap(chroma)));
            return planes;
        }
    }
}
