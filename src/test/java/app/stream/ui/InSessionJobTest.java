package app.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.ids.ResourceIds;
import app.prefs.FlutterPrefsCache;
import app.secure.SecureConfigBridge;

import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.aspsdk.aspengine.ui.IMEView;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.idlefish.flutterboost.FlutterBoost;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import startdriver.Player;

/** Job 8: in a desktop session started from the Dart route, what the user and the desktop do. */
@RunWith(RobolectricTestRunner.class)
public class InSessionJobTest {
    private Player p;
    private StreamViewActivity screen;

    @Before
    public void setUp() throws Exception {
        p = new Player(null);
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true");
        p.step("launch launcher");
        p.step("route StreamViewActivity {\"clientType\":0,\"isDesktopGroup\":false,\"ticket\":\""
                + Player.ticket("tok", "")
                + "\",\"desktopId\":\"desk-1\",\"username\":\"u1\",\"regionId\":\"r1\",\"guestOSType\":\"windows\"}");
        p.step("wait 300");
        screen = (StreamViewActivity) p.top();
    }

    /** What the desktop received from the given step on. */
    private List<String> since(int from) {
        List<String> all = NativeEngine.received();
        return all.subList(from, all.size());
    }

    private boolean sentToDart(String part) {
        return FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().stream().anyMatch(l -> l.contains(part));
    }

    /**
     * Touch mode sends taps as touch; a two-finger double tap (the engine's gesture) switches to
     * mouse mode, where a drag moves the cursor and a tap clicks; a second double tap switches back.
     */
    @Test
    public void tapsGoAsTouchOrAsMouseAndTheTwoFingerDoubleTapToggles() throws Exception {
        int at = NativeEngine.received().size();
        p.step("touch 100 200");
        assertEquals(List.of("touch action=0 index=0 [0 100,200]", "touch action=1 index=0 [0 100,200]"), since(at));
        p.step("touch 100 200 2");
        assertEquals("touch", SecureConfigBridge.getSecureConfig("select_mode"));
        p.step("touch 100 200 2");
        assertEquals("mouse", SecureConfigBridge.getSecureConfig("select_mode"));
        assertEquals("Mouse Mode On", ShadowToast.getTextOfLatestToast());
        at = NativeEngine.received().size();
        p.step("drag 100 200 130 180");
        p.step("touch 50 50");
        assertEquals(List.of("mouse move 30,-20 relative", "mouse button 1 down", "mouse button 1 up"), since(at));
        p.step("touch 100 200 2");
        p.step("touch 100 200 2");
        assertEquals("touch", SecureConfigBridge.getSecureConfig("select_mode"));
        at = NativeEngine.received().size();
        p.step("touch 10 20");
        assertEquals(List.of("touch action=0 index=0 [0 10,20]", "touch action=1 index=0 [0 10,20]"), since(at));
    }

    /**
     * Hardware keys and the IME's commit reach the desktop; copied text goes to the desktop when
     * the phone's clipboard changes, and the desktop's copy lands on the phone without going back.
     */
    @Test
    public void keysImeAndTheClipboardBothWays() throws Exception {
        int at = NativeEngine.received().size();
        p.step("key A");
        ((IMEView) screen.streamView.findViewById(ResourceIds.imeView)).onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        ClipboardManager clipboard = (ClipboardManager) p.app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from phone"));
        p.step("wait 100");
        assertEquals(List.of("key 0x41 down", "key 0x41 up", "ime commit hi", "clipboard from phone"), since(at));
        p.step("desktop clipboard from desk");
        p.step("wait 100");
        assertEquals("from desk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(4, since(at).size());
    }

    /**
     * Turning the phone tells the engine the rotation and the turned size; a new desktop resolution refits the picture;
     * the engine's statistics show their latency in the float view.
     */
    @Test
    public void rotationResolutionAndStatistics() throws Exception {
        int at = NativeEngine.received().size();
        p.step("rotate");
        assertTrue(since(at).toString(), since(at).stream().anyMatch(l -> l.equals("orientation ROTATION_90 470x320")));
        p.step("desktop resolution 1000 1000");
        p.step("wait 100");
        View content = screen.streamView.findViewById(ResourceIds.contentLayout);
        float view = Math.min(screen.streamView.getWidth(), screen.streamView.getHeight())
                / (float) Math.max(screen.streamView.getWidth(), screen.streamView.getHeight());
        assertEquals(view, Math.min(content.getScaleX(), content.getScaleY()), 0.01);
        p.step("wait 1300");
        assertTrue(screen.statisticsInfo.mRenderFps > 0);
        assertEquals(Integer.toString((int) screen.statisticsInfo.mNetworkLatencyMS), screen.floatView.titleText.getText().toString());
    }

    /** Each turn of the phone sends the desktop's resolution as the video profile in the screen's new orientation. */
    @Test
    public void theVideoProfileTurnsWithThePhone() throws Exception {
        p.step("desktop resolution 1280 720");
        int at = NativeEngine.received().size();
        p.step("rotate");
        p.step("wait 100");
        p.step("rotate");
        p.step("wait 100");
        assertEquals(List.of("video profile 1280x720 fps 0", "video profile 720x1280 fps 0"),
                since(at).stream().filter(l -> l.startsWith("video profile")).collect(Collectors.toList()));
    }

    /** A network drop shows the reconnect dialog; once the network is back the session reconnects and it closes. */
    @Test
    public void networkDropReconnectsWhenTheNetworkIsBack() throws Exception {
        p.step("network lost");
        assertTrue(screen.reconnectFragment.isAdded());
        assertTrue(screen.streamSession.paused);
        p.step("network available");
        assertNull(screen.reconnectFragment);
        assertTrue(screen.streamSession.connected && !screen.streamSession.paused);
        assertTrue(NativeEngine.received().contains("reconnect 127.0.0.1:8443"));
    }

    /** The desktop's window minimised ends the session: the screen closes, Dart hears "stopped". */
    @Test
    public void minimisedDesktopWindowDisconnects() throws Exception {
        p.step("desktop minimise");
        assertFalse(p.top() instanceof StreamViewActivity);
        assertTrue(sentToDart("StreamViewEvent {reason=minimized}"));
    }
}
