/*
 * Maps camera frame-rate integers from resources to named constants. The six Default and Limit
 * fields reuse the max ids instead of having resources of their own.
 */
package app.ids;

import com.aliyun.wuying.enterprise.R;

// Integer resource ids by name.
public final class IntRes {
    public static final int rear_min_fps = R.integer.camera_rear_min_fps;
    public static final int rear_max_fps = R.integer.camera_rear_max_fps;
    public static final int front_min_fps = R.integer.camera_front_min_fps;
    public static final int front_max_fps = R.integer.camera_front_max_fps;
    public static final int external_min_fps = R.integer.camera_external_min_fps;
    public static final int external_max_fps = R.integer.camera_external_max_fps;
    /**
     * Default and Limit both point at the max fps integer, so a camera's default rate always
     * equals its ceiling; changing that one resource moves both.
     */
    public static final int backCameraDefaultFps = R.integer.camera_rear_max_fps;
    public static final int backCameraFpsLimit = R.integer.camera_rear_max_fps;
    public static final int frontCameraDefaultFps = R.integer.camera_front_max_fps;
    public static final int frontCameraFpsLimit = R.integer.camera_front_max_fps;
    public static final int externalCameraDefaultFps = R.integer.camera_external_max_fps;
    public static final int externalCameraFpsLimit = R.integer.camera_external_max_fps;
}
