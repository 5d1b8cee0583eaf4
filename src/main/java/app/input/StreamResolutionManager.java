/*
 * Shared per-process state of the session's resolution. Options are stored per desktop as 1-based
 * indexes into a fixed list. loadSavedResolution turns the stored option and scale back into
 * width, height and the size that fits this screen. It reads ScreenSizeUtil, so screen sizes
 * should be updated before it is called.
 */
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
    /**
     * Scale selection starts at 100 and is kept when no scale is stored for the desktop.
     */
    public int scaleSelection = 100;
    public int alignedWidth;
    public int alignedHeight;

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

    /**
     * Updates the field and stores it under a key that includes desktopId, so each desktop keeps
     * its own scale.
     */
    public void storeScaleSelection(int scale) {
        scaleSelection = scale;
        SharedPrefStore.getInstance().putInt("cloud_screen_scale_" + desktopId, scale);
    }

    /**
     * Writes the key that loadSavedResolution reads as a 1-based option index, so the value passed
     * should be such an index (1 to 3).
     */
    public void saveDensityScale(int scale) {
        SharedPrefStore.getInstance().putInt("resolution_scale_" + desktopId, scale);
    }

    public List<String> getResolutionOptions() {
        // List order fixes option numbers: 1 is 1280x720, 2 is 1920x1080 and 3 is 2560x1440.
        return new ArrayList<>(Arrays.asList("1280x720", "1920x1080", "2560x1440"));
    }

    /**
     * Reads the resolution option (1-based) and the scale stored for desktopId (the current ones
     * when none is stored) and the size the stream takes on this screen: the resolution scaled to
     * fit, keeping its aspect ratio.
     */
    public void loadSavedResolution() {
        int option = SharedPrefStore.getInstance().getInt("resolution_scale_" + desktopId, 0);
        // A stored 0, or a value past the list, leaves width and height unchanged.
        if (option > 0 && option <= getResolutionOptions().size()) {
            String[] size = getResolutionOptions().get(option - 1).split("x");
            width = Integer.parseInt(size[0]);
            height = Integer.parseInt(size[1]);
        }
        scaleSelection = SharedPrefStore.getInstance().getInt("cloud_screen_scale_" + desktopId, scaleSelection);
        alignedWidth = ScreenSizeUtil.screenWidth;
        alignedHeight = ScreenSizeUtil.screenHeight;
        // Without a known resolution or screen size, the aligned size stays equal to the raw
        // screen size.
        if (width > 0 && height > 0 && alignedWidth > 0 && alignedHeight > 0) {
            // The smaller ratio fits both sides: 2560x1440 on a 2340x1080 screen gives min(0.914,
            // 0.75) = 0.75, so 1920x1080.
            float scale = Math.min((float) alignedWidth / width, (float) alignedHeight / height);
            alignedWidth = Math.round(width * scale);
            alignedHeight = Math.round(height * scale);
        }
    }
}
