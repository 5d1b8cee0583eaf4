package app.ids;

import com.aliyun.wuying.enterprise.R;

// String resource ids by name.
public final class ResStrings {
    public static final int allFilesAccessUnavailable = R.string.all_files_access_unavailable;
    public static final int rear = R.string.camera_rear;
    public static final int front = R.string.camera_front;
    public static final int external = R.string.camera_external;
    public static final int backCameraName = R.string.camera_rear;
    public static final int frontCameraName = R.string.camera_front;
    public static final int externalCameraName = R.string.camera_external;
}
