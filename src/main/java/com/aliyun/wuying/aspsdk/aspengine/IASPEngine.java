/*
 * Declares what the app can do with a stream engine. It can attach display surfaces, start and
 * stop a connection, and tune video and sound. It can send keyboard, mouse, touch, gamepad and
 * joystick input, exchange clipboard and IME text, and move files. Listeners are registered and
 * unregistered in pairs. The nested Builder collects flags through chained setters, and build
 * creates an ASPEngine from some of them. The default setAspAutoReconnect does nothing, so
 * implementations need not override it.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.ArrayList;

import app.camera.ExtDeviceListener;

/**
 * The stream engine as the app sees it. Instances come from {@link Builder#build(Context)}.
 */
public interface IASPEngine {
    void dispose();

    /**
     * Three kinds of display target are declared: a SurfaceView, a pair of TextureViews, and a
     * plain Surface.
     */
    void setSurface(SurfaceView surfaceView);

    void setTextureView(TextureView textureView, TextureView textureAgSurface);

    void setTextureSurface(Surface surface);

    void setAlignStreamResolutionWithSurfaceSize(boolean align);

    void setLocalWindowSize(int width, int height);

    void setAgTextureSurface(Surface surface);

    void setAgSurface(SurfaceView agSurfaceView);

    /**
     * ConnectionConfig carries the id, ticket, VPC flag, client type (desktop by default), user
     * and uuid; the overload below takes an IPConnectionConfig instead.
     */
    void start(ConnectionConfig config);

    void start(IPConnectionConfig config);

    void stop();

    void setVPNOption(String server, String user, String password, String serverKey);

    void setCloudOrientation(ScreenRotation screenOrientation);

    void onScreenRotaionChange(int rotaion);

    void enableStatistics(boolean enable, boolean debug);

    void enableDesktopMode(boolean enable);

    /**
     * Of the mode switches, only enableMouseMode and setMouseModeType return a boolean;
     * enableDesktopMode and enableDesktopGesture return nothing.
     */
    boolean enableMouseMode(boolean enable);

    boolean setMouseModeType(ASPMouseMode mode);

    boolean supportMouseWheelSingleHanded();

    void enableDesktopGesture(boolean forbidden);

    void setToQualityFirst();

    void setToFpsFirst();

    void setToSmartMode();

    void toggleServerCursorMode(boolean enabled);

    void setGraphicsBitrate(int bitrateMbps);

    void setToCustomPicture(int width, int height);

    /**
     * The two-argument overload carries no flow type; ASPFlowType defines only FLOW_TYPE_UNSET.
     */
    void setToCustomPicture(int width, int height, ASPFlowType flowType);

    void enableSDKLoadCpdToStart(boolean enable);

    void mute(boolean mute);

    void requestIFrame();

    /**
     * The boolean form returns its result directly. The IRemoteResult form below returns nothing
     * and reports through the callback instead, and the mouse, touch and gamepad events split the
     * same way.
     */
    boolean sendKeyboardEvent(KeyEvent keyEvent);

    void sendKeyboardEvent(KeyEvent event, IRemoteResult callback);

    /**
     * The lock modifiers are passed as one int, and the outcome comes back through the callback.
     */
    void setKeyboardLockModifiers(int lockModifiers, IRemoteResult callback);

    /**
     * The raw form takes a screen position, wheel deltas, an event code, the acting button and the
     * held-button states.
     */
    boolean sendMouseEvent(float screenX, float screenY, float wheelDeltaX, float wheelDeltaY, int code, int buttonCode, int buttonStates);

    /**
     * Adds an AspSource and a relative-mode flag to the raw form.
     */
    boolean sendMouseEvent(float screenX, float screenY, float wheelDeltaX, float wheelDeltaY, int code, int buttonCode, int buttonStates, AspSource mouseSource, boolean isRelativeMode);

    /**
     * These forms take the whole MotionEvent instead of unpacked values, with or without the
     * relative-mode flag.
     */
    boolean sendMouseEvent(MotionEvent motionEvent, boolean isRelativeMode);

    boolean sendMouseEvent(MotionEvent motionEvent);

    void sendMouseEvent(MotionEvent motionEvent, IRemoteResult callback);

    void sendTouchEvent(MotionEvent motionEvent, IRemoteResult callback);

    boolean sendTouchEvent(MotionEvent motionEvent);

    /**
     * Also takes the action index and the pointer ids to send with the event.
     */
    boolean sendTouchEvent(int actionIndex, int[] pointerIds, MotionEvent motionEvent);

    boolean sendGamePadEvent(int code, String jsAction);

    void sendGamePadEvent(String gamePadEvent, IRemoteResult callback);

    /**
     * Connect and disconnect are keyed by an int code, and connect also takes a device type.
     */
    boolean sendGamePadConnected(int code, int deviceType);

    boolean sendGamePadDisconnected(int code);

    /**
     * Every joystick call is keyed by device id, and the last motion overload adds x and y floats.
     */
    boolean sendJoystickPlugin(int deviceId);

    boolean sendJoystickUnplug(int deviceId);

    boolean sendJoystickKeyEvent(int deviceId, KeyEvent keyEvent);

    boolean sendJoystickMotionEvent(int deviceId, MotionEvent motionEvent);

    boolean sendJoystickMotionEvent(int deviceId, MotionEvent motionEvent, float x, float y);

    /**
     * ClipboardDataType has only none and UTF-8 text; the content goes with a preference and a
     * clip id.
     */
    void sendClipboardType(ClipboardDataType dataType);

    void sendClipboardContent(int preference, int clipId, String clipboardText);

    /**
     * Width, height and frame rate are requested together, and the outcome arrives through the
     * callback.
     */
    void setVideoProfile(int videoWidth, int videoHeight, int fps, IRemoteResult callback);

    void setOverlayMode(boolean enable);

    void setCloudScreenScale(int scale);

    void setSurfaceRotation(int surfaceOrientation);

    /**
     * Pause and resume both report their outcome through IRemoteResult.
     */
    void pause(IRemoteResult callback);

    void resume(IRemoteResult callback);

    void rebind();

    /**
     * Each listener kind has a register and an unregister method that take the same type.
     */
    void registerASPEngineListener(IASPEngineListener listener);

    void unregisterASPEngineListener(IASPEngineListener listener);

    void registerASPEngineTraceListener(IASPEngineTraceListener listener);

    void unregisterASPEngineTraceListener(IASPEngineTraceListener listener);

    void unregisterClipboardListener(IClipboardListener listener);

    void registerClipboardListener(IClipboardListener listener);

    /**
     * IME text comes in a commit form and a preedit form, each with a callback.
     */
    void setImeCommit(String text, IRemoteResult callback);

    void setImePreedit(String text, IRemoteResult callback);

    void setMouseModeCursorBitmap(Bitmap bitmap);

    /**
     * setImeStatus and setImeType return a boolean; ASPIMEType picks local or cloud input.
     */
    boolean setImeStatus(int status);

    boolean setImeType(ASPIMEType type);

    void registerIMEListener(IIMEListener listener);

    void unregisterIMEListener(IIMEListener listener);

    void registerCursorListener(ICursorListener listener);

    void unregisterCursorListener(ICursorListener listener);

    void registerClipCursorListener(IClipCursorListener listener);

    void unregisterClipCursorListener(IClipCursorListener listener);

    void registerStatisticsListener(IStatisticsListener listener);

    void unregisterStatisticsListener(IStatisticsListener listener);

    void registerAudioVolumeListener(IAudioVolumeListener listener);

    void unregisterAudioVolumeListener(IAudioVolumeListener listener);

    void registerResolutionUpdateListener(IResolutionUpdateListener listener);

    void unregisterResolutionUpdateListener(IResolutionUpdateListener listener);

    void registerThumbnailListener(IThumbnailListener listener);

    void unregisterThumbnailListener(IThumbnailListener listener);

    void registerExtDeviceListener(ExtDeviceListener listener);

    void unregisterExtDeviceListener(ExtDeviceListener listener);

    boolean checkCapability(ASPCapability capability);

    void sendClientInfo(String clientInfo);

    void registerGestureListener(IGestureListener listener);

    void unregisterGestureListener(IGestureListener listener);

    void changeShellSurfaceState(int id, AspShellSurfaceState state);

    void registerWindowViewListener(IWindowViewListener listener);

    void unregisterWindowViewListener(IWindowViewListener listener);

    void disableOrientationCloudControl(boolean disable);

    void registerOrientationUpdateListener(IOrientationUpdateListener listener);

    void unregisterOrientationUpdateListener(IOrientationUpdateListener listener);

    void registerNetworkDetectionListener(INetworkDetectionListener listener);

    void unregisterNetworkDetectionListener(INetworkDetectionListener listener);

    void registerFileTransferListener(IFileTransferListener fileTransferListener);

    void unregisterFileTransferListener(IFileTransferListener fileTransferListener);

    void registerRequestSystemPermissionListener(IRequestSystemPermissionListener listener);

    void unregisterRequestSystemPermissionListener(IRequestSystemPermissionListener listener);

    void registerVideoSurfaceHandler(ISurfaceHandler handler);

    void unregisterVideoSurfaceHandler(ISurfaceHandler handler);

    void setPlayerWindowSize(int windowWidth, int windowHeight);

    void unregisterRuntimeStatusInspector(IRuntimeStatusInspector inspector);

    void registerRuntimeStatusInspector(IRuntimeStatusInspector inspector);

    /**
     * addDataChannel and addLyncChannel return a boolean, while their remove counterparts return
     * nothing.
     */
    boolean addDataChannel(DataChannel dataChannel);

    void removeDataChannel(DataChannel dataChannel);

    /**
     * HelperMediaStreamPlayer is one such player, and all of its handler factories return null.
     */
    boolean setMediaStreamPlayer(MediaStreamPlayer player);

    void setClientVersion(String version);

    void reconnect(String token);

    /**
     * uploadApps and uploadFiles return an int, and cancelUploadFiles takes an int task id.
     */
    void cancelUploadFiles(int taskId);

    int uploadApps(boolean overwrite, ArrayList<String> appPaths);

    int uploadFiles(ArrayList<String> filePaths, String destPath);

    /**
     * Thumbnail display is set for a stream id and a size, and can then be suspended or resumed.
     */
    void setThumbnailDisplay(int streamId, int width, int height);

    void suspendThumbnailDisplay();

    void resumeThumbnailDisplay();

    void setGroupControllerSize(int width, int height);

    void setGuestOSType(String type);

    void setAllExternalStorageEnabled(boolean enabled);

    void startCpd(String traceId);

    boolean addLyncChannel(LyncChannel lyncChannel);

    void removeLyncChannel(LyncChannel lyncChannel);

    /**
     * These take the same parameters as the Activity callbacks of the same names; the permission
     * form adds a Context.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Context context,int requestCode, String[] permissions, int[] grantResults);

    /**
     * The engine reconnects on its own; there is nothing to switch.
     */
    default void setAspAutoReconnect(boolean autoReconnect) {
    }

    /**
     * Collects the engine options. Options the engine constructor has no parameter for are kept
     * here only.
     */
    class Builder {
        /**
         * By default, permission request and screen orientation are on and every other flag is
         * off.
         */
        private boolean vdAgentCheck = false;
        private boolean rtc = false;
        private boolean permissionReq = true;
        private boolean alignSystemMaxSupportedVideoResolution = false;
        private boolean glCursor = false;
        private boolean screenOrientation = true;

        /**
         * Each setter stores one flag and returns this, so calls chain before build.
         */
        public Builder enableVDAgentCheck(boolean enable) {
            vdAgentCheck = enable;
            return this;
        }

        public Builder enableRTC(boolean enable) {
            rtc = enable;
            return this;
        }

        public Builder takePermissionReq(boolean take) {
            permissionReq = take;
            return this;
        }

        public Builder setAlignSystemMaxSupportedVideoResolution(boolean align) {
            alignSystemMaxSupportedVideoResolution = align;
            return this;
        }

        public Builder enableGlCursor(boolean enable) {
            glCursor = enable;
            return this;
        }

        public Builder enableScreenOrientation(boolean enable) {
            screenOrientation = enable;
            return this;
        }

        /**
         * Screen orientation drives the display rotation, the resolution alignment the codec
         * cap, and the permission request the CPD permission prompt. Surfaces are the engine's
         * own, the clipboard is shared and CPD is on.
         */
        public IASPEngine build(Context context) {
            // With every flag at its default, the call becomes ASPEngine(context, true, false,
            // true, false, true, true, false); calling enableScreenOrientation(false) first
            // changes only the second argument to false.
            return new ASPEngine(context, screenOrientation, false, permissionReq,
                    alignSystemMaxSupportedVideoResolution, true, true, false);
        }
    }
}
