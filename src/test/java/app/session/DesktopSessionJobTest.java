/*
 * Drives a desktop streaming session end to end under Robolectric through a Player that replays
 * text steps such as launch, route, wait, tap and event. Each test starts the launcher with the
 * privacy agreement stored as accepted. It then routes the Dart arguments to StreamViewActivity
 * and checks three things: the screen's views, the lines FlutterBoost's Dart executor recorded as
 * sent, and the strings the native engine received. The gateway rule set in setUp decides the
 * outcome, so a non-empty token connects and an empty one is refused.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.prefs.FlutterPrefsCache;
import app.stream.dialog.QuotaInsufficientDialog;

import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.idlefish.flutterboost.FlutterBoost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startdriver.Player;
import startdriver.ShadowTracer;

/** Job 7: a desktop session started from the Dart route "StreamViewActivity", through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class DesktopSessionJobTest {
    private Player p;

    @Before
    public void setUp() throws Exception {
        p = new Player(null);
        // Stored before the launch step, so the launcher starts with the agreement already
        // accepted.
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true");
        // The gateway accepts a connection only for a non-null, non-empty token;
        // refusedLaunchReportsTheFailureAndCloses relies on this through route("").
        NativeEngine.setGateway((host, port, token) -> token != null && !token.isEmpty());
        p.step("launch launcher");
    }

    /** The route arguments Dart sends for a desktop, its ticket naming the gateway and the token. */
    private void route(String token) throws Exception {
        // The ticket carries the token with an empty second argument, so route("tok") connects and
        // route("") is refused.
        String ticket = Player.ticket(token, "");
        p.step("route StreamViewActivity {\"clientType\":0,\"isDesktopGroup\":false,\"ticket\":\"" + ticket
                + "\",\"desktopId\":\"desk-1\",\"username\":\"u1\",\"regionId\":\"r1\",\"desktopName\":\"D1\",\"guestOSType\":\"windows\"}");
        // Gives the asynchronous connect 300 ms of the player's clock before any test reads the
        // screen.
        p.step("wait 300");
    }

    private boolean sent(String event, String part) {
        // Scans every line sent to Dart for one starting with the event name that also holds the
        // given part; false when nothing matching was sent.
        return FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().stream()
                .anyMatch(l -> l.startsWith("flutterboost event " + event) && l.contains(part));
    }

    @Test
    public void desktopSessionConnectsHidesLoadingAndStopsOnQuit() throws Exception {
        route("tok");
        StreamViewActivity screen = (StreamViewActivity) p.top();
        // A connected session hides the loading view entirely (GONE), not just makes it invisible.
        assertEquals(View.GONE, screen.loadingView.getVisibility());
        assertTrue(sent("FileShareEvent", "OnConnectionSuccess"));
        assertTrue(screen.streamSession.connected);
        // the desktop knows the session's client and guest
        assertTrue(NativeEngine.received().containsAll(List.of("client type ASP_ENGINE_CLIENT_DESKTOP", "guest os windows")));
        // A force quit ends the session: after the wait the stream screen is off the top, and Dart
        // gets a disconnect reason but never launchFailed.
        p.step("event onForceQuit {}");
        p.step("wait 300");
        assertFalse(p.top() instanceof StreamViewActivity);
        assertTrue(sent("StreamViewEvent", "{reason=disconnect}"));
        assertFalse(sent("StreamViewEvent", "launchFailed"));
    }

    @Test
    public void withTheTracersKeysStoredTheConnectTraceReachesTheTracer() throws Exception {
        // Both tracer keys and the device uuid are stored before the route, so the connect trace
        // is built with them at connect time.
        p.step("channel security dynamicStore {\"key\":\"tracer_key\",\"value\":\"k\"}");
        p.step("channel security dynamicStore {\"key\":\"tracer_scr\",\"value\":\"s\"}");
        p.step("channel com.aliyun.wuying.enterprise/boost_plugin onUuidChanged {\"uuid\":\"dev-1\"}");
        route("tok");
        // The whole trace list is the failure message, so a failing run prints what did reach the
        // tracer.
        assertTrue(ShadowTracer.traces.toString(), ShadowTracer.traces.stream()
                .anyMatch(t -> t.contains("\"event\":\"DesktopConnect\"") && t.contains("\"context\":\"desk-1\"")));
    }

    @Test
    public void refusedLaunchReportsTheFailureAndCloses() throws Exception {
        // The refused token closes the screen, reports launchFailed and never reports a connection
        // success.
        route("");
        assertFalse(p.top() instanceof StreamViewActivity);
        assertTrue(sent("StreamViewEvent", "launchFailed"));
        assertFalse(sent("FileShareEvent", "OnConnectionSuccess"));
    }

    @Test
    public void agentNoticesShowTheBannerOrTheQuotaDialogWithAReply() throws Exception {
        route("tok");
        StreamViewActivity screen = (StreamViewActivity) p.top();
        String maps = "\"titleMap\":{\"CN\":\"T-cn\",\"EN\":\"T-en\"},\"contentMap\":{\"CN\":\"C-cn\",\"EN\":\"C-en\"}";
        p.step("agent {\"data\":{\"templateId\":\"sm_desktop_no_connect_shutdown_client\","
                + "\"gmtCreate\":\"2026-12-16T10:20:00.000+08:00\"," + maps + "}}");
        // The shutdown notice shows the banner with the CN texts of its title and content maps.
        assertEquals(View.VISIBLE, screen.notificationView.rootLayout.getVisibility());
        assertEquals("T-cn", screen.notificationView.getTitle());
        assertEquals("C-cn", screen.notificationView.getContent());
        List<String> replies = new ArrayList<>();
        // The handler for channel "EDSAgent" is registered only after the first notice, so replies
        // counts just what the later notices send.
        NativeEngine.setPeer("EDSAgent", (engine, channel, data) -> replies.add(new String(data)));
        p.step("agent {\"data\":{\"templateId\":\"desktop_remaining_time_notify\"," + maps + "}}");
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("mQuotaInsufficientDialog") != null);
        // The remaining-time notice both opens the quota dialog by its tag and replies once with
        // cancelResgwRetryTask naming desk-1.
        assertTrue(replies.get(0).contains("cancelResgwRetryTask") && replies.get(0).contains("desk-1"));
        p.step("agent {\"data\":{\"templateId\":\"other\"}}");
        // An unknown templateId sends no reply, so the count stays at one.
        assertEquals(1, replies.size());
        // a recreated screen (a language or dark-mode change) brings the dialog back with its texts
        p.stack.get(p.stack.size() - 1).recreate();
        // The recreated activity is a new instance, so the dialog is looked up again from the new
        // top.
        p.step("wait 300");
        QuotaInsufficientDialog quota = (QuotaInsufficientDialog) ((StreamViewActivity) p.top())
                .getSupportFragmentManager().findFragmentByTag("mQuotaInsufficientDialog");
        assertEquals("C-cn", quota.messageView.getText().toString());
    }

    @Test
    public void smartButtonHotKeyReachesTheDesktopCloseHidesAndTheFloatViewShowsTheBattery() throws Exception {
        route("tok");
        StreamViewActivity screen = (StreamViewActivity) p.top();
        screen.smartButtonView.setVisibility(View.VISIBLE);
        // Counts the engine's strings before the tap, so the subList holds only the tap's chord:
        // two keys pressed in order and released in reverse.
        int before = NativeEngine.received().size();
        p.step("tap systemKeySecond");
        assertEquals("[key 0xA4 down, key 0x09 down, key 0x09 up, key 0xA4 up]",
                NativeEngine.received().subList(before, NativeEngine.received().size()).toString());
        p.step("tap systemKeyFourth");
        // systemKeyFourth makes the smart button INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, screen.smartButtonView.getVisibility());
        // A sticky broadcast at level 30 of scale 100 while charging; after 50 ms the float view
        // shows 30 both as text and as progress.
        p.app().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 30).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_CHARGING));
        p.step("wait 50");
        assertEquals("30", screen.floatView.subtitleText.getText().toString());
        assertEquals(30, screen.floatView.progressView.progress);
    }
}
