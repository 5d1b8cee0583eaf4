/*
 * Supplies the current list of UdiskInfo entries through getCameraItems.
 */
package app.camera;

import java.util.List;

public interface CameraListProvider {
    List<UdiskInfo> getCameraItems();
}
