package app.camera;

/**
 * A storage volume that can be redirected: its name, its mount path and whether it is the
 * device's own storage.
 */
public class UdiskInfo {
    private final String name;
    private final String path;
    private final boolean internal;

    public UdiskInfo(String name, String path, boolean internal) {
        this.name = name;
        this.path = path;
        this.internal = internal;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isInternal() {
        return internal;
    }
}
