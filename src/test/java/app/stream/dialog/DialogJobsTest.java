/*
 * Runs the in-stream dialogs of a connected desktop as a user taps them, under Robolectric through
 * the Player's text steps. route builds the Dart arguments from the fields guestOs, desktopId and
 * hibernateSupported, and can first set a policy JSON on the engine. This means a test must set
 * those fields before it connects. Helpers open the float view's control panel, the settings and
 * the keyboard, then tap rows by localized text or pick list rows in the latest dialog. Assertions
 * read NativeEngine.received(), which connect clears, along with SharedPrefStore values, ShadowLog
 * lines and the events sent to Dart. tearDown resets the static state one test would otherwise
 * leave to the next.
 */
package app.stream.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.SharedPrefStore;
import app.camera.CpdHelper;
import app.input.ScreenSizeUtil;
import app.input.StreamResolutionManager;
import app.ids.ExtraResourceIds;
import app.ids.ResourceIds;
import app.stream.AppContext;
import app.prefs.FlutterPrefsCache;
import app.tutorial.ui.GesturesGuideTutorialDialog;

import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.idlefish.flutterboost.FlutterBoost;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import startdriver.Player;

/** The in-stream dialogs' jobs, from the stream screen of a connected desktop, as a user taps. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    private Player p;
    private StreamViewActivity screen;
    /**
     * Defaults for the route arguments; tests that need another guest, desktop or hibernation flag
     * set them before connecting.
     */
    private String guestOs = "windows";
    private String desktopId = "desk-1";
    /**
     * Starts false, so isSupportHibernation is false unless a test sets it.
     */
    private boolean hibernateSupported;

    @Before
    public void setUp() throws Exception {
        p = new Player(null);
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true");
        NativeEngine.setGateway((host, port, token) -> token != null && !token.isEmpty());
        p.step("launch launcher");
    }

    @After
    public void tearDown() throws Exception {
        // A null policy makes route(null) and tests without a policy start from the server's
        // policy alone.
        NativeEngine.setPolicy(null);
        // Device type and large-screen flag are statics a pad-qualifier test leaves behind.
        ScreenSizeUtil.deviceType = 0;
        ScreenSizeUtil.largeScreen = false;
        SharedPrefStore.store = null; // its cache would carry one test's settings into the next
        StreamResolutionManager.instance = null; // and so would the resolution chosen in the settings
        // A session still running is finished and given 300 ms, so its teardown happens before the
        // CPD wait below.
        if (screen != null && !screen.isFinishing()) {
            screen.finish();
            p.step("wait 300");
        }
        // CPD stops on its own thread, as the session ends: the next test's session waits for it, as a user would
        for (int i = 0; i < 100 && ReflectionHelpers.getField(CpdHelper.getInstance(), "context") != null; i++) {
            // At most 100 rounds of 100 ms, ten seconds of player time, ending as soon as
            // CpdHelper's context field reads null.
            p.step("wait 100");
        }
    }

    /** Connects a desktop whose policy sets the menu switches given, then closes the first-connect guide if shown. */
    private void connect(String mobileClient) throws Exception {
        route(mobileClient);
        // The first-connect gestures guide is closed when shown, so panel taps are not caught by
        // it.
        if (showing(GesturesGuideDialog.class)) p.step("tap closeButton");
        // Clears everything the connect sent, so later assertions see only what the test itself
        // caused.
        NativeEngine.clearReceived();
    }

    /** null: the desktop's policy as the server gives it, nothing set by an admin. */
    private void route(String mobileClient) throws Exception {
        // The mobileClient text is placed inside hoverConfig.mobileClient: "" gives an empty
        // object with high quality and smart display, and "\"safeMenu\":\"on\"" sets that switch;
        // null sets no policy.
        if (mobileClient != null) NativeEngine.setPolicy("{\"visualQuality\":\"high\",\"displayPolicy\":{\"displayMode\":\"smart\"},"
                + "\"hoverConfig\":{\"mobileClient\":{" + mobileClient + "}}}");
        // The ticket uses "en" as its second argument; hibernateSupported is written as a bare
        // JSON boolean.
        p.step("route StreamViewActivity {\"clientType\":0,\"isDesktopGroup\":false,\"ticket\":\""
                + Player.ticket("tok", "en")
                + "\",\"isSupportHibernation\":" + hibernateSupported + ",\"desktopId\":\"" + desktopId + "\",\"username\":\"u1\",\"regionId\":\"r1\",\"desktopName\":\"D1\",\"guestOSType\":\"" + guestOs + "\"}");
        // Unlike connect, route neither closes the guide nor clears the engine log, which is what
        // the guide tests and the desk-2 test need.
        p.step("wait 300");
        screen = (StreamViewActivity) p.top();
    }

    /** A tap on the float view opens the control panel (the phone one here). */
    private void openPanel() throws Exception {
        screen.dragView.clickListener.onClick(screen.dragView);
        p.step("wait 200");
    }

    /** Taps the nearest clickable view holding the text (a grid row takes the tap, not its label). */
    private void tap(String text) throws Exception {
        // p.find throws IllegalStateException when the text is absent, as
        // ctrlAltDelNeedsThePolicyToAllowIt relies on.
        View v = p.find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // If no ancestor is clickable, the walk stops at the topmost View and clicks that.
        v.performClick();
        p.step("wait 200");
    }

    private boolean showing(Class<?> dialog) {
        // True when any fragment of the screen's manager is of that class, whether or not its
        // dialog is on screen.
        return screen.getSupportFragmentManager().getFragments().stream().anyMatch(dialog::isInstance);
    }

    /** A view of the showing dialog of that class (the player looks in the first dialog only). */
    private View in(Class<?> dialog, int id) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // The first fragment of that class wins; findViewById may still return null when the
            // id is not in its dialog.
            if (dialog.isInstance(f)) return ((DialogFragment) f).getDialog().findViewById(id);
        }
        throw new IllegalStateException("no " + dialog.getSimpleName());
    }

    /** Taps a row of the list in the latest plain dialog (one shown over the settings). */
    private void pick(int list, int row) throws Exception {
        // The list must be laid out first, since a RecyclerView attaches its rows as children only
        // during layout; the row index is the child index.
        laidOut(ShadowDialog.getLatestDialog().findViewById(list)).getChildAt(row).performClick();
        p.step("wait 200");
    }

    private static RecyclerView laidOut(View list) {
        // An exact 1000 by 2000 pixel measure, tall enough for the rows the tests pick to be
        // attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return (RecyclerView) list;
    }

    private void openSettings() throws Exception {
        openPanel();
        // Settings is reached only through the panel, so openPanel must run first.
        tap(Intl.INSTANCE.getLocalized("control.manger"));
    }

    private void openKeyboard() throws Exception {
        openPanel();
        tap(Intl.INSTANCE.getLocalized("control.virtual.keyboard"));
    }

    /** A session whose settings row chooses a resolution (a row of its list). */
    private void chooseResolution(int resolutionRow) throws Exception {
        connect("");
        openSettings();
        // The resolution list opens as a plain dialog over the settings, which pick finds as the
        // latest dialog.
        p.step("tap resolutionLayout");
        pick(ResourceIds.resolutionList, resolutionRow);
    }

    /** A session whose settings rows choose a resolution and a scale (rows of their lists). */
    private void chooseResolutionAndScale(int resolutionRow, int scaleRow) throws Exception {
        chooseResolution(resolutionRow);
        p.step("tap scaleLayout");
        pick(ResourceIds.selectList, scaleRow);
    }

    @Test
    public void settingsResolutionAndScaleAreKept() throws Exception {
        // With guestOs as "windows" the scale row would not be offered, so pick(selectList) after
        // it would not reach the scale list.
        guestOs = "Windows"; // the scale row is offered for a Windows guest only
        // The store is initialised here because the test writes to it before any session has
        // started.
        SharedPrefStore.getInstance().init(p.app());
        SharedPrefStore.getInstance().putBoolean("guide_open_float_window", false);
        // Rows 0 and 1 store resolution index 1 and scale 125 under keys ending in the desktop id,
        // and send a 720x1280 profile and scale 125.
        chooseResolutionAndScale(0, 1);
        assertEquals(1, SharedPrefStore.getInstance().getInt("resolution_scale_desk-1", 0));
        assertEquals(125, SharedPrefStore.getInstance().getInt("cloud_screen_scale_desk-1", 0));
        assertTrue(NativeEngine.received().toString(),
                NativeEngine.received().containsAll(List.of("video profile 720x1280 fps 0", "screen scale 125")));
        // the desktop took the new resolution and reported it back
        assertEquals(List.of(1280, 720), List.of(StreamResolutionManager.getInstance().width, StreamResolutionManager.getInstance().height));
        // the next session of this desktop, after the app was started again, starts at the chosen size, in portrait
        screen.finish();
        p.step("wait 300");
        // Clearing the singleton, with the store left as is, makes the next session read the saved
        // choice as after a restart; the log is cleared so only that session's engine lines are
        // read.
        StreamResolutionManager.instance = null;
        ShadowLog.clear();
        connect("");
        // Engine lines under tag ASPEngineJ are trimmed, so they compare exactly with the expected
        // calls.
        List<String> engine = ShadowLog.getLogsForTag("ASPEngineJ").stream().map(l -> l.msg.trim()).collect(Collectors.toList());
        assertTrue(engine.toString(), engine.contains("setVideoProfile w 720, h 1280, f 0"));
        assertTrue(engine.toString(), engine.contains("setScreenNative scale 125"));
    }

    @Test
    public void anotherDesktopStartsFromTheDefaultsNotTheLastOnesResolutionAndScale() throws Exception {
        guestOs = "Windows";
        // Rows 2 and 2 give a 1440x2560 profile and scale 150 for desk-1.
        chooseResolutionAndScale(2, 2);
        assertTrue(NativeEngine.received().toString(), NativeEngine.received().containsAll(List.of("video profile 1440x2560 fps 0", "screen scale 150")));
        screen.finish();
        p.step("wait 300");
        // Saved values are keyed by desktop id, so desk-2 finds none: it gets scale 100 and no
        // video profile at all.
        desktopId = "desk-2"; // nothing saved for it
        // route does not clear the engine log, so it is cleared by hand here.
        NativeEngine.clearReceived();
        route("");
        assertTrue(NativeEngine.received().toString(), NativeEngine.received().contains("screen scale 100"));
        assertFalse(NativeEngine.received().toString(), NativeEngine.received().stream().anyMatch(l -> l.startsWith("video profile")));
    }

    @Test
    public void settingsRowShowsTheChosenResolutionInPortrait() throws Exception {
        // Row 2 is the 1440x2560 profile; after back and reopening, the row reads 2560x1440.
        chooseResolution(2);
        p.step("back");
        openSettings();
        assertEquals("2560x1440", ((TextView) p.find("resolutionValue")).getText().toString());
    }

    @Test
    public void settingsPictureModeQualityInputAndReminderAreKept() throws Exception {
        connect("");
        openSettings();
        tap(Intl.INSTANCE.getLocalized("picture"));
        p.step("tap qualityModeItem");
        p.step("tap customModeItem");
        p.step("tap qualityValue");
        pick(ResourceIds.selectList, 0);
        // The three strings come from the quality item, the custom item and the quality row:
        // smart, then custom 25x2, then custom 25x3.
        assertEquals(List.of("picture smart", "picture custom 25x2", "picture custom 25x3"), NativeEngine.received());
        // The quality key ends in the session id; 2 is only the default for a missing value, so
        // reading 3 proves the pick was stored.
        assertEquals(3, SharedPrefStore.getInstance().getInt("picture_quality_" + screen.dialogManager.getSessionId(), 2));
        tap(Intl.INSTANCE.getLocalized("control"));
        p.step("tap feedbackSwitch");
        // The default true can only become false by a write, so this shows the switch stored its
        // change.
        assertFalse(SharedPrefStore.getInstance().getBoolean("feedback_key", true));
        p.step("tap interceptCursorSwitch");
        // The intercept-cursor switch puts the engine's mouse in server mode.
        assertTrue(NativeEngine.received().contains("mouse mode server"));
        tap(Intl.INSTANCE.getLocalized("cloud.computer.assistant"));
        p.step("tap disconnectReminderSwitch");
        assertFalse(SharedPrefStore.getInstance().getBoolean("desktop_discon_reminder", true));
    }

    /** In landscape the settings open with their pages, the container set off from the sides. */
    @Test
    public void settingsOpenInLandscape() throws Exception {
        connect("");
        p.step("rotate");
        openSettings();
        // After rotating, the settings container's left margin equals
        // ScreenSizeUtil.paddingPixels, and the resolution row reads 1920x1080.
        assertEquals(ScreenSizeUtil.paddingPixels, ((android.view.ViewGroup.MarginLayoutParams) p.find("fragmentContainer").getLayoutParams()).leftMargin);
        assertEquals("1920x1080", ((TextView) p.find("resolutionValue")).getText().toString());
    }

    @Test
    public void controlPanelCtrlAltDelReachesTheDesktop() throws Exception {
        connect("\"safeMenu\":\"on\"");
        openPanel();
        tap(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"));
        // Exactly six key events: three keys pressed in order and released in reverse order.
        assertEquals(List.of("key 0xA2 down", "key 0xA4 down", "key 0x2E down", "key 0x2E up", "key 0xA4 up", "key 0xA2 up"),
                NativeEngine.received());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void padControlPanelSendsCtrlAltDelAndRebootConfirmEndsTheSession() throws Exception {
        connect("\"safeMenu\":\"on\"");
        openPanel();
        assertTrue(showing(ControlPanelDialog.class));
        tap(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"));
        assertEquals(List.of("key 0xA2 down", "key 0xA4 down", "key 0x2E down", "key 0x2E up", "key 0xA4 up", "key 0xA2 up"),
                NativeEngine.received());
        openPanel();
        p.step("tap restartButton");
        p.step("tap noticeConfirm");
        // Confirming the restart finishes the screen and tells Dart reason=reboot.
        p.step("wait 300");
        assertTrue(screen.isFinishing());
        assertTrue(FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().stream()
                .anyMatch(l -> l.startsWith("flutterboost event StreamViewEvent") && l.contains("reason=reboot")));
    }

    /** No admin policy: the panel offers what a desktop with nothing restricted has; a policy update then applies. */
    @Test
    public void panelOfTheServersPolicyAndAPolicyUpdateInTheSession() throws Exception {
        // With no policy set, route(null) leaves the server's policy as is, and Ctrl+Alt+Del is
        // still offered on the panel.
        route(null);
        if (showing(GesturesGuideDialog.class)) p.step("tap closeButton");
        openPanel();
        // find throws when absent, so this line alone asserts the entry is offered.
        p.find(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"));
        // A policy change during the session: after 200 ms the desktop info holds safeMenu "off"
        // and visualQuality 3 for "low".
        NativeEngine.setPolicy("{\"visualQuality\":\"low\",\"displayPolicy\":{\"displayMode\":\"clientCustom\"},\"hoverConfig\":{\"mobileClient\":{\"safeMenu\":\"off\"}}}");
        p.step("wait 200");
        assertEquals(List.of("off", 3), List.of(screen.getDesktopInfo().safeMenu, screen.getDesktopInfo().visualQuality));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void padControlPanelHidesHibernateTheDesktopPolicyTurnsOffAndClosesOnClose() throws Exception {
        hibernateSupported = true; // offered by the desktop, turned off by its policy
        connect("\"hibernation\":\"off\"");
        openPanel();
        // The desktop offers hibernation, but its policy turns it off, so the pad panel's button
        // is not shown.
        assertFalse(in(ControlPanelDialog.class, ResourceIds.hibernateButton).isShown());
        p.step("tap closeButton");
        assertFalse(showing(ControlPanelDialog.class));
    }

    @Test
    public void ctrlAltDelNeedsThePolicyToAllowIt() throws Exception {
        connect("\"safeMenu\":\"off\"");
        openPanel();
        // Finding the gesture guide entry first proves the panel opened, so a later miss is down
        // to the policy.
        p.find(Intl.INSTANCE.getLocalized("gesture.guide"));
        try {
            p.find(Intl.INSTANCE.getLocalized("combination.key.ctrl.alt.del"));
            // Reached only when find succeeded, which means the entry was offered.
            throw new AssertionError("Ctrl+Alt+Del offered against the policy");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void keyboardKeysAndAHotKeyChordReachTheDesktopWithTheirCodes() throws Exception {
        connect("");
        openKeyboard();
        p.step("tap key1");
        p.step("tap keyShift");
        p.step("tap key1");
        p.step("tap keyHotkey");
        p.step("wait 200");
        p.step("tap hotKeyCtrlC");
        // key1 alone sends one press; shift then key1 wraps key1 inside the shift's down and up;
        // the hot key chord is pressed and released in reverse.
        assertEquals(List.of("key 0x31 down", "key 0x31 up",
                "key 0xA0 down", "key 0x31 down", "key 0x31 up", "key 0xA0 up",
                "key 0xA2 down", "key 0x43 down", "key 0x43 up", "key 0xA2 up"), NativeEngine.received());
    }

    /** A key whose touch is cancelled (the finger slides off) is released on the desktop, once, also after the keyboard went. */
    @Test
    public void cancelledKeyTouchReleasesTheKeyOnce() throws Exception {
        connect("");
        openKeyboard();
        NativeEngine.clearReceived();
        View key = in(PortraitKeyboardDialog.class, ResourceIds.keyA);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // A cancel releases the key it pressed, just as an up would.
        assertEquals(List.of("key 0x41 down", "key 0x41 up"), NativeEngine.received());
        NativeEngine.clearReceived();
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The keyboard is dismissed between down and cancel; the cancel still sends exactly one up
        // and nothing more.
        screen.dialogManager.portraitKeyboardDialog.dismissNow();
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals(List.of("key 0x41 down", "key 0x41 up"), NativeEngine.received());
    }

    @Test
    public void picturePageShowsTheFpsWithItsUnit() throws Exception {
        connect("");
        openSettings();
        tap(Intl.INSTANCE.getLocalized("picture"));
        // The page joins the frame rate and its unit with a space: 25 becomes "25 FPS".
        assertEquals("25 FPS", ((TextView) p.find("fpsValue")).getText().toString());
    }

    /** The landscape keyboard and its hot keys fit the height the dialog gives them: a finger on a key sends the key, not a desktop touch. */
    @Test
    public void landscapeKeysUnderAFingerReachTheDesktop() throws Exception {
        connect("");
        p.step("rotate");
        openKeyboard();
        NativeEngine.clearReceived();
        p.step("press keyL");
        p.step("press keyBackspace");
        p.step("press keyRight");
        p.step("press keyHotkey");
        p.step("press hotKeyWinD");
        // Each press must land on the key under the finger, so every key sends its own down and
        // up, and the chord its keys in reverse.
        assertEquals(List.of("key 0x4C down", "key 0x4C up", "key 0x08 down", "key 0x08 up", "key 0x27 down", "key 0x27 up",
                "key 0x5B down", "key 0x44 down", "key 0x44 up", "key 0x5B up"), NativeEngine.received());
    }

    @Test
    public void portraitLetterNumberPageSymbolAndExtraFKeyReachTheDesktop() throws Exception {
        connect("");
        openKeyboard();
        View a = p.find("keyA");
        // keyA is pressed by touch events, not a click, and gives one down and one up.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        p.step("tap keyNumberKeyboard");
        p.step("wait 200");
        p.step("tap keyMinus");
        p.step("tap keyExtraKeyboard");
        p.step("wait 200");
        // F1 comes from the extra keys dialog, so the test reaches it through that dialog rather
        // than the player's find.
        in(ExtraKeysDialog.class, ResourceIds.keyF1).performClick();
        assertEquals(List.of("key 0x41 down", "key 0x41 up", "key 0xBD down", "key 0xBD up", "key 0x70 down", "key 0x70 up"),
                NativeEngine.received());
    }

    @Test
    public void metricsDialogShowsTheEnginesStatistics() throws Exception {
        connect("");
        // 1.5 seconds of player time, so the engine has sent statistics before the metrics list is
        // read.
        p.step("wait 1500");
        openPanel();
        tap(Intl.INSTANCE.getLocalized("control.performance.information"));
        RecyclerView list = laidOut(in(MetricsDialog.class, ResourceIds.metricsList));
        // the frame rate and protocol of the engine's last report (about 30 frames a second over UDP)
        assertTrue(((TextView) list.getChildAt(2).findViewById(ResourceIds.itemValue)).getText().toString().matches("[1-9][0-9]FPS"));
        assertEquals("UDP", ((TextView) list.getChildAt(7).findViewById(ResourceIds.itemValue)).getText().toString());
        // the size the desktop reported through the engine's resolution update
        assertEquals("1920x1080", ((TextView) list.getChildAt(4).findViewById(ResourceIds.itemValue)).getText().toString());
    }

    @Test
    public void gestureGuideOpensTheTutorialPagesAndTurnsThem() throws Exception {
        // route rather than connect, so the first-connect guide stays open for its more button.
        route("");
        p.step("tap gesturesMoreButton");
        p.step("wait 200");
        TextView title = (TextView) in(GesturesGuideTutorialDialog.class, ResourceIds.gifTitleText);
        assertEquals(Intl.INSTANCE.getLocalized("gesture.guide.two.finger.double.click"), title.getText().toString());
        in(GesturesGuideTutorialDialog.class, ResourceIds.nextButton).performClick();
        p.step("wait 200");
        assertEquals(Intl.INSTANCE.getLocalized("gesture.guide.two.finger.long.press"), title.getText().toString());
        // The next button moves to the long-press page, numbered "2".
        assertEquals("2", ((TextView) in(GesturesGuideTutorialDialog.class, ResourceIds.pageNumberText)).getText().toString());
    }

    @Test
    public void peripheralDiskFromTheDeviceIsEjectedOnlyOnConfirmAndReconnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions and the all-files app op are granted, so the mounted primary volume
        // is listed.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        java.io.File disk = new java.io.File(app.getCacheDir(), "disk1");
        disk.mkdirs();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("disk1", disk, "Disk 1", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).build());
        ShadowEnvironment.addExternalDir("sdcard");
        connect("");
        // One second, so the disk has been found before the peripheral page is opened.
        p.step("wait 1000");
        openSettings();
        p.step("tap sideIconPeripheral");
        p.step("wait 300");
        // The volume is built with the label "Disk 1", yet the row reads "Internal Storage".
        assertEquals("Internal Storage", ((TextView) p.find("deviceName")).getText().toString());
        NativeEngine.clearReceived();
        p.step("tap deviceConnect");
        p.step("wait 200");
        // Cancelling the eject sends nothing; only the confirmed eject and the later connect reach
        // the engine.
        in(NoticeDialog2.class, ResourceIds.noticeCancel).performClick();
        p.step("wait 200");
        p.step("tap deviceConnect");
        p.step("wait 200");
        in(NoticeDialog2.class, ResourceIds.noticeConfirm).performClick();
        p.step("wait 300");
        p.step("tap deviceConnect");
        p.step("wait 300");
        String path = disk.getPath();
        // a cancelled eject leaves the disk connected; a confirmed one ejects it, and connect brings it back
        assertEquals(List.of("disk disconnected " + path, "disk connected " + path), NativeEngine.received());
    }

    @Test
    public void cameraPermissionRowLeadsToTheAppSettings() throws Exception {
        // The device has a camera but no camera permission, so the row offers authorisation.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowEnvironment.addExternalDir("sdcard");
        connect("");
        openSettings();
        p.step("tap sideIconPeripheral");
        p.step("wait 300");
        assertEquals(Intl.INSTANCE.getLocalized("peripheral.local.cameras"), ((TextView) p.find("deviceName")).getText().toString());
        p.step("tap deviceAuthorize");
        // The authorise tap leaves the app: the last intent the player recorded opens this app's
        // details settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, p.external.get(p.external.size() - 1).getAction());
    }

    @Test
    public void usbDeviceFromTheHostIsListedAndDisconnectsAndConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // a plain (no-interface) device; UsbDevice's builder is hidden API
        Object b = ReflectionHelpers.callConstructor(Class.forName("android.hardware.usb.UsbDevice$Builder"),
                from(String.class, "/dev/bus/usb/001/002"), from(int.class, 0x1234), from(int.class, 0x5678),
                from(int.class, 0), from(int.class, 0), from(int.class, 0), from(String.class, "Acme"),
                from(String.class, "Token"), from(String.class, "1.0"),
                from(UsbConfiguration[].class, new UsbConfiguration[0]), from(String.class, "SN1"),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false));
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        // The serial reader proxy answers every call with null.
        UsbDevice dev = ReflectionHelpers.callInstanceMethod(b, "build", from(reader,
                java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader}, (o, m, a) -> null)));
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        connect(""); // other devices wait for a tap: their auto-connect is off unless the user turns it on
        openSettings();
        p.step("tap sideIconPeripheral");
        p.step("wait 300");
        assertEquals("Token", ((TextView) p.find("deviceName")).getText().toString());
        // The USB device starts disconnected, so the first tap connects it and the second
        // disconnects it.
        p.step("tap deviceConnect");
        p.step("wait 300");
        p.step("tap deviceConnect");
        p.step("wait 300");
        assertEquals(List.of("usb connected Token", "usb disconnected Token"), NativeEngine.received());
    }

    @Test
    public void savedPrinterIsListedFromCpdAndDisconnectsAndConnects() throws Exception {
        SharedPrefStore.getInstance().init(p.app());
        SharedPrefStore.getInstance().putString2("printer_configs_json",
                "[{\"name\":\"Office\",\"url\":\"ipp://127.0.0.1/p1\",\"autoConnect\":true}]");
        // Waiting on an empty task on the store's write executor puts the printer config on file
        // before the session reads it.
        SharedPrefStore.writeExecutor.submit(() -> { }).get(); // on file before the launcher reloads the store from it
        ShadowEnvironment.addExternalDir("sdcard");
        connect(""); // a saved printer set to auto-connect connects with the session
        // CPD starts on its own thread: wait until the printer has reached the session's device list
        for (int i = 0; i < 300 && (screen.streamSession.printers == null || screen.streamSession.printers.isEmpty()); i++) {
            p.step("wait 100");
        }
        p.step("wait 300");
        NativeEngine.clearReceived();
        openSettings();
        p.step("tap sideIconPeripheral");
        p.step("wait 300");
        assertEquals("Office", ((TextView) p.find("deviceName")).getText().toString());
        p.step("tap deviceConnect");
        p.step("wait 300");
        p.step("tap deviceConnect");
        p.step("wait 300");
        // The printer auto-connected with the session, so the first tap disconnects it and the
        // second connects it again.
        assertEquals(List.of("printer disconnected Office", "printer connected Office"), NativeEngine.received());
    }

    @Test
    public void fpsDialogRefusesAnFpsOutOfRangeAndSendsAnAcceptedOne() throws Exception {
        connect("");
        openPanel();
        tap(Intl.INSTANCE.getLocalized("control.manger"));
        tap(Intl.INSTANCE.getLocalized("picture"));
        // The custom mode item itself sends custom 25x2, the first of the two expected strings.
        p.step("tap customModeItem");
        p.step("tap fpsValue");
        p.step("wait 200");
        EditText input = (EditText) in(FpsDialog.class, ResourceIds.fpsInput);
        View confirm = in(FpsDialog.class, ResourceIds.fpsConfirmButton);
        input.setText("61");
        // 61 is out of range: confirm is disabled and the range warning is shown.
        assertFalse(confirm.isEnabled());
        assertEquals(Intl.INSTANCE.getLocalized("fps.input.range.warn"),
                ((TextView) in(FpsDialog.class, ResourceIds.fpsWarningText)).getText().toString());
        input.setText("30");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        p.step("wait 200");
        assertEquals(List.of("picture custom 25x2", "picture custom 30x2"), NativeEngine.received());
        // 30 is sent as custom 30x2 and stored under a key ending in the session id; 25 is only
        // the default for a missing value.
        assertEquals(30, SharedPrefStore.getInstance().getInt("picture_fps_" + screen.dialogManager.getSessionId(), 25));
    }

    @Test
    public void shutdownNoticeCancelKeepsTheSessionAndConfirmEndsItForTheShutdown() throws Exception {
        connect("");
        openPanel();
        p.step("tap shutdownButton");
        // Cancelling the shutdown notice leaves the session running.
        p.step("tap noticeCancel");
        p.step("wait 200");
        assertFalse(screen.isFinishing());
        openPanel();
        p.step("tap shutdownButton");
        p.step("tap noticeConfirm");
        p.step("wait 300");
        assertTrue(screen.isFinishing());
        // Confirming finishes the screen and tells Dart reason=shutdown.
        assertTrue(FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().stream()
                .anyMatch(l -> l.startsWith("flutterboost event StreamViewEvent") && l.contains("reason=shutdown")));
    }

    @Test
    public void shutdownNoticeTellsOfAFileTransferOnlyWhileOneRuns() throws Exception {
        connect("");
        openPanel();
        p.step("tap shutdownButton");
        String notice = Intl.INSTANCE.getLocalized("shutdown.notice");
        // With no transfer running, the notice holds only the shutdown text.
        assertEquals(notice, ((TextView) p.find(notice)).getText().toString());
        p.step("tap noticeCancel");
        // Dart hands on a download from the desktop: a transfer now runs
        p.step("event FileShareEvent {\"event\":\"OnFileDownload\",\"files\":[{\"taskId\":\"d-1\",\"file\":{\"name\":\"a.txt\",\"size\":1}}]}");
        openPanel(); // over the transfer list
        // With a transfer listed, the panel is ControlPanelDialog2, and its shutdown notice adds
        // the transfer line after a newline.
        in(ControlPanelDialog2.class, ResourceIds.shutdownButton).performClick();
        p.step("wait 200");
        assertEquals(notice + "\n" + Intl.INSTANCE.getLocalized("uploading.shutdown.notice"),
                ((TextView) in(NoticeDialog2.class, ResourceIds.noticeTitle)).getText().toString());
        in(NoticeDialog2.class, ResourceIds.noticeConfirm).performClick();
        p.step("wait 300");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedReleaseCursorKeyWithCtrlAltReleasesTheCursorInsteadOfReachingTheDesktop() throws Exception {
        // as Input settings saved them in an earlier session
        p.app().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.open_intercept_cursor", true).putString("flutter.release_cursor_key", "X").commit();
        connect("");
        ShadowLog.clear();
        // Both the Ctrl and Alt meta flags, left and generic, are set, as a hardware keyboard
        // would report them.
        int ctrlAlt = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
        screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 0, ctrlAlt));
        p.step("wait 100");
        assertTrue(ShadowLog.getLogsForTag("StreamView").stream().anyMatch(l -> l.msg.startsWith("release relative mouse mode")));
        // The saved release key with Ctrl and Alt logs the cursor release under StreamView, and
        // the engine gets no down for that key.
        assertFalse(NativeEngine.received().contains("key 0x58 down"));
    }

    @Test
    public void chineseSessionShowsTheScreensStringsInChinese() throws Exception {
        // The language is set before the session, so the screen's strings load in Chinese.
        p.step("event setAppLanguage {\"language\":\"lan_zh\"}");
        connect("");
        // Calling onDisconnected opens the notice dialog whose positive button text is checked.
        AppContext.getInstance().inputController.onDisconnected(); // the control panel's upload
        p.step("wait 200");
        assertEquals("照片和视频", ((TextView) in(app.notice.NoticeDialog2.class, com.aliyun.wuying.enterprise.R.id.positiveButton)).getText().toString());
    }

    @Test
    public void gestureGuideOnFirstConnectListsGesturesAndRemembersDontRemind() throws Exception {
        route("");
        // The guide opens on the first connect by itself, and its list button opens the gestures
        // list.
        assertTrue(showing(GesturesGuideDialog.class));
        p.step("tap gesturesListButton");
        assertTrue(showing(GesturesGuideListDialog.class));
        // Ticking no-remind before closing is remembered, so the next route shows no guide.
        in(GesturesGuideDialog.class, ResourceIds.noRemindCheckBox).performClick();
        in(GesturesGuideDialog.class, ResourceIds.closeButton).performClick();
        screen.finish();
        p.step("wait 300");
        route("");
        assertFalse(showing(GesturesGuideDialog.class));
    }

    @Test
    public void peripheralListShowsTheCameraFromCpdAndDisconnectsAndConnectsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("sdcard");
        // One front camera whose configuration map offers 64x48, in YUV_420_888 and in the default
        // output format.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = Shadow.extract(cc);
        scc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(64, 48)).addOutputSize(new Size(64, 48)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", cc);
        connect("");
        // One second, so CPD has listed and auto-connected the camera before the page opens.
        p.step("wait 1000");
        openPanel();
        tap(Intl.INSTANCE.getLocalized("control.manger"));
        p.step("tap sideIconPeripheral");
        p.step("wait 300");
        assertEquals("Front camera", ((TextView) p.find("deviceName")).getText().toString());
        NativeEngine.clearReceived();
        p.step("tap deviceConnect");
        p.step("wait 300");
        p.step("tap deviceConnect");
        p.step("wait 300");
        // The camera was connected with the session: the first tap disconnects it, and the second
        // connects it and streams at 64x48.
        assertEquals(List.of("camera disconnected Front camera", "camera connected Front camera",
                "camera streaming Front camera 64x48"), NativeEngine.received());
    }

    @Test
    public void extraKeysToolbarComesWithTheSystemKeyboardAndSendsTheWinKey() throws Exception {
        connect("");
        // What the layout listener reports when the system keyboard opens.
        screen.onSystemKeyboardPopUp(800);
        p.step("wait 200");
        // A reported keyboard height of 800 brings up the extra keys toolbar.
        assertTrue(showing(ExtendKeyboardDialog.class));
        // built with the toolbar's own theme
        assertEquals(ExtraResourceIds.keyboardDialogTheme,
                ((android.view.ContextThemeWrapper) in(ExtendKeyboardDialog.class, ResourceIds.winKeyButton).getContext()).getThemeResId());
        in(ExtendKeyboardDialog.class, ResourceIds.winKeyButton).performClick();
        assertEquals(List.of("key 0x5B down", "key 0x5B up"), NativeEngine.received());
    }

    @Test
    @Config(shadows = startdriver.ShadowDecorView.class) // the driver's soft keyboard: the window's visible frame
    public void extraKeysToolbarSitsAboveTheSoftKeyboardAndItsFnCanBeTouched() throws Exception {
        connect("");
        p.step("ime show 260");
        View bar = in(ExtendKeyboardDialog.class, ResourceIds.portraitToolbar);
        // The toolbar's top is the long side minus the keyboard's 260 px minus 52 dp; with a 1920
        // px long side and 52 dp as 52 px it is 1608.
        assertEquals(ScreenSizeUtil.longSide - 260 - ScreenSizeUtil.dpToPx(52), (int) bar.getY());
        p.step("press extraKeyboardButton");
        // The toolbar's extra keyboard button can still be pressed while the soft keyboard shows,
        // and it opens ExtraKeysDialog.
        assertTrue(showing(ExtraKeysDialog.class));
    }
}
