package app.stream.ui;

/**
 * The desktop's policy as the engine reports it (EngineListener.onPolicyUpdate).
 */
public class DesktopInfo {
    public String name;
    public String desktopId;
    public String clipboard;
    public int visualQuality = -1;
    public String displayMode;
    public String streamingMode;
    public String adminCustomPolicy;
    public String hibernation;
    public String restart;
    public String shutdown;
    public String statusMonitor;
    public String device;
    public String desktopManager;
    public String wuyingAssistant;
    public String wuyingKeeper;
    public String safeMenu;
    public String resolutionModel;
    public int resolutionWidth;
    public int resolutionHeight;
}
