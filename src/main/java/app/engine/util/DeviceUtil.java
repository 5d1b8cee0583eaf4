package app.engine.util;

/**
 * Device quirks of the touch path. The other device checks live in AspEngineUtils.
 */
public class DeviceUtil {

    /**
     * XBH screens can drop the down of a touch and start it with a move.
     */
    public static boolean shouldFixMissingTouchDown() {
        return AspEngineUtils.isHongHeScreen();
    }
}
