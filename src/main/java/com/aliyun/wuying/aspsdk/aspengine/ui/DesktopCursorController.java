/*
 * Drives a software cursor for a remote desktop stream: the constructor finds the CursorView,
 * hides the system pointer and starts watching input devices, while setAspEngine subscribes to the
 * engine's cursor events so that shape and position updates flow into that view. Whether the
 * cursor is visible depends only on mouseMode through updateCursorVisibility, and the view change
 * itself is posted to the main looper. Mouse attach and detach go through setMouseStatus, which
 * reports each change once to an optional IDeviceChangeListener as 1 or 2. The static helpers let
 * outside callers reach the private state, and dispose must run to drop both listener
 * registrations.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import app.engine.util.Logger;
import app.ids.ResourceIds;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.ICursorListener;
import com.aliyun.wuying.aspsdk.aspengine.IDeviceChangeListener;

/**
 * Receives remote cursor shape, move and hide events and draws them in an optional CursorView.
 * It also tracks whether a mouse is attached and watches single-finger touches for a 500 ms long
 * press.
 */
public class DesktopCursorController implements ICursorListener {
    /**
     * Engine whose cursor events reach this controller; setAspEngine only assigns it while a
     * CursorView exists.
     */
    private IASPEngine aspEngine = null;
    private View view = null;
    private Context context = null;
    /**
     * Bound to the looper of the thread that constructs the controller; input device callbacks are
     * delivered through it.
     */
    private Handler handler = new Handler();

    /**
     * Null when the controller was built without cursor view support, so every drawing call checks
     * it first.
     */
    private CursorView glCursorView = null;

    /**
     * The only input to updateCursorVisibility: true shows the cursor, false hides it.
     */
    private boolean mouseMode = false;
    private Vibrator vibrator = null;
    private InputManager inputManager = null;

    /**
     * Last reported mouse state, compared in setMouseStatus so that a repeated state is not
     * reported again.
     */
    private boolean mouseDeviceConnected = false;

    /**
     * Long-press tracking: set with the down point on ACTION_DOWN, then cleared with the
     * coordinates back to -1 once the press is cancelled or fires.
     */
    private boolean touchPressed = false;
    private float downX = -1f;
    private float downY = -1f;
    /**
     * Until this is true, handleTouchEvent only updates visibility and skips long-press tracking.
     */
    private boolean enabled = false;

    private IDeviceChangeListener deviceChangeListener;

    private InputManager.InputDeviceListener inputDeviceListener = new InputManager.InputDeviceListener() {
        // Id of the most recently added mouse, kept so that its removal can be recognised even if
        // the device can no longer be looked up by id.
        private int lastDeviceId = -1;

        @Override
        public void onInputDeviceAdded(int deviceId) {
            InputDevice device = inputManager.getInputDevice(deviceId);
            // Any added device clears the remembered id, so adding a non-mouse device after a
            // mouse forgets that mouse.
            lastDeviceId = -1;
            if (device != null && hasFlag(device.getSources(), InputDevice.SOURCE_MOUSE)) {
                lastDeviceId = deviceId;
                setMouseStatus(true);
                updateCursorVisibility();
            }
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            InputDevice device = inputManager.getInputDevice(deviceId);
            // Treated as a mouse removal if the device still reports a mouse source or its id
            // matches the last added mouse.
            if ((device != null && hasFlag(device.getSources(), InputDevice.SOURCE_MOUSE)) ||
                    (lastDeviceId != -1 && lastDeviceId == deviceId)) {
                setMouseStatus(false);
                updateCursorVisibility();
                lastDeviceId = -1;
            }
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
        }
    };
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 500 ms after ACTION_DOWN unless a move or release removed it first, then
            // resets the press state so that later moves are ignored.
            postToView(DesktopCursorController.this);

            downX = -1;
            downY = -1;
            touchPressed = false;
        }
    };

    private void registerInputListener() {
        if (inputManager == null) {
            inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        }
        inputManager.registerInputDeviceListener(inputDeviceListener, handler);
        // Catches mice already attached before registration; the loop stops at the first one,
        // because one mouse is enough to set the status.
        for (int deviceId : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(deviceId);
            if (hasFlag(device.getSources(), InputDevice.SOURCE_MOUSE)) {
                setMouseStatus(true);
                updateCursorVisibility();
                break;
            }
        }
    }

    /**
     * 输入变化监听
     */
    public void setDeviceChangeListener(IDeviceChangeListener listener) {
        this.deviceChangeListener = listener;
        // 已经存在的设备，立即通知
        if (listener != null) {
            // Reports the current state at once: 1 when a mouse is connected, 2 otherwise.
            listener.onDeviceStatusChange(mouseDeviceConnected ? 1 : 2);
        }
    }

    @SuppressLint("NewApi")
    public DesktopCursorController(View view, boolean cursorViewSupport) {
        this.view = view;
        context = view.getContext();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Logger.logInfo("DesktopMode", "this device hasVibrator: " + vibrator.hasVibrator());
        if (cursorViewSupport) {
            // The CursorView is looked up inside the given view and is used without a null check,
            // so it must exist there when cursorViewSupport is true.
            glCursorView = (CursorView) this.view.findViewById(ResourceIds.glCursorView);
            glCursorView.setVisibility(View.VISIBLE);
        }
        registerInputListener();
        
        // Hide system default pointer, use custom GLSurfaceView as software cursor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // A new ARGB_8888 bitmap has transparent pixels, so this 1x1 icon makes the system
                // pointer invisible over the view.
                Bitmap transparentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                PointerIcon nullPointer = PointerIcon.create(transparentBitmap, 0, 0);
                this.view.setPointerIcon(nullPointer);
            } catch (Exception e){
                Logger.logError("DesktopMode", e.toString());
            }
        }
    }

    private void updateCursorVisibility() {
        // 鼠标模式下显示，非鼠标模式下隐藏
        if (mouseMode) {
            showCursor();
        } else {
            hideCursor();
        }
    }

    public void resumeCursorView() {
        if (glCursorView != null) {
            glCursorView.onResume();
        }
    }

    private void setMouseStatus(boolean newStatus) {
        // 状态判断，避免重复上报
        if (mouseDeviceConnected != newStatus) {
            mouseDeviceConnected = newStatus;
            if (deviceChangeListener != null) {
                deviceChangeListener.onDeviceStatusChange(newStatus ? 1 : 2);
            }
            Logger.logDebug("DesktopMode", "onMouseDeviceStatusChange newStatus: " + newStatus);
        }
    }
    
    /**
     * Posts a CursorMgrPostRunnable for the given controller; nothing happens if it has no view.
     */
    public static void postToView(DesktopCursorController cursorMgr) {
        if (cursorMgr.view != null) {
            cursorMgr.view.post(new CursorMgrPostRunnable(cursorMgr));
        }
    }

    public static InputManager getInputManager(DesktopCursorController cursorMgr) {
        return cursorMgr.inputManager;
    }

    public static void changeMouseStatus(DesktopCursorController cursorMgr, boolean newStatus) {
        cursorMgr.setMouseStatus(newStatus);
    }

    public static void refreshCursorVisibility(DesktopCursorController cursorMgr) {
        cursorMgr.updateCursorVisibility();
    }

    public static Vibrator getVibrator(DesktopCursorController cursorMgr) {
        return cursorMgr.vibrator;
    }

    public static CursorView getGlCursorView(DesktopCursorController cursorMgr) {
        return cursorMgr.glCursorView;
    }

    /**
     * Each setter returns the value it has just assigned.
     */
    public static boolean setTouchPressed(DesktopCursorController cursorMgr, boolean touchPressed) {
        return cursorMgr.touchPressed = touchPressed;
    }

    public static float setDownX(DesktopCursorController cursorMgr, float downX) {
        return cursorMgr.downX = downX;
    }

    public static float setDownY(DesktopCursorController cursorMgr, float downY) {
        return cursorMgr.downY = downY;
    }


    /**
     * Requires every bit of flag, not just one: 0b0110 with flag 0b0010 gives true, and with flag
     * 0b0011 gives false.
     */
    public boolean hasFlag(int flagContained, int flag) {
        return (flagContained & flag) == flag;
    }

    /**
     * Losing focus changes nothing; regaining it makes the visibility match mouseMode again.
     */
    public void onFocusChange(boolean hasFocus) {
        if (hasFocus) {
            updateCursorVisibility();
        }
    }

    public void pauseCursorView() {
        if (glCursorView != null) {
            glCursorView.onPause();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // 只在鼠标模式下展示光标
    public void setMouseMode(boolean mouseMode) {
        this.mouseMode = mouseMode;
        Logger.logInfo("DesktopMode", "setMouseMode " + mouseMode);
        updateCursorVisibility();
    }

    public synchronized boolean handleTouchEvent(MotionEvent event) {
        // An event whose source is exactly the mouse shows the cursor even when mouseMode is
        // false.
        if(event.getSource() == InputDevice.SOURCE_MOUSE){
            showCursor();
        }else {
            updateCursorVisibility();
        }
        // 未开启功能，直接放过
        if (!enabled) {
            return false;
        }
        Logger.logDebug("DesktopMode","handleTouchEvent: " + event);
        // The raw action is compared, so pointer-indexed actions from a second finger match no
        // case and are ignored.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (view != null) {
                    view.post(new CursorMgrPostRunnable(this));
                }
                final float x = event.getX();
                final float y = event.getY();

                touchPressed = true;
                downX = x;
                downY = y;
                //touch down时，500毫秒后执行长按任务
                view.postDelayed(longPressRunnable, 500);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchPressed) {
                    // Movement beyond 5 px on either axis cancels the press: a down at (100,100)
                    // and a move to (104,106) gives a difference of 6 on y, which cancels.
                    if (Math.abs(event.getX() - downX) > 5 || Math.abs(event.getY() - downY) > 5) {
                        view.removeCallbacks(longPressRunnable);
                        touchPressed = false;
                        downX = -1;
                        downY = -1;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (touchPressed) {
                    view.removeCallbacks(longPressRunnable);
                    touchPressed = false;
                    downX = -1;
                    downY = -1;
                }
                break;
            }
        }
        // Always returns false, so the event is never consumed here and the caller keeps handling
        // it.
        return false;
    }
    
    public synchronized void setAspEngine(IASPEngine mASPEngine) {
        Logger.logInfo("DesktopMode", "setASPEngine " + mASPEngine + "glCursorView: " + glCursorView);
        // Without a CursorView nothing is registered and aspEngine stays null, so dispose has
        // nothing to unregister.
        if (glCursorView != null) {
            // When switching engines, the old one is unregistered before the new one is
            // registered, so cursor events come from a single engine at a time.
            if (aspEngine != null) {
                if (aspEngine != mASPEngine) {
                    aspEngine.unregisterCursorListener(this);
                    this.aspEngine = mASPEngine;
                    if (mASPEngine != null) {
                        mASPEngine.registerCursorListener(this);
                    }
                }
            } else {
                // Here aspEngine is null, so a null argument changes nothing and a non-null one is
                // stored and registered.
                if (this.aspEngine != mASPEngine) {
                    this.aspEngine = mASPEngine;
                    if (mASPEngine != null) {
                        mASPEngine.registerCursorListener(this);
                    }
                }
            }
        }
    }

    public synchronized void dispose() {
        Logger.logInfo("DesktopMode", "dispose " + aspEngine + "glCursorView: " + glCursorView);
        // Matches setAspEngine, which only registers while a CursorView exists.
        if (aspEngine != null && glCursorView != null) {
            aspEngine.unregisterCursorListener(this);
        }
        if(inputManager != null){
            inputManager.unregisterInputDeviceListener(inputDeviceListener);
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // dispose runs during finalization as well, so it can run twice; its unregister calls must
        // tolerate this.
        dispose();
    }

    private void hideCursor() {
        Logger.logInfo("DesktopMode", "hideCursorIcon cursor ");
        // Checks the current visibility to avoid posting a change when the view already has the
        // target state.
        if (glCursorView != null && glCursorView.getVisibility() != View.GONE) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    glCursorView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showCursor() {
        Logger.logInfo("DesktopMode", "showCursorIcon cursor " + null);
        if (glCursorView != null && glCursorView.getVisibility() != View.VISIBLE) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    glCursorView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onCursorBitmapUpdate(int hotX, int hotY, int width, int height, byte[] data, float themeScale) {
        // Reads data.length for the log, so data must not be null.
        Logger.logInfo("DesktopMode", String.format("onCursorBitmapUpdate: hotX:%d, hotY:%d, width:%d, height:%d, len:%d :", hotX, hotY, width, height, data.length));
        if (glCursorView != null) {
            glCursorView.setImage(hotX, hotY, width, height, data, themeScale);
        }
    }

    @Override
    public void onCursorHide() {
        Logger.logInfo("DesktopMode", "onCursorHide");
        // In mouse mode the remote hide request is ignored and the cursor stays visible.
        if (!mouseMode) {
            hideCursor();
        }
    }

    @Override
    public void onCursorReset() {
        // A reset only logs; the current image and position stay unchanged.
        Logger.logInfo("DesktopMode", "onCursorReset");
    }

    @Override
    public void onCursorMove(int x, int y) {
        if (glCursorView != null) {
            // Remote coordinates are passed to the view unchanged.
            glCursorView.setPosition(x, y);
        }
    }
}
