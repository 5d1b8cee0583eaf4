package app.stream.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;

import app.ids.ResourceIds;
import app.prefs.FlutterPrefsCache;

import com.aliyun.wuying.kmp.kmppudding.intl.Intl;

import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.idlefish.flutterboost.FlutterBoost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startdriver.Player;

/** The in-stream dialogs' jobs, from the stream screen as a user taps. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    private Player p;
    private StreamViewActivity screen;

    @Before
    public void setUp() throws Exception {
        p = new Player(System.out);
        FlutterBoost.instance().reset();
        FlutterBoost.instance().setupActivityLifecycleCallback(p.app(), false);
        FlutterPrefsCache.getInstance().prefs = null;
        FlutterPrefsCache.getInstance().init(p.app());
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true");
        NativeEngine.setGateway((host, port, token) -> token != null && !token.isEmpty());
        NativeEngine.setPolicy("{\"visualQuality\":\"high\",\"displayPolicy\":{\"displayMode\":\"smart\"},"
                + "\"hoverConfig\":{\"mobileClient\":{\"safeMenu\":\"on\",\"shutdown\":\"on\",\"restart\":\"on\"}}}");
        p.step("launch launcher");
        String ini = "[Desktop]\nForceTlsType=1\nGWTokenPart1=tok\nGWTokenPart2=en\nGatewayDomainAddress=127.0.0.1\nGatewayPort=8443\n";
        String ticket = Base64.encodeToString(ini.getBytes(), Base64.NO_WRAP);
        p.step("route StreamViewActivity {\"clientType\":0,\"isDesktopGroup\":false,\"ticket\":\"" + ticket
                + "\",\"desktopId\":\"desk-1\",\"username\":\"u1\",\"regionId\":\"r1\",\"desktopName\":\"D1\",\"guestOSType\":\"windows\"}");
        p.step("wait 300");
        screen = (StreamViewActivity) p.top();
        NativeEngine.clearReceived();
    }

    @After
    public void tearDown() {
        NativeEngine.setPolicy(null);
    }

    /** Taps the nearest clickable view holding the text (list rows take the tap, not their label). */
    private void tap(String text) throws Exception {
        View v = p.find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        p.step("wait 100");
    }

    private void dump(View v, String ind) {
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        String id = v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v.getVisibility() == View.VISIBLE) System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + t + (v.isClickable() ? " C" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    /** A view of the showing dialog of that class (the player looks in the first one only). */
    private View in(Class<?> dialog, int id) {
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (dialog.isInstance(f)) return ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(id);
        }
        throw new IllegalStateException("no " + dialog.getSimpleName());
    }

    private void openPanel() throws Exception {
        p.step("tap closeButton");
        screen.dragView.clickListener.onClick(screen.dragView);
        p.step("wait 200");
    }

    @Test
    public void scratch() throws Exception {
        openPanel();
        tap("Virtual Keyboard");
        p.step("wait 200");
        System.out.println("DIALOG " + screen.getSupportFragmentManager().getFragments() + " " + screen.dialogManager.dialogName);
        p.step("tap key1");
        System.out.println("RECEIVED1 " + NativeEngine.received());
        p.step("tap keyShift");
        p.step("tap key1");
        System.out.println("RECEIVED2 " + NativeEngine.received());
        p.step("tap keyHotkey");
        p.step("wait 200");
        System.out.println("DIALOG " + screen.getSupportFragmentManager().getFragments() + " " + screen.dialogManager.dialogName);
        dump(p.dialog().getWindow().getDecorView(), "");
        System.out.println("RECEIVED " + NativeEngine.received());
    }

    @Test
    public void scratch2() throws Exception {
        openPanel();
        tap("Settings");
        p.step("wait 200");
        tap(Intl.INSTANCE.getLocalized("picture"));
        p.step("wait 300");
        p.step("tap customModeItem");
        p.step("wait 100");
        System.out.println("RECEIVED1 " + NativeEngine.received());
        p.step("tap fpsValue");
        p.step("wait 200");
        System.out.println("DIALOG " + screen.getSupportFragmentManager().getFragments());
        android.widget.EditText input = (android.widget.EditText) in(FpsDialog.class, ResourceIds.fpsInput);
        input.setText("61");
        System.out.println("CONFIRM61 " + in(FpsDialog.class, ResourceIds.fpsConfirmButton).isEnabled() + " " + ((android.widget.TextView) in(FpsDialog.class, ResourceIds.fpsWarningText)).getText());
        input.setText("30");
        System.out.println("CONFIRM30 " + in(FpsDialog.class, ResourceIds.fpsConfirmButton).isEnabled());
        in(FpsDialog.class, ResourceIds.fpsConfirmButton).performClick();
        p.step("wait 200");
        System.out.println("RECEIVED2 " + NativeEngine.received());
    }
}
