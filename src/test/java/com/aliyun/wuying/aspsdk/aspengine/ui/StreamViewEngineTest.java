/*
 * Drives a StreamView under Robolectric with the extras a launcher passes and checks two things:
 * what its engine listener hears, and what NativeEngine records in received(). setUp clears that
 * record and sets a gateway that accepts only a non-empty token. It then builds a fresh activity
 * whose content is the view. Tests start the view and then call settle, which runs the engine's
 * queued work and then the main looper, so callbacks are in events before any assertion. Input
 * sent after start shows up in received() only after another drain.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import app.ids.ResourceIds;

import com.aliyun.wuying.aspsdk.aspengine.ASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.ConnectionConfig;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngineListener;
import com.aliyun.wuying.aspsdk.aspengine.IResolutionUpdateListener;
import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.aspsdk.aspengine.ShadowASPEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamViewEngineTest {

    /**
     * Callbacks as short strings in arrival order, so a test can compare a whole sequence with one
     * assertEquals.
     */
    private final List<String> events = new ArrayList<>();
    private StreamView view;

    /**
     * Every callback except onPolicyUpdate adds one entry; failure and error entries carry the
     * code so a test can check which code was reported.
     */
    private final IASPEngineListener listener = new IASPEngineListener() {
        @Override public void onConnectionFailure(int code, String msg) { events.add("failure " + code); }
        @Override public void onConnectionSuccess(int code) { events.add("connected"); }
        @Override public void onDisconnected(int code) { events.add("disconnected"); }
        @Override public void onDisposed() { events.add("disposed"); }
        @Override public void onEngineError(int code, String msg) { events.add("error " + code); }
        @Override public void onFirstFrameRendered(long ms) { events.add("first frame"); }
        @Override public void onPolicyUpdate(String policy) { }
        @Override public void onReconnect(int code) { events.add("reconnect"); }
        @Override public void onSessionSuccess() { events.add("session"); }
    };

    @Before
    public void setUp() {
        NativeEngine.clearReceived();
        // The gateway decides per connection from host, port and token; here only a null or empty
        // token is refused.
        NativeEngine.setGateway((host, port, token) -> token != null && !token.isEmpty());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new StreamView(activity);
        activity.setContentView(view);
        view.setASPEngineListener(listener);
    }

    private static String ticket(String port) {
        String ini = "[Desktop]\nForceTlsType=1\nGWTokenPart1=tok\nGWTokenPart2=en\n"
                + "GatewayDomainAddress=127.0.0.1\nGatewayPort=" + port + "\nGatewayWssPort=8444\n";
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the extra.
        return Base64.encodeToString(ini.getBytes(), Base64.NO_WRAP);
    }

    /** The extras the launcher writes for a desktop. */
    private static Bundle ticketExtras(String port) {
        Bundle b = new Bundle();
        b.putString("ticket", ticket(port));
        // The id reappears as the desktop id in the engine's start line, "start desk-1 ...".
        b.putString("id", "desk-1");
        b.putBoolean("perf_stat", true);
        b.putString("OSType", "windows");
        return b;
    }

    private NativeEngine settle() {
        // engineOf finds the NativeEngine behind the view's ASPEngine; drain must run before idle,
        // because callbacks the engine posts to the main thread are only delivered when the looper
        // runs.
        NativeEngine engine = ShadowASPEngine.engineOf((ASPEngine) view.getEngine());
        engine.drain();
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    @Test
    public void ticketStartRunsTheSessionInOrderWithARealResolution() {
        // An array so the anonymous listener can hand width and height back to the test.
        int[] size = new int[2];
        view.getASPEngineDelegate().registerResolutionUpdateListener(new IResolutionUpdateListener() {
            @Override public void onMonitorsDpiConfig(int d, int m) { }
            @Override public void onResolutionUpdate(int ow, int oh, int w, int h) { size[0] = w; size[1] = h; }
        });
        view.start(ticketExtras("8443"));
        settle();
        assertEquals(List.of("session", "connected", "first frame"), events);
        assertTrue(size[0] > 0 && size[1] > 0);
        // The start line carries the desktop id and the host:port taken from the ticket.
        assertTrue(NativeEngine.received().contains("start desk-1 127.0.0.1:8443 tls"));
    }

    @Test
    public void hostPortStartConnects() {
        // The path without a ticket: the gateway comes straight from host, port and token extras.
        Bundle b = new Bundle();
        b.putString("host", "127.0.0.1");
        b.putString("port", "8443");
        b.putString("token", "token");
        view.start(b);
        settle();
        assertEquals(List.of("session", "connected", "first frame"), events);
    }

    @Test
    public void badTicketReportsFailureWithCode() {
        view.start(ticketExtras("no-port"));
        settle();
        // The failure arrives alone, with ERR_BAD_ADDRESS and no session or connected event.
        assertEquals(List.of("failure " + NativeEngine.ERR_BAD_ADDRESS), events);
    }

    @Test
    public void touchMouseKeysAndImeReachTheDesktopConverted() {
        view.start(ticketExtras("8443"));
        NativeEngine engine = settle();
        long t = SystemClock.uptimeMillis();
        view.findViewById(ResourceIds.contentLayout).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10.6f, 20f, 0));
        MotionEvent mouse = MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, 30f, 40f, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        // A hover move from a mouse source arrives as a move to 30,40 with no buttons, marked
        // relative.
        view.getEngine().sendMouseEvent(mouse);
        // KEYCODE_A reaches the desktop as PC key code 0x41.
        view.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.sendKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE, 0,
                KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON));
        ((IMEView) view.findViewById(ResourceIds.imeView))
                .onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        // Touch, mouse, key and IME input is queued in the engine and shows in received() only
        // after this drain.
        engine.drain();
        List<String> got = NativeEngine.received();
        assertTrue(got.toString(), got.contains("touch action=0 index=0 [0 10,20]"));
        assertTrue(got.toString(), got.contains("mouse move 30,40 buttons=0 relative"));
        assertTrue(got.contains("key 0x41 down"));
        // Shift+Paste: Shift up, Ctrl down, V down, Ctrl up.
        int i = got.indexOf("key 0xA0 up");
        // If "key 0xA0 up" were missing, indexOf returns -1 and subList throws, so the test fails
        // either way.
        assertEquals(List.of("key 0xA0 up", "key 0xA2 down", "key 0x56 down", "key 0xA2 up"), got.subList(i, i + 4));
        assertTrue(got.toString(), got.contains("ime commit hi"));
    }

    @Test
    public void imeClearsMetaKeysBeforeTheEngineAndDeletesForwardAfterStart() {
        IMEView ime = view.findViewById(ResourceIds.imeView);
        // no engine before start: nothing to release on the desktop, and no crash
        ime.onCreateInputConnection(new EditorInfo()).clearMetaKeyStates(KeyEvent.META_SHIFT_ON);
        view.start(ticketExtras("8443"));
        NativeEngine engine = settle();
        // Clearing after settle leaves only what the delete below produces.
        NativeEngine.clearReceived();
        // Deleting one character after the cursor and none before it reaches the desktop as a
        // Delete key press and release, 0x2E.
        ime.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(0, 1);
        engine.drain();
        assertEquals(List.of("key 0x2E down", "key 0x2E up"), NativeEngine.received());
    }

    @Test
    public void horizontalMouseScrollSendsNoVerticalWheelStep() {
        view.start(ticketExtras("8443"));
        NativeEngine engine = settle();
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Only the horizontal axis is set: one step of 1.0, with the vertical axis left at 0.
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, 1f);
        long t = SystemClock.uptimeMillis();
        MotionEvent scroll = MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        NativeEngine.clearReceived();
        view.getEngine().sendMouseEvent(scroll);
        engine.drain();
        // The one horizontal step becomes a wheel delta of 120 on the horizontal axis, with 0 on
        // the vertical, in a single event.
        assertEquals(List.of("mouse wheel 120,0"), NativeEngine.received());
    }

    @Test
    public void statisticsAreBuiltFromCountedFrames() throws Exception {
        List<IStatisticsListener.StatisticsInfo> infos = new ArrayList<>();
        view.getASPEngineDelegate().registerStatisticsListener(infos::add);
        view.start(ticketExtras("8443"));
        settle();
        // Waits more than a second of real time before settling again, so that a statistics report
        // from the frames counted since start can be delivered.
        Thread.sleep(1300);
        settle();
        assertFalse(infos.isEmpty());
        assertTrue(infos.get(0).mRenderFps > 0);
        assertEquals("UDP", infos.get(0).mStreamType);
    }

    @Test
    public void stopReconnectAndDisposeReachTheListener() {
        view.start(ticketExtras("8443"));
        NativeEngine engine = settle();
        // Drops the start events so only the reconnect, stop and dispose sequence is compared.
        events.clear();
        // Reconnect and stop are queued before one drain; the listener still sees reconnect and
        // connected before disconnected.
        view.getASPEngineDelegate().reconnect("token");
        view.stop();
        engine.drain();
        view.dispose();
        engine.drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("reconnect", "connected", "disconnected", "disposed"), events);
    }

    @Test
    public void guardsAndUnknownKeysSendNothing() {
        view.start(ticketExtras("8443"));
        NativeEngine engine = settle();
        int before = NativeEngine.received().size();
        // No key code for '@' on a PC keyboard, and volume stays local for a Windows guest.
        assertFalse(view.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_AT)));
        assertFalse(view.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // An empty reconnect token is refused before the engine.
        view.getASPEngineDelegate().reconnect("");
        engine.drain();
        // An unchanged count shows that neither key nor the empty reconnect reached the engine.
        assertEquals(before, NativeEngine.received().size());
        assertFalse(events.contains("reconnect"));
        try {
            // Starting without a config throws a RuntimeException whose exact message is checked
            // below.
            view.getEngine().start((ConnectionConfig) null);
            throw new AssertionError("no config must throw");
        } catch (RuntimeException expected) {
            assertEquals("no connection config", expected.getMessage());
        }
    }
}
