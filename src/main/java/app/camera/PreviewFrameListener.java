/*
 * Callback that receives each preview frame's bytes and the camera that produced it.
 */
package app.camera;

public interface PreviewFrameListener {
    void onPreviewFrame(byte[] bytes, Camera2 camera);
}
