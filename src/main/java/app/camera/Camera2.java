/*
 * Camera abstraction used by CameraItem. The caller sets mirror, preview mode, frame filter and
 * callbacks, then calls prepare, then startStream with a width, height and pixel format, and later
 * calls stopPreview and close.
 */
package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;

import java.util.ArrayList;

public interface Camera2 { //Camera2 : 相机的抽象层
    Camera2 close();

    String getName();

    int getMinFps();

    Camera2 stopPreview();

    Camera2 startStream(int width, int height, int pixelFormat);

    boolean isOpened();

    int getMaxFps();

    /**
     * Used by CameraItem's getParamList when no paramList was preset.
     */
    ArrayList<CameraParamDji> getParameters();

    void setFrameFilter(CameraListener frameFilter);

    void setMirrorValue(boolean mirror);

    void setPreviewModeValue(int previewMode);

    void setLifecycleListener(CameraLifecycleListener cameraLifecycleListener);

    void setPreviewCallback(PreviewFrameListener previewFrameListener);

    Camera2 prepare();
}
