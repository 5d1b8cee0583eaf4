package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.prefs.FlutterPrefsCache;

import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.layout.FloatView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import startdriver.Player;

/** Job 7 continued: app and desktop-group launches, a second launch while a session runs, the float view. */
@RunWith(RobolectricTestRunner.class)
public class SessionModesJobTest {
    private Player p;
    private StreamViewActivity screen;

    @Before
    public void setUp() throws Exception {
        p = new Player(null);
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true");
        NativeEngine.setGateway((host, port, token) -> token != null && !token.isEmpty());
        p.step("launch launcher");
    }

    /** The Dart route for the given client type and group flag; the session must start. */
    private void route(int clientType, boolean group) throws Exception {
        p.step("route StreamViewActivity {\"clientType\":" + clientType + ",\"isDesktopGroup\":" + group + ",\"ticket\":\""
                + Player.ticket("tok", "")
                + "\",\"desktopId\":\"desk-1\",\"username\":\"u1\",\"regionId\":\"r1\",\"guestOSType\":\"windows\"}");
        p.step("wait 300");
        screen = (StreamViewActivity) p.top();
        assertTrue(screen.streamSession.connected);
        assertEquals(View.GONE, screen.loadingView.getVisibility());
    }

    /** The panel the float view's tap opens (a phone here). */
    private void openPanel() throws Exception {
        screen.dragView.clickListener.onClick(screen.dragView);
        p.step("wait 200");
    }

    /** App mode says it connects an app and offers the quick menu (no gesture guide entry). */
    @Test
    public void appModeShowsTheAppLoadingTextAndTheQuickMenu() throws Exception {
        route(1, false);
        assertEquals(p.app().getString(R.string.connect_app_loading_des), screen.loadingDesc.getText().toString());
        assertTrue(NativeEngine.received().contains("client type ASP_ENGINE_CLIENT_APP"));
        openPanel();
        assertEquals(3, screen.dialogManager.phoneControlPanelDialog.items.size());
    }

    /** A desktop group is no single desktop: the panel leaves out hibernate, keyboard and file import. */
    @Test
    public void desktopGroupModeLeavesTheDesktopRowsOutOfThePanel() throws Exception {
        route(0, true);
        assertEquals(p.app().getString(R.string.connect_loading_des), screen.loadingDesc.getText().toString());
        openPanel();
        assertEquals(View.GONE, screen.dialogManager.phoneControlPanelDialog.keyboardLayout.getVisibility());
        assertEquals(View.GONE, screen.dialogManager.phoneControlPanelDialog.fileTransferLayout.getVisibility());
    }

    /** A second start (a link) while the session runs brings the same stream screen back, no new container. */
    @Test
    public void secondLaunchWhileASessionRunsBringsTheStreamScreenToTheFront() throws Exception {
        route(0, false);
        int containers = Collections.frequency(p.stackNames(), "MyFlutterBoostActivity");
        p.step("launch link wuyingworkspace://example/open");
        assertSame(screen, p.top());
        assertEquals(containers, Collections.frequency(p.stackNames(), "MyFlutterBoostActivity"));
        assertFalse(p.stackNames().contains("NfcActivity"));
        assertTrue(screen.streamSession.connected);
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Dragged to the left edge the float view docks as a handle; a tap on the dock brings it back.
     * Its keyboard button opens the keyboard, its orientation button turns the screen.
     */
    @Test
    public void floatViewDocksAtTheEdgeAndItsButtonsOpenTheKeyboardAndTurnTheScreen() throws Exception {
        route(0, false);
        FloatView fv = screen.dragView;
        View panel = fv.inflatedView;
        float x = panel.getX() + 5;
        float y = panel.getY() + 5;
        touch(panel, MotionEvent.ACTION_DOWN, x, y);
        touch(panel, MotionEvent.ACTION_MOVE, x - 2000, y + 100);
        touch(panel, MotionEvent.ACTION_UP, x - 2000, y + 100);
        p.step("wait 300");
        assertEquals("left", fv.edgeSide);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, fv.leftHandle.getVisibility());
        fv.dockView.performClick();
        p.step("wait 300");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, fv.leftHandle.getVisibility());

        InputMethodManager imm = (InputMethodManager) p.app().getSystemService(Context.INPUT_METHOD_SERVICE);
        p.step("tap floatKeyboardButton");
        assertTrue(Shadows.shadowOf(imm).isSoftInputVisible());
        p.step("tap floatOrientationButton");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
    }
}
