/*
 * Plays the app's start through startdriver.Player steps ("launch launcher", "tap ...", "launch
 * link ...", "launch share ...", "event ..."). After each step it inspects the top activity and
 * its first fragment, the FlutterSharedPreferences file, intents sent outside the app (p.external)
 * and the lines the Dart executor recorded. accepted() stores the privacy agreement through
 * FlutterPrefsCache, so a launch skips the agreement screen. Player.channel calls a method channel
 * as Dart would and returns the Reply, whose value, errorCode or notImplemented the tests check.
 */
package com.aliyun.wuying.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.agreement.AgreementFragment;
import app.prefs.FlutterPrefsCache;
import app.secure.SecureConfigBridge;
import app.startup.PrivacyAgreementPresenter;

import com.aliyun.wuying.enterprise.flutterboost.MyFlutterFragmentActivity;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.containers.FlutterBoostFragment;
import com.ut.mini.UTAnalytics;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import startdriver.Player;

/** The start's jobs, played from the launcher as a user and the Dart side would. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Player p;

    @Before
    public void setUp() {
        p = new Player(null);
    }

    private void accepted() {
        // The same key and string value that tapping confirm stores.
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true");
    }

    private String pref(String key) {
        // Reads the preference file directly; stored keys carry the "flutter." prefix, and an
        // absent key gives null.
        Object v = p.app().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getAll().get("flutter." + key);
        return v == null ? null : v.toString();
    }

    private Fragment fragment() {
        // The top activity must be a FragmentActivity that already has a fragment, or the cast or
        // get(0) throws.
        return ((FragmentActivity) p.top()).getSupportFragmentManager().getFragments().get(0);
    }

    private boolean sent(String line) {
        // Needs an exact match on a whole recorded line.
        return FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().contains(line);
    }

    @Test
    public void firstLaunchAcceptStoresStartsSdksAndShowsLogin() throws Exception {
        p.step("launch launcher");
        assertTrue(fragment() instanceof AgreementFragment);
        assertNull(pref("privacyAgreement"));
        // Confirming stores the agreement, starts analytics with the app key, sets the secure
        // config provider and opens the Flutter container at /login.
        p.step("tap confirm_button");
        assertEquals("true", pref("privacyAgreement"));
        assertEquals("YOUR_APP_KEY", UTAnalytics.getInstance().appKey);
        assertNotNull(SecureConfigBridge.provider);
        assertTrue(p.top() instanceof MyFlutterFragmentActivity);
        Bundle args = fragment().getArguments();
        assertEquals("/login", args.getString("url"));
        Map<?, ?> params = (Map<?, ?>) args.getSerializable("url_param");
        assertTrue(params.containsKey("screen") && params.containsKey("installSource"));
    }

    @Test
    public void firstLaunchRejectStoresNothingAndLinksOpenTheBrowser() throws Exception {
        p.step("launch launcher");
        // Rejecting leaves the preference unset and the app on MainActivity, where the policy
        // links still work.
        p.step("tap reject_button");
        assertNull(pref("privacyAgreement"));
        assertTrue(p.top() instanceof MainActivity);
        PrivacyAgreementPresenter presenter = new PrivacyAgreementPresenter((MainActivity) p.top());
        presenter.onPersonalPolicyClick();
        presenter.onEnterprisePolicyClick();
        presenter.onLawStatementClick();
        presenter.onEnglishPolicyClick();
        // Lets the four link intents go out; each of them must open an https address.
        p.settle();
        assertEquals(4, p.external.size());
        for (Intent i : p.external) assertEquals("https", i.getData().getScheme());
    }

    @Test
    public void secondLaunchSkipsTheDialog() throws Exception {
        accepted();
        p.step("launch launcher");
        assertTrue(p.top() instanceof MyFlutterFragmentActivity);
    }

    @Test
    public void nfcLinkCustomSchemeGoesToTheContainerAndHttpsToDart() throws Exception {
        accepted();
        // A custom-scheme link opens the container with the link kept as intent data, without
        // NfcActivity being left in the stack.
        p.step("launch link wuyingworkspace://example/open?id=7");
        assertTrue(p.top() instanceof MyFlutterFragmentActivity);
        assertEquals("wuyingworkspace://example/open?id=7", p.top().getIntent().getDataString());
        assertFalse(p.stackNames().contains("NfcActivity"));
        // Dart reads the link the app was started with, then hears the next one while it runs
        assertEquals("success(wuyingworkspace://example/open?id=7)", p.channel("deep_links/messages", "getInitialLink", null).toString());
        // Once Dart listens on the event channel, a later link is sent as an event rather than as
        // a new start.
        p.step("listen deep_links/events");
        p.step("launch link wuyingworkspace://example/open?id=9");
        assertTrue(sent("deep_links/events event wuyingworkspace://example/open?id=9"));
        // An https link is removed from the intent and passed to Dart through startOrInvokeByNFC
        // instead.
        p.step("launch link https://example.com/d?id=8");
        assertNull(p.top().getIntent().getData());
        assertTrue(sent("com.aliyun.wuying.enterprise/boost_plugin startOrInvokeByNFC {url=https://example.com/d?id=8}"));
    }

    @Test
    public void shareTwoFilesAndTheLimits() throws Exception {
        accepted();
        p.step("launch share application/pdf a.pdf:100 b.pdf:200");
        assertTrue(p.top() instanceof MyFlutterFragmentActivity);
        assertEquals(2, p.top().getIntent().getClipData().getItemCount());
        assertTrue((p.top().getIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Eleven shared items exceed the count limit and only show a toast.
        p.step("launch share text/plain 1 2 3 4 5 6 7 8 9 10 11");
        assertEquals(p.app().getString(R.string.sharing_file_num_limit), ShadowToast.getTextOfLatestToast());
        // One file of 5,000,000,000 bytes exceeds the size limit.
        p.step("launch share video/mp4 big.mp4:5000000000");
        assertEquals(p.app().getString(R.string.sharing_file_size_limit), ShadowToast.getTextOfLatestToast());
        // One Dart entrypoint line shows that the three shares never started a second engine.
        assertEquals(1, FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().stream()
                .filter(l -> l.startsWith("dart entrypoint")).count());
    }

    @Test
    public void boostChannelMethods() throws Exception {
        accepted();
        p.step("launch launcher");
        String boost = "com.aliyun.wuying.enterprise/boost_plugin";
        // onUuidChanged answers true when a uuid is given and false when it is missing.
        assertEquals(true, p.channel(boost, "onUuidChanged", Player.json("{\"uuid\":\"u-1\"}")).value);
        assertEquals(false, p.channel(boost, "onUuidChanged", new HashMap<>()).value);
        assertEquals(false, p.channel(boost, "scanFile", new HashMap<>()).value);
        // The token reply stays pending: the call opens a genie-scheme link outside the app, and
        // the reply is only filled when onActivityResult comes back with request code 1001,
        // RESULT_OK (-1) and authorizationResponse.
        DartExecutor.Reply token = p.channel(boost, "getTmallGenieToken", Player.json("{\"url\":\"https://a.example/x?b=1\"}"));
        p.settle();
        assertEquals("genie", p.external.get(0).getData().getScheme());
        FlutterBoost.instance().getEngine().onActivityResult(1001, -1, new Intent().putExtra("authorizationResponse", "T-9"));
        assertEquals("T-9", token.value);
        // Without a url the token call answers with an error at once.
        assertTrue(p.channel(boost, "getTmallGenieToken", new HashMap<>()).errorCode != null);
        assertTrue(p.channel(boost, "other", null).notImplemented);
    }

    @Test
    public void dartEvents() throws Exception {
        accepted();
        p.step("launch launcher");
        // A path under the cache dir is offered to the installer as a content URI through the
        // app's file provider.
        p.step("event installPackage {\"path\":\"" + p.app().getCacheDir() + "/u.apk\"}");
        assertTrue(p.external.get(0).getData().toString().startsWith("content://com.aliyun.wuying.enterprise.fileProvider/"));
        // Without a path nothing is sent, so p.external still holds one intent.
        p.step("event installPackage {}");
        assertEquals(1, p.external.size());
        // lan_en sets current_is_english; an event with no language leaves it as it was.
        p.step("event setAppLanguage {\"language\":\"lan_en\"}");
        assertEquals(true, FlutterPrefsCache.getInstance().getBoolean("current_is_english", null));
        p.step("event setAppLanguage {}");
        assertEquals(true, FlutterPrefsCache.getInstance().getBoolean("current_is_english", null));
        p.step("event getIsMultiMode {}");
        // getIsMultiMode answers through a MultiModeEvent, not through a channel reply.
        assertTrue(sent("flutterboost event MultiModeEvent {isMultiMode=false}"));
        int before = FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().size();
        // no session: intlChannelEvent, onForceQuit and FileShareEvent have nothing to reach
        p.step("event intlChannelEvent {\"lang\":\"en\"}");
        p.step("event onForceQuit {}");
        p.step("event FileShareEvent {\"event\":\"x\"}");
        assertEquals(before, FlutterBoost.instance().getEngine().getDartExecutor().sentToDart().size());
    }
}
