package com.aliyun.wuying.aspsdk.aspengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the engine's native library (libASPEngineN and the session it runs). It is not a
 * renderer and opens no socket: it plays the session's side of the protocol. A start is checked
 * like a gateway would check it (host, port and token), then the session callbacks arrive on the
 * engine's own thread in the order the Java side expects; frames are counted on a timer and turned
 * into statistics; every input that reaches it is logged as the desktop received it; data-channel
 * traffic goes to a pluggable {@link Peer} (Lync channels open with the session, and a peer on one
 * of them makes the desktop announce object-storage file transfer); the desktop's policy goes out on
 * connect; a network drop makes the session reconnect; CPD reports policy and counts camera bytes.
 *
 * One instance per engine, found by the native pointer the Java side copies into every *Dji
 * helper.
 */
public class NativeEngine {

    /** Connection failure: host or port is not usable. */
    public static final int ERR_BAD_ADDRESS = 2;
    /** Connection failure: the gateway refused the token. */
    public static final int ERR_AUTH = 3;
    /** Reconnect reason: the phone's network dropped. */
    public static final int ERR_NETWORK_LOST = 4;
    /** Disconnect codes. */
    public static final int DISCONNECT_BY_CLIENT = 0;

    /**
     * The cloud desktop's end of the data channels. "EDSAgent" is the agent channel; other names
     * are Lync (file) channels or named data channels.
     */
    public interface Peer {
        void onData(NativeEngine engine, String channel, byte[] data);
    }

    /**
     * Decides whether a gateway accepts a token. The default accepts any non-empty token.
     */
    public interface Gateway {
        boolean accept(String host, int port, String token);
    }

    private static final Map<Long, NativeEngine> ENGINES = new HashMap<>();
    private static long nextPtr = 1;
    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Peer> PEERS = new HashMap<>();
    private static Gateway gateway = (host, port, token) -> token != null && !token.isEmpty();
    private static String policy;
    /** The policy of a desktop with nothing restricted, as the server sends it. */
    private static final String UNRESTRICTED = unrestricted();

    public final long ptr;
    /** The Java engine object the callbacks go to (ASPEngine). */
    public final Object owner;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "asp-native");
        t.setDaemon(true);
        return t;
    });
    private ScheduledExecutorService ticker;

    final List<IASPEngineListener> engineListeners = new ArrayList<>();
    final List<IResolutionUpdateListener> resolutionListeners = new ArrayList<>();
    final List<ASPEngine.StatisticsListenerWrapper> statisticsListeners = new ArrayList<>();
    IClipboardListener clipboardListener;
    final Map<String, IDataChannelListenerDji> dataChannels = new HashMap<>();
    final Map<String, ILyncChannelListenerDji> lyncChannels = new HashMap<>();
    IDataChannelListenerDji edsAgent;
    IFileTransferListener fileTransferListener;
    List<IGestureListener> gestures = new ArrayList<>();
    List<IWindowViewListener> windows = new ArrayList<>();
    boolean mouseMode;
    private final Map<String, String> settings = new HashMap<>();

    private boolean statisticsEnabled;
    boolean udp = true;
    private int surfaceWidth;
    private int surfaceHeight;
    private volatile boolean connected;
    private long startTime;
    private long frames;
    private long lastReportTime;
    private long lastReportFrames;
    private long upstreamBytes;
    private long cameraBytes;
    private int desktopWidth;
    private int desktopHeight;
    private int profileWidth;
    private int profileHeight;
    private String host;
    private int port;
    private String token;
    private boolean reconnecting;
    private volatile boolean desktopGone;
    private long tapDown;
    private long lastTwoFingerTap;
    private int tapFingers;
    private boolean tapMoved;
    private int lastX;
    private int lastY;
    CpdDji cpd;

    private NativeEngine(Object owner) {
        this.owner = owner;
        synchronized (NativeEngine.class) {
            this.ptr = nextPtr++;
            ENGINES.put(ptr, this);
        }
    }

    public static NativeEngine create(Object owner) {
        return new NativeEngine(owner);
    }

    public static synchronized NativeEngine of(long ptr) {
        return ENGINES.get(ptr);
    }

    /** Everything the desktop received, in order, across engines. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    public static void clearReceived() {
        RECEIVED.clear();
    }

    public static synchronized void setPeer(String channel, Peer peer) {
        PEERS.put(channel, peer);
    }

    public static synchronized void setGateway(Gateway g) {
        gateway = g;
    }

    /**
     * The desktop's policy (JSON) that the session sends once connected, and sends again to a
     * running session; null: the policy of a desktop with nothing restricted.
     */
    public static synchronized void setPolicy(String p) {
        policy = p;
        for (NativeEngine e : ENGINES.values()) {
            e.post(() -> {
                if (e.connected) {
                    e.sendPolicy();
                }
            });
        }
    }

    /** The policy the desktop's session has now. */
    static synchronized String sessionPolicy() {
        return policy != null ? policy : UNRESTRICTED;
    }

    private void sendPolicy() {
        String sent = sessionPolicy();
        for (IASPEngineListener l : listeners()) {
            l.onPolicyUpdate(sent);
        }
    }

    /** Every switch on, any quality, the client's own display; hover and display config as JSON strings. */
    private static String unrestricted() {
        try {
            JSONObject mobileClient = new JSONObject().put("fileTransfer", "readwrite");
            for (String k : new String[] {"hibernation", "restart", "shutdown", "disconnect", "statusMonitor", "device",
                    "desktopManager", "wuyingAssistant", "wuyingKeeper", "safeMenu"}) {
                mobileClient.put(k, "on");
            }
            return new JSONObject().put("clipboard", "readwrite").put("visualQuality", "lossless")
                    .put("displayPolicy", new JSONObject().put("displayMode", "clientCustom")
                            .put("streamingMode", "intelligent").toString())
                    .put("hoverConfig", new JSONObject().put("mobileClient", mobileClient).toString())
                    .put("sessionResolutionModel", "adaptive")
                    .put("localDrive", "readwrite").put("usbRedirect", "on").put("printerRedirect", "on")
                    .put("cameraRedirect", "on").put("usbDeviceBlackList", "").put("usbDeviceWhiteList", "")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs on the engine's thread, after everything queued before it. */
    public void post(Runnable r) {
        thread.execute(r);
    }

    /** Waits until the engine's thread has run everything queued so far. */
    public void drain() {
        try {
            thread.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public long cameraBytes() {
        return cameraBytes;
    }

    public synchronized void record(String line) {
        RECEIVED.add(line);
        upstreamBytes += line.length();
    }

    public void setSurfaceSize(int width, int height) {
        if (width > 0 && height > 0) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
    }

    public void enableStatistics(boolean enable) {
        statisticsEnabled = enable;
    }

    /** A setting the desktop keeps for the session (client type, guest OS, mouse mode): recorded when it changes. */
    public synchronized void setting(String name, String value) {
        if (!Objects.equals(settings.put(name, value), value)) {
            record(name + " " + value);
        }
    }

    /** The client's video profile: the desktop takes that resolution; 0x0 lets it follow the surface. */
    public void videoProfile(int width, int height, int fps) {
        record("video profile " + width + "x" + height + " fps " + fps);
        post(() -> {
            profileWidth = width;
            profileHeight = height;
            if (connected && width > 0 && height > 0 && (width != desktopWidth || height != desktopHeight)) {
                desktopResolution(width, height);
            }
        });
    }

    /**
     * The session start: the address and token are checked as the gateway would, then session
     * success, connection success, the desktop's policy, its resolution (the video profile's, else
     * the surface size, 1920x1080 before one is known) and the first frame; frames then tick at
     * 30 per second.
     */
    public boolean start(String host, String port, String token) {
        post(() -> {
            int portNumber;
            try {
                portNumber = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                portNumber = -1;
            }
            if (host == null || host.isEmpty() || portNumber <= 0 || portNumber > 65535) {
                for (IASPEngineListener l : listeners()) {
                    l.onConnectionFailure(ERR_BAD_ADDRESS, "bad gateway address " + host + ":" + port);
                }
                return;
            }
            if (!gateway.accept(host, portNumber, token)) {
                for (IASPEngineListener l : listeners()) {
                    l.onConnectionFailure(ERR_AUTH, "gateway refused the token");
                }
                return;
            }
            this.host = host;
            this.port = portNumber;
            this.token = token;
            connected = true;
            startTime = System.currentTimeMillis();
            lastReportTime = startTime;
            frames = 0;
            lastReportFrames = 0;
            for (IASPEngineListener l : listeners()) {
                l.onSessionSuccess();
            }
            for (IASPEngineListener l : listeners()) {
                l.onConnectionSuccess(udp ? 1 : 0);
            }
            // the server sends the desktop's policy as the session connects, before its channels open
            sendPolicy();
            // the Lync channels open with the session; a desktop whose file peer serves one of
            // them announces object-storage file transfer
            boolean filePeer = false;
            for (Map.Entry<String, ILyncChannelListenerDji> c : new ArrayList<>(lyncChannels.entrySet())) {
                c.getValue().onConnectStateChanged(true);
                synchronized (NativeEngine.class) {
                    filePeer |= PEERS.containsKey(c.getKey());
                }
            }
            if (filePeer && fileTransferListener != null) {
                fileTransferListener.onServerSupportOSSFileTransfer();
            }
            int w = profileWidth > 0 && profileHeight > 0 ? profileWidth : surfaceWidth > 0 ? surfaceWidth : 1920;
            int h = profileWidth > 0 && profileHeight > 0 ? profileHeight : surfaceHeight > 0 ? surfaceHeight : 1080;
            desktopWidth = w;
            desktopHeight = h;
            for (IResolutionUpdateListener l : new ArrayList<>(resolutionListeners)) {
                l.onResolutionUpdate(w, h, w, h);
            }
            frames++;
            for (IASPEngineListener l : listeners()) {
                l.onFirstFrameRendered(System.currentTimeMillis() - startTime);
            }
            if (cpd != null) {
                cpd.sessionReady();
            }
            startTicker();
        });
        return true;
    }

    private synchronized void startTicker() {
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "asp-native-frames");
            t.setDaemon(true);
            return t;
        });
        ticker.scheduleAtFixedRate(() -> post(this::tick), 33, 33, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopTicker() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    private void tick() {
        if (!connected) {
            return;
        }
        frames++;
        long now = System.currentTimeMillis();
        if (statisticsEnabled && now - lastReportTime >= 1000) {
            report(now);
        }
    }

    /** Builds one statistics report from the frames and bytes counted since the last one. */
    private void report(long now) {
        double seconds = (now - lastReportTime) / 1000.0;
        int fps = (int) Math.round((frames - lastReportFrames) / seconds);
        String json = "{\"ReceiveFps\":" + fps + ",\"RenderFps\":" + fps
                + ",\"UpstreamBandwithMBPerSecond\":" + (upstreamBytes * 8 / 1e6 / seconds)
                + ",\"StreamType\":\"" + (udp ? "UDP" : "TCP") + "\"}";
        lastReportTime = now;
        lastReportFrames = frames;
        upstreamBytes = 0;
        for (ASPEngine.StatisticsListenerWrapper w : new ArrayList<>(statisticsListeners)) {
            w.onStatisticReportUpdate(json);
        }
    }

    public void stop() {
        stopTicker();
        post(() -> {
            if (connected) {
                connected = false;
                for (IASPEngineListener l : listeners()) {
                    l.onDisconnected(DISCONNECT_BY_CLIENT);
                }
            }
        });
    }

    /** The client asks to reconnect the session with a new token. */
    public void reconnect(String token) {
        post(() -> {
            connected = false;
            for (IASPEngineListener l : listeners()) {
                l.onReconnect(0);
            }
            this.token = token;
            resume();
        });
    }

    /**
     * The phone's network: 0 lost, 1 available. A drop breaks the connected session, which then
     * reconnects; once the network is back it goes to the session's gateway again.
     */
    public void networkChange(int state) {
        post(() -> {
            if (state == 0 && connected) {
                connected = false;
                reconnecting = true;
                for (IASPEngineListener l : listeners()) {
                    l.onReconnect(ERR_NETWORK_LOST);
                }
            } else if (state != 0 && reconnecting) {
                resume();
            }
        });
    }

    /** Back to the gateway: connected again, or failed when it no longer takes the session (the desktop's side is gone). */
    private void resume() {
        reconnecting = false;
        if (host == null || desktopGone || !gateway.accept(host, port, token)) {
            for (IASPEngineListener l : listeners()) {
                l.onConnectionFailure(ERR_AUTH, "gateway refused the session");
            }
            return;
        }
        record("reconnect " + host + ":" + port);
        connected = true;
        for (IASPEngineListener l : listeners()) {
            l.onConnectionSuccess(udp ? 1 : 0);
        }
    }

    public void dispose() {
        stopTicker();
        post(() -> {
            connected = false;
            for (IASPEngineListener l : listeners()) {
                l.onDisposed();
            }
        });
        synchronized (NativeEngine.class) {
            ENGINES.remove(ptr);
        }
    }

    private List<IASPEngineListener> listeners() {
        synchronized (engineListeners) {
            return new ArrayList<>(engineListeners);
        }
    }

    /**
     * Touch input as the engine's input module takes it, on the caller's thread: a two-finger tap
     * twice within 300 ms is a double click and a two-finger hold of 500 ms a long press (both to
     * the gesture listeners); in mouse mode one finger drives the cursor like a touchpad (moves
     * are relative, a tap is a left click), otherwise the touch goes to the desktop as touch.
     * Actions: 0 down, 1 up, 2 move, 5 pointer down, 6 pointer up.
     */
    public boolean touch(int count, int action, int x, int y, String pointers) {
        long now = System.currentTimeMillis();
        if (action == 0) {
            tapDown = now;
            tapFingers = 1;
            tapMoved = false;
            lastX = x;
            lastY = y;
        } else if (action == 5) {
            tapFingers = Math.max(tapFingers, count);
        } else if (action == 2 && (x != lastX || y != lastY)) {
            tapMoved = true;
        }
        if (mouseMode && tapFingers == 1) {
            if (action == 2) {
                record("mouse move " + (x - lastX) + "," + (y - lastY) + " relative");
                lastX = x;
                lastY = y;
            } else if (action == 1 && !tapMoved && now - tapDown < 300) {
                record("mouse button 1 down");
                record("mouse button 1 up");
            }
        } else if (!mouseMode) {
            record("touch action=" + action + pointers);
        }
        if (action == 1 && tapFingers == 2 && !tapMoved) {
            List<IGestureListener> ls = new ArrayList<>(gestures);
            if (now - tapDown >= 500) {
                for (IGestureListener l : ls) l.onLongPress(0);
            } else if (now - lastTwoFingerTap < 300) {
                lastTwoFingerTap = 0;
                for (IGestureListener l : ls) l.onDoubleClick(0);
            } else {
                lastTwoFingerTap = now;
            }
        }
        return connected;
    }

    /** On the desktop, the session's window was minimised. */
    public void minimise(int windowId) {
        post(() -> {
            for (IWindowViewListener l : new ArrayList<>(windows)) {
                l.onShellSurfaceStateChange(windowId, AspShellSurfaceState.ASP_SHELL_SURFACE_STATE_MINIMIZED);
            }
        });
    }

    /** The desktop's side of the session is gone: the gateway takes no reconnect to it. */
    public void desktopGone() {
        desktopGone = true;
    }

    /** The desktop changed its resolution (the client asked, or the desktop's user did). */
    public void desktopResolution(int width, int height) {
        post(() -> {
            for (IResolutionUpdateListener l : new ArrayList<>(resolutionListeners)) {
                l.onResolutionUpdate(desktopWidth, desktopHeight, width, height);
            }
            desktopWidth = width;
            desktopHeight = height;
        });
    }

    /** The client announced clipboard text: the desktop reads it through the clipboard listener. */
    public void clipboardOffered() {
        post(() -> {
            ClipboardData data = clipboardListener == null ? null : clipboardListener.onClipboardRead();
            if (data != null) {
                record("clipboard " + new String(data.data, java.nio.charset.StandardCharsets.UTF_8));
            }
        });
    }

    /** The desktop's clipboard changed: the client is asked to write it. */
    public void desktopClipboard(String text) {
        post(() -> {
            if (clipboardListener != null) {
                clipboardListener.onClipboardWrite(ClipboardDataType.CLIPBOARD_UTF8_TEXT.getValue(),
                        text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        });
    }

    /** What the app sends on a channel goes to that channel's peer. */
    void toPeer(String channel, byte[] data) {
        record("channel " + channel + " " + data.length + " bytes");
        Peer peer;
        synchronized (NativeEngine.class) {
            peer = PEERS.get(channel);
        }
        if (peer != null) {
            peer.onData(this, channel, data);
        }
    }

    /** The peer's messages arrive through the channel listeners, on the engine's thread. */
    public void fromPeer(String channel, byte[] data) {
        post(() -> {
            if ("EDSAgent".equals(channel) && edsAgent != null) {
                edsAgent.onReceiveData(data);
            } else if (lyncChannels.containsKey(channel)) {
                lyncChannels.get(channel).onReceiveStringData(
                        new String(data, java.nio.charset.StandardCharsets.UTF_8));
            } else if (dataChannels.containsKey(channel)) {
                dataChannels.get(channel).onReceiveData(data);
            }
        });
    }

    public synchronized void countCameraBytes(String deviceId, int len) {
        if (cameraBytes == 0) {
            record("camera " + deviceId + " first frame");
        }
        cameraBytes += len;
    }
}
