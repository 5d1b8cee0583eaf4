/*
 * Broadcasts settings and input to a set of cloud phone engines so they can be driven as one
 * group. Every public method locks the engines list, and that lock also guards the stored settings
 * and the started flag. Setting methods first record their value, then forward it to each
 * registered engine only while started is true. Input and command methods keep nothing and are
 * dropped while stopped. addEngine replays the recorded settings to each engine as it joins, so a
 * late engine matches the group, while startAllEngines and stopAllEngines only flip the flag that
 * gates forwarding.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.engine.util.Logger;
import com.aliyun.wuying.aspsdk.aspengine.ASPIMEType;
import com.aliyun.wuying.aspsdk.aspengine.AspSource;
import com.aliyun.wuying.aspsdk.aspengine.ClipboardDataType;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.IRemoteResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GroupController {

    /**
     * Registered CloudPhoneEngine objects, held in a raw list. The list itself is the lock for
     * every method here, so iteration and the settings fields below are only touched while holding
     * it, which keeps a concurrent add or remove from breaking an iteration in progress.
     */
    private final List engines = Collections.synchronizedList(new ArrayList());
    private final static String TAG = "GroupController";
    /**
     * Gates all forwarding: false until startAllEngines and reset by stopAllEngines. While false,
     * setters still record their values and addEngine still applies them, but nothing is broadcast
     * to engines already registered.
     */
    private boolean started = false;
    private boolean alignStreamResolution = false;
    private String guestOsType = "Android";

    private int localWindowWidth = 0;
    private int localWindowHeight = 0;
    private int groupWidth = 0;
    private int groupHeight = 0;
    private boolean desktopMode = false;
    private boolean mouseMode = false;

    /**
     * Video profile replayed to each new engine. Until setVideoProfile is called, a joining engine
     * receives width -1, height -1 and frame rate 0, always with a null result callback.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int videoFrameRate = 0;

    private int surfaceRotation = 0;
    private int imeStatus = 0;

    /**
     * Last values passed to sendClipboardContent, replayed to engines as they join. Before any
     * call, a new engine gets start 0, length 1 and null content.
     */
    private int clipboardStart = 0;
    private int clipboardLength = 1;
    private String clipboardContent = null;

    /**
     * IME type replayed to joining engines; the group begins with the cloud IME type.
     */
    private ASPIMEType imeType = ASPIMEType.ASP_IME_TYPE_CLOUD;

    /**
     * Registers an engine and brings it in line with the recorded settings, whether or not the
     * group is started. A null engine, an engine already present (compared by equals), or one
     * whose getASPEngine() returns null is ignored without logging.
     */
    public void addEngine(CloudPhoneEngine engine) {
        synchronized (engines) {
            if (engine != null && !engines.contains(engine)) {
                final IASPEngine aspEngine = engine.getASPEngine();
                // An engine without an ASP engine is not registered: the broadcasts would have
                // nothing to call on it.
                if (aspEngine != null) {
                    // Apply the current group settings to the newly added engine
                    aspEngine.setAlignStreamResolutionWithSurfaceSize(this.alignStreamResolution);
                    aspEngine.enableMouseMode(this.mouseMode);
                    aspEngine.enableDesktopMode(this.desktopMode);
                    aspEngine.setGuestOSType(this.guestOsType);
                    // The callback given to setVideoProfile is not kept, so the replay passes
                    // null.
                    aspEngine.setVideoProfile(this.videoWidth, this.videoHeight, this.videoFrameRate, null);
                    aspEngine.setGroupControllerSize(this.groupWidth, this.groupHeight);
                    aspEngine.setLocalWindowSize(this.localWindowWidth, this.localWindowHeight);
                    aspEngine.setSurfaceRotation(this.surfaceRotation);
                    aspEngine.setImeStatus(imeStatus);
                    aspEngine.setImeType(imeType);
                    aspEngine.sendClipboardContent(clipboardStart, clipboardLength, clipboardContent);

                    // The engine is added only after every settings call has run. A broadcast on
                    // another thread needs the same lock, so it can never reach this engine before
                    // it has the group settings.
                    engines.add(engine);
                    Logger.logInfo(TAG, "Engine added: " + engine.hashCode());
                }
            }

        }
    }

    /**
     * Records desktop mode for future engines and, only when started, pushes it to each registered
     * engine. The loop calls getASPEngine() with no null check, relying on the check made in
     * addEngine.
     */
    public void enableDesktopMode(boolean desktopMode) {
        synchronized (engines) {
            this.desktopMode = desktopMode;
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "enableDesktopMode: " + desktopMode);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().enableDesktopMode(desktopMode);
            }
        }
    }

    /**
     * 群控中开启/关闭鼠标模式
     */
    public boolean enableMouseMode(boolean mode) {
        // Same record-then-broadcast pattern. Returns false when stopped even though the new mode
        // was still stored and will reach engines added later, and true once every engine has been
        // called.
        synchronized (engines) {
            this.mouseMode = mode;
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "enableMouseMode: " + mode);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().enableMouseMode(mode);
            }
            return true;
        }
    }

    /**
     * Returns a snapshot copy taken under the lock, so callers may iterate or modify it without
     * the lock and without affecting the group. Engines added or removed afterwards are not
     * reflected in it.
     */
    public List getEngines() {
        synchronized (engines) {
            return new ArrayList(engines);
        }
    }

    /**
     * Drops every engine without calling anything on them. The recorded settings and the started
     * flag are kept, so engines added afterwards still receive the current settings.
     */
    public void removeAllEngine() {
        synchronized (engines) {
            engines.clear();
        }
    }

    /**
     * Removal compares by equals. A null or unregistered engine is a silent no-op, and only an
     * actual removal is logged.
     */
    public void removeEngine(CloudPhoneEngine engine) {
        synchronized (engines) {
            if (engine != null && this.engines.contains(engine)) {
                if (engines.remove(engine)) {
                    Logger.logInfo(TAG, "Engine removed: " + engine.hashCode());
                }
            }
        }
    }

    /**
     * Commands like this one are not stored. Called while stopped, they are lost, and engines
     * added later never receive them.
     */
    public void requestIFrame() {
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "requestIFrame");
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().requestIFrame();
            }
        }
    }

    /**
     * Pairs with suspendThumbnailDisplay. Neither is remembered, so an engine added after a
     * suspend is not suspended by the group.
     */
    public void resumeThumbnailDisplay() {
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "resumeThumbnailDisplay");
            Iterator iterator = engines.iterator();
            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().resumeThumbnailDisplay();
            }
        }
    }

    /**
     * 群控中下发粘贴板内容给云手机
     */
    public void sendClipboardContent(int start, int length, String content) {
        // Start, length and content are stored before the started check so that addEngine can
        // replay them. The same three values then go unchanged to each engine.
        synchronized (engines) {
            this.clipboardStart = start;
            this.clipboardLength = length;
            this.clipboardContent = content;
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "sendClipboardContent");
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendClipboardContent(start, length, content);
            }
        }
    }

    /**
     * 群控中下发粘贴板指令给云手机
     */
    public void sendClipboardType(ClipboardDataType type) {
        // Unlike the clipboard content, the clipboard command is not stored, so engines joining
        // later never get it.
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "sendClipboardType: " + type);
            Iterator iterator = engines.iterator();
            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendClipboardType(type);
            }
        }
    }

    /**
     * 群控中发送虚拟键盘
     */
    public void sendKeyboardEvent(KeyEvent event, IRemoteResult iRemoteResult) {
        // The same IRemoteResult instance is handed to every engine. Nothing is returned, so the
        // caller cannot tell whether the event was dropped because the group was stopped.
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "sendKeyboardEvent2: " + event);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendKeyboardEvent(event, iRemoteResult);
            }
        }
    }

    /**
     * Returns false when the event was dropped because the group is stopped. Returns true once
     * each engine's send was called; their results are not examined. With the group started and no
     * engines registered, the loop runs zero times and true is still returned.
     */
    public boolean sendKeyboardEvent(KeyEvent event) {
        synchronized (engines) {
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "sendKeyboardEvent: " + event);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendKeyboardEvent(event);
            }
            return true;
        }
    }

    /**
     * 群控中发送MouseEvent
     */
    public boolean sendMouseEvent(float eventX, float eventY, float wheelDeltaX, float wheelDeltaY, int buttonState, int action, int actionState) {
        // Coordinates, wheel deltas and states are passed unchanged to each engine, and the same
        // true/false rule as the boolean sendKeyboardEvent applies.
        synchronized (engines) {
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "sendMouseEvent4: " + eventX + ",y:" + eventY);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendMouseEvent(eventX, eventY, wheelDeltaX, wheelDeltaY, buttonState, action, actionState);
            }
            return true;
        }
    }

    /**
     * 群控中发送MouseEvent
     */
    public boolean sendMouseEvent(float eventX, float eventY, float wheelDeltaX, float wheelDeltaY,
                                  int buttonState, int action, int actionState, AspSource eventSource,
                                  boolean mouseModeEvent) {
        // Adds the event source and a per-event mouse-mode flag, both passed through unchanged.
        // The flag does not touch the group's recorded mouseMode.
        synchronized (engines) {
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "sendMouseEvent5: " + eventX + ",y:" + eventY);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendMouseEvent(eventX, eventY, wheelDeltaX, wheelDeltaY, buttonState, action, actionState, eventSource, mouseModeEvent);
            }
            return true;
        }
    }

    /**
     * The same MotionEvent object is handed to every engine in turn.
     */
    public boolean sendMouseEvent(MotionEvent motionEvent) {
        synchronized (engines) {
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "sendMouseEvent: " + motionEvent);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendMouseEvent(motionEvent);
            }
            return true;
        }
    }

    /**
     * The flag applies to this event only and is separate from the recorded mouseMode set through
     * enableMouseMode.
     */
    public boolean sendMouseEvent(MotionEvent motionEvent, boolean mouseModeEvent) {
        synchronized (engines) {
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "sendMouseEvent3: " + motionEvent + ",forceShowCursor:" + mouseModeEvent);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendMouseEvent(motionEvent, mouseModeEvent);
            }
            return true;
        }
    }

    /**
     * The single IRemoteResult is shared across all engines, and a stopped group gives the caller
     * no signal at all.
     */
    public void sendMouseEventWithResult(MotionEvent motionEvent, IRemoteResult iRemoteResult) {
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "sendMouseEvent2: " + motionEvent);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendMouseEvent(motionEvent, iRemoteResult);
            }
        }
    }

    /**
     * Touch counterpart of sendMouseEventWithResult, with the same shared callback and the same
     * silent drop when stopped.
     */
    public void sendTouchEvent(MotionEvent motionEvent, IRemoteResult iRemoteResult) {
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "sendTouchEvent event2: " + motionEvent);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendTouchEvent(motionEvent, iRemoteResult);
            }
        }
    }

    /**
     * 群控中发送TouchEvent
     */
    public boolean sendTouchEvent(int actionIndex, int[] pointerIds, MotionEvent multiTouchEvent) {
        // The action index and pointer id array are passed as given, so every engine sees the same
        // array instance.
        synchronized (engines) {
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "sendTouchEvent actionIndex: " + actionIndex + ",pointerIds:" + pointerIds + ",event:" + multiTouchEvent);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendTouchEvent(actionIndex, pointerIds, multiTouchEvent);
            }
            return true;
        }
    }

    /**
     * Single-event touch form; returns false only when the group is stopped.
     */
    public boolean sendTouchEvent(MotionEvent motionEvent) {
        synchronized (engines) {
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "sendTouchEvent event1: " + motionEvent);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().sendTouchEvent(motionEvent);
            }
            return true;
        }
    }

    /**
     * Stored and replayed on add like the other settings, and forwarded now only if started.
     */
    public void setAlignStreamResolutionWithSurfaceSize(boolean alignStreamResolution) {
        synchronized (engines) {
            this.alignStreamResolution = alignStreamResolution;
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "setAlignStreamResolutionWithSurfaceSize:" + alignStreamResolution);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setAlignStreamResolutionWithSurfaceSize(alignStreamResolution);
            }
        }
    }

    /**
     * Both dimensions are stored together and replayed as a pair. Before any call, new engines get
     * 0 by 0.
     */
    public void setGroupControllerSize(int width, int height) {
        synchronized (engines) {
            this.groupWidth = width;
            this.groupHeight = height;
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "setGroupControllerSize:" + width + ",height:" + height);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setGroupControllerSize(width, height);
            }
        }
    }

    /**
     * Engines joining before any call get "Android". The given string, null included, is stored
     * and passed on as is.
     */
    public void setGuestOSType(String guestOSType) {
        synchronized (engines) {
            this.guestOsType = guestOSType;
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "setGuestOSType:" + guestOSType);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setGuestOSType(guestOSType);
            }
        }
    }

    /**
     * The commit text is not stored, so it reaches only engines registered at call time, and only
     * if the group is started.
     */
    public void setImeCommit(String imeCommit, IRemoteResult iRemoteResult) {
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "setImeCommit");
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setImeCommit(imeCommit, iRemoteResult);
            }
        }
    }

    /**
     * Returns false when stopped, yet the status is still kept and replayed by addEngine. The
     * default is 0.
     */
    public boolean setImeStatus(int imeStatus) {
        synchronized (engines) {
            this.imeStatus = imeStatus;
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "setImeStatus:" + imeStatus);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setImeStatus(imeStatus);
            }
            return true;
        }
    }

    /**
     * Follows the same store, then forward-if-started, rule as setImeStatus, using the IME type.
     */
    public boolean setImeType(ASPIMEType imeType) {
        synchronized (engines) {
            this.imeType = imeType;
            if (!this.started) {
                return false;
            }
            Logger.logInfo(TAG, "setImeCommit");
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setImeType(imeType);
            }
            return true;
        }
    }

    /**
     * The local window size defaults to 0 by 0 for joining engines until this is called.
     */
    public void setLocalWindowSize(int width, int height) {
        synchronized (engines) {
            this.localWindowWidth = width;
            this.localWindowHeight = height;
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "setLocalWindowSize:" + width + ",height:" + height);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setLocalWindowSize(width, height);
            }
        }
    }

    /**
     * The rotation is stored as given, with a default of 0, and replayed to each new engine.
     */
    public void setSurfaceRotation(int rotation) {
        synchronized (engines) {
            this.surfaceRotation = rotation;
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "setSurfaceRotation:" + rotation);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setSurfaceRotation(rotation);
            }
        }
    }

    /**
     * All three profile values are stored for replay. The callback is used only in this broadcast,
     * and each engine receives the same instance.
     */
    public void setVideoProfile(int videoWidth, int videoHeight, int frameRate,
                                IRemoteResult iRemoteResult) {
        synchronized (engines) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFrameRate = frameRate;

            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "setVideoProfile: " + videoWidth + ",height:" + videoHeight);
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().setVideoProfile(videoWidth, videoHeight, frameRate, iRemoteResult);
            }
        }
    }

    /**
     * Only sets the flag. Settings recorded while stopped are not resent here, so engines
     * registered before the start keep what addEngine gave them until each setting is changed
     * again.
     */
    public void startAllEngines() {
        synchronized (engines) {
            this.started = true;
            Logger.logInfo(TAG, "startAllEngines");
        }
    }

    /**
     * Stops forwarding but keeps engines and settings; setters still record their values while
     * stopped.
     */
    public void stopAllEngines() {
        synchronized (engines) {
            this.started = false;
            Logger.logInfo(TAG, "stopAllEngines");
        }
    }

    /**
     * Not remembered: an engine added after this call is not suspended by the group.
     */
    public void suspendThumbnailDisplay() {
        synchronized (engines) {
            if (!this.started) {
                return;
            }
            Logger.logInfo(TAG, "suspendThumbnailDisplay");
            Iterator iterator = engines.iterator();

            while (iterator.hasNext()) {
                final CloudPhoneEngine engine = (CloudPhoneEngine) iterator.next();
                engine.getASPEngine().suspendThumbnailDisplay();
            }
        }
    }
}
