/*
 * Builds StreamViewActivity in the state the launcher leaves the process in. setUp fills the
 * AppContext statics (application, DesktopMode, frame callback), initialises both preference
 * stores and registers StreamLifecycleCallbacks. Only then does it launch the activity with ticket
 * extras, because the activity reads that state while it is created.
 */
package com.aliyun.wuying.mobilecore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.cache.SharedPrefStore;
import app.prefs.FlutterPrefsCache;
import app.session.StreamEventListener;
import app.session.mode.DesktopMode;
import app.stream.AppContext;
import app.stream.StreamLifecycleCallbacks;

import com.aliyun.wuying.aspsdk.aspengine.ASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.aspsdk.aspengine.ShadowASPEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import startdriver.HostSteps;
import startdriver.Player;

/** The stream screen on the engine stand-in, set up as the launcher leaves the process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamViewActivityTest {
    /**
     * What the frame callback receives: onReconnecting is written as "started", onMessage as
     * "stopped" plus its reason, and onDisconnected as "launch failed".
     */
    private final List<String> toDart = new ArrayList<>();
    private ActivityController<StreamViewActivity> controller;
    private StreamViewActivity screen;
    private NativeEngine engine;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        AppContext.appContext = application;
        AppContext.functionality = new DesktopMode();
        SharedPrefStore.getInstance().init(application);
        FlutterPrefsCache.getInstance().init(application);
        application.registerActivityLifecycleCallbacks(new StreamLifecycleCallbacks());
        AppContext.frameCallback = new StreamEventListener() {
            @Override public void openFeedback() { }
            @Override public void onDisconnected() { toDart.add("launch failed"); }
            @Override public void onReconnecting() { toDart.add("started"); }
            @Override public void onMessage(String reason) { toDart.add("stopped " + reason); }
        };
        // Only the token "tok" is accepted, and that is the token the ticket below has to carry.
        NativeEngine.setGateway((host, port, token) -> "tok".equals(token));
        Bundle extras = new Bundle();
        extras.putString("ticket", Player.ticket("to", "k"));
        extras.putString("id", "desk-1");
        extras.putString("OSType", "Windows");
        Intent intent = new Intent(application, StreamViewActivity.class).putExtras(extras);
        controller = Robolectric.buildActivity(StreamViewActivity.class, intent).setup();
        screen = controller.get();
        engine = ShadowASPEngine.engineOf((ASPEngine) screen.streamView.getEngine());
        settle();
    }

    private void settle() {
        // Engine work runs before the looper, so callbacks the engine posts are delivered in the
        // same settle.
        engine.drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A network drop makes the engine reconnect, which shows the reconnect dialog; when the network
     * is back but the desktop's side is gone, the screen ends, and Dart hears "stopped" with the
     * reason "disconnect" rather than the engine's code.
     */
    @Test
    public void reconnectAfterADropToAGoneDesktopStopsWithDisconnect() {
        HostSteps.network(null, "lost");
        settle();
        assertTrue(screen.reconnectFragment.isAdded());
        // While reconnecting, the reconnect fragment is also the session's streamConfig.
        assertSame(screen.reconnectFragment, screen.streamSession.streamConfig);
        // The desktop goes away before the network returns, so the reconnect that follows cannot
        // succeed.
        engine.desktopGone();
        HostSteps.network(null, "available");
        settle();
        assertTrue(screen.isFinishing());
        // Runs the rest of the lifecycle, so everything the screen reports on its way out reaches
        // toDart before the check.
        controller.pause().stop().destroy();
        assertEquals(List.of("started", "stopped disconnect"), toDart);
    }
}
