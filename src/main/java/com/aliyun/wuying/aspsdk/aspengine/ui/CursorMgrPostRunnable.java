package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.view.InputDevice;

/**
 * Posted to the cursor's view on a touch down and on a long press: looks again for an attached
 * mouse, since a device can come and go without a listener callback, and refreshes the cursor.
 */
public class CursorMgrPostRunnable implements Runnable {
    private final DesktopCursorController cursorMgr;

    public CursorMgrPostRunnable(DesktopCursorController cursorMgr) {
        this.cursorMgr = cursorMgr;
    }

    @Override
    public void run() {
        if (DesktopCursorController.getInputManager(cursorMgr) != null) {
            boolean mouse = false;
            for (int id : DesktopCursorController.getInputManager(cursorMgr).getInputDeviceIds()) {
                InputDevice device = DesktopCursorController.getInputManager(cursorMgr).getInputDevice(id);
                if (device != null && cursorMgr.hasFlag(device.getSources(), InputDevice.SOURCE_MOUSE)) {
                    mouse = true;
                    break;
                }
            }
            DesktopCursorController.changeMouseStatus(cursorMgr, mouse);
        }
        DesktopCursorController.refreshCursorVisibility(cursorMgr);
    }
}
