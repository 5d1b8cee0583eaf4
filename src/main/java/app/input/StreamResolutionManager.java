package app.input;

import app.cache.SharedPrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resolution and cloud scale of the running session.
 */
public class StreamResolutionManager {
    public static volatile StreamResolutionManager instance;

    public boolean autoScale = true;
    public boolean resizing = false;
    public boolean sizeLocked = false;
    public String desktopId = "";
    public int resolutionScale = 0;
    public int width;
    public int height;
    public int scaleSelection = 100;

    public static StreamResolutionManager getInstance() {
        if (instance == null) {
            synchronized (StreamResolutionManager.class) {
                if (instance == null) {
                    instance = new StreamResolutionManager();
                }
            }
        }
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getResolutionWidth() {
        return width;
    }

    public int getResolutionHeight() {
        return height;
    }

    public String getDesktopId() {
        return desktopId;
    }

    public void storeScaleSelection(int scale) {
        scaleSelection = scale;
        SharedPrefStore.getInstance().putInt("cloud_screen_scale_" + desktopId, scale);
    }

    public void saveDensityScale(int scale) {
        SharedPrefStore.getInstance().putInt("resolution_scale_" + desktopId, scale);
    }

    public List<String> getResolutionOptions() {
        return new ArrayList<>(Arrays.asList("1280x720", "1920x1080", "2560x1440"));
    }
}
