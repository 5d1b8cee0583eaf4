/*
 * Each test launches the app through Player, then calls method channels as Dart would and checks
 * the replies under Robolectric. setUp stores privacyAgreement before the launch step and keeps
 * the engine's DartExecutor for every call. Event channels are checked by listening first and then
 * reading what was sent back to Dart.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.aliyun.wuying.prime.PrimeSgMethodCallHandler;
import com.idlefish.flutterboost.FlutterBoost;

import app.prefs.FlutterPrefsCache;


import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

import startdriver.Player;

/** The channel plugins, on FlutterBoost's engine as the app's start registers them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPluginsTest {
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        Player p = new Player(null);
        // Written before p.step, so the value is already in place when the launch runs.
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true");
        p.step("launch launcher");
        dart = FlutterBoost.instance().getEngine().getDartExecutor();
    }

    /**
     * Arguments come as key-value pairs: call(ch, "m", "key", "k", "value", "v") sends {key=k,
     * value=v}, so callers pass an even count.
     */
    private DartExecutor.Reply call(String channel, String method, Object... kv) throws Exception {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        DartExecutor.Reply r = dart.invokeFromDart(channel, method, args);
        // Replies may come asynchronously, so the main looper is drained up to 100 times, 20 ms
        // apart, about two seconds; a reply that never came is still returned and fails on its
        // fields.
        for (int i = 0; i < 100 && !r.replied; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return r;
    }

    @Test
    public void securityStoreKeepsRemovesAndEmptyValueRemoves() throws Exception {
        // Storing an empty value still replies true, and the following get replies the empty
        // string.
        assertEquals(true, call("security", "dynamicStore", "key", "k", "value", "v").value);
        assertEquals("v", call("security", "dynamicGet", "key", "k").value);
        assertEquals(true, call("security", "dynamicStore", "key", "k", "value", "").value);
        assertEquals("", call("security", "dynamicGet", "key", "k").value);
        assertEquals(true, call("security", "dynamicRemove", "key", "k").value);
        // no key: the store refuses, the reply is the default
        assertEquals(false, call("security", "dynamicStore", "value", "v").value);
        assertEquals("", call("security", "dynamicGet").value);
    }

    @Test
    public void securityEncryptRoundTripsAndUmidReplies() throws Exception {
        // Encryption must change the text and decryption restore it; a missing plaintext and a
        // non-cipher input both reply "" rather than an error.
        String enc = (String) call("security", "encrypt", "plaintext", "secret").value;
        assertNotEquals("", enc);
        assertNotEquals("secret", enc);
        assertEquals("secret", call("security", "decrypt", "encryptedtext", enc).value);
        assertEquals("", call("security", "encrypt").value);
        assertEquals("", call("security", "decrypt", "encryptedtext", "not-a-cipher").value);
        assertFalse(((String) call("security", "initUmid").value).isEmpty());
    }

    @Test
    public void securityBeforeInitRepliesDefaults() throws Exception {
        // Replaces the handler start-up installed on "security" with a fresh one, so these calls
        // show how that new handler replies: with the defaults.
        new MethodChannel(dart, "security").setMethodCallHandler(new PrimeSgMethodCallHandler());
        assertEquals(false, call("security", "dynamicStore", "key", "k", "value", "v").value);
        assertEquals("", call("security", "initUmid").value);
    }

    @Test
    public void vpnLicenceIsRefusedAndReportedAsEvent() throws Exception {
        // Listens before calling, because the cancel test shows events are not recorded once Dart
        // stops listening.
        assertTrue(dart.listenEvents("sdpsdk_event"));
        // init replies success at once, while the outcome for licence "L", failed, arrives later
        // as an event with the requestId; close without one reports requestId=null.
        assertTrue(call("sdpsdk", "init", "license", "L", "requestId", "r1").isSuccess());
        assertTrue(call("sdpsdk", "close").isSuccess());
        assertTrue(call("sdpsdk", "unknown").notImplemented);
        // Events are posted to the main looper, so it is drained before sentToDart is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dart.sentToDart().contains("sdpsdk_event event {method=init, requestId=r1, message=failed}"));
        assertTrue(dart.sentToDart().contains("sdpsdk_event event {method=close, requestId=null, message=success}"));
    }

    @Test
    public void vpnReplyPostedAfterDartCancelsIsDropped() throws Exception {
        assertTrue(dart.listenEvents("sdpsdk_event"));
        assertTrue(call("sdpsdk", "close", "requestId", "r2").isSuccess());
        dart.cancelEvents("sdpsdk_event");
        // the event was posted while Dart listened; it must not throw once the sink is gone
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dart.sentToDart().contains("sdpsdk_event event {method=close, requestId=r2, message=success}"));
    }

    @Test
    public void genieTokenWithoutHandlingAppRepliesNull() throws Exception {
        // checkActivities(true) makes Robolectric check that a started Intent resolves; the reply
        // is checked when no activity handles the url: success with a null value.
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        DartExecutor.Reply r = call("com.aliyun.wuying.enterprise/boost_plugin", "getTmallGenieToken", "url", "https://h5?a=1&b=2");
        assertTrue(r.toString(), r.isSuccess());
        assertNull(r.value);
    }

    @Test
    public void debugFaasAndContainerChannels() throws Exception {
        assertEquals("Crash simulation triggered", call("com.aliyun.wuying.enterprise.debug.channel", "crash").value);
        assertTrue(call("com.aliyun.wuying.enterprise.debug.channel", "other").notImplemented);
        assertTrue(call("com/aliyun/wuying/enterprise/myflutterfragment_plugin", "any").notImplemented);
        // the FaaS channels are opened without a handler: Dart gets "not implemented"
        assertTrue(call("NativeFaas/Standard", "any").notImplemented);
    }
}
