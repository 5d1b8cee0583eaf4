/*
 * Callbacks for a camera opening and closing, which CameraItem forwards to its state listener.
 */
package app.camera;

public interface CameraLifecycleListener {
    void onCameraOpened();

    void onCameraClosed();
}
