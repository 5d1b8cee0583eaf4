/*
 * Keeps a process-wide scene listener and surface provider in static fields. switchScene turns its
 * boolean into a scene name and passes that name to the listener.
 */
package app.scene;

import android.graphics.Rect;
import android.view.SurfaceView;

/**
 * 场景模式切换器。
 * 保存场景监听器与 Surface 提供者，并分发场景切换通知。
 */
public class SceneModeSwitcher {

    public interface SurfaceProvider {
        void attachSurface(SurfaceView surface, Rect bounds);
        boolean isSurfaceReady();
    }

    public static SurfaceProvider surfaceProvider;

    public static void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    /** 通知监听器切换场景：true 为 SCENE_FOLDER，否则为 SCENE_DESKTOP */
    public static void switchScene(boolean enableGesture) {
        // With no listener set, the switch request is dropped silently.
        if (sceneListener != null) {
            sceneListener.onSceneChanged(enableGesture ? "SCENE_FOLDER" : "SCENE_DESKTOP");
        }
    }

    public interface SceneListener {
        void onSceneChanged(String scene);
    }

    public static SceneListener sceneListener;
}
