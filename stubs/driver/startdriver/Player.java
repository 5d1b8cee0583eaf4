/*
 * The start driver's player: under Robolectric it plays the user and the Dart side against the app
 * started from its own manifest. It keeps the activity stack itself (Robolectric starts nothing on
 * its own): explicit intents the app starts for its own activities are launched (singleTask
 * targets get onNewIntent, a running REORDER_TO_FRONT target moves to the top); its implicit ones
 * are listed as "external" (browser, installer, ...);
 * launch steps resolve through the manifest's intent filters. After each step it
 * reports the top activity, the visible dialog and fragments, the texts and ids on screen (and in
 * each shown popup window), the latest toast and the new lines of what native sent to Dart.
 *
 * Steps (one a line, # comments):
 *   launch launcher | launch link <uri> | launch share <mime> <name[:bytes]>...
 *   tap <id-name | text> | type <id-name> <text> | key [ctrl] [alt] [shift] <KEYCODE_NAME> | back | rotate | wait <ms>
 *   (key with modifiers: each modifier key goes down first and up last, the key's events carry their meta state)
 *   display <qualifiers> (the device's screen from now on, as Robolectric's qualifiers: a pad's
 *   sw800dp-w1280dp-h800dp-land-mdpi; the next session measures it)
 *   press <id-name | text> [ms] (a finger on the view's centre: DOWN, held ms, UP, through its
 *   window as the window system delivers touches; the windows are in touch mode as a phone's)
 *   result files <name[:bytes]>... | result token <code> | result cancel (the answer of the
 *   activity the app started last: the document picker's files as content URIs, the token page's
 *   code, or RESULT_CANCELED)
 *   text <id-name | text> (the view's whole text: the report cuts each text at 80 characters)
 *   battery <level> <scale> [charging] (the OS's sticky battery-changed broadcast)
 *   phone clipboard <text> (the phone's clipboard; the report prints it whenever it changes)
 *   ime <text> (text the keyboard commits through the focused view's input connection)
 *   ime show <px> | ime hide (the phone's soft keyboard, px high, over the top activity's window:
 *   its inset in the window's insets state, the window's visible frame short of it, a layout; it
 *   also goes when the app asks the phone to hide it)
 *   (tap and press find the view in every window, the topmost dialog or popup first, scrolling a list -
 *   RecyclerView, ListView - to an out-of-view row; tap on a label clicks its nearest clickable parent;
 *   tap on a disabled view says so and clicks nothing)
 *   channel <channel> <method> [json] | listen <event-channel> | event <name> [json]
 *   route <page> [json] | pref <key> (prints a FlutterSharedPreferences value)
 *   agent <json> (a message from the desktop's agent on the EDS channel of the running session)
 *   dart upload [content-uri...] (Dart's side of an upload: the files Dart was last handed
 *   (OnNewFilesSelected) or the given ones, each a task with its upload config from the cloud API
 *   as Dart asks it, sent as OnFilesReady; OnStatusUploaded as each reaches object storage)
 *   dart list [UPLOAD|DOWNLOAD] (Dart's transfer list: the session desktop's tasks from the cloud
 *   API's DescribeTransferFiles)
 *   dart download [name...] (Dart's side of a download: of the files the desktop listed in the last
 *   OnFileDownload, those named or all, each a task with its object-storage config from the cloud API
 *   as Dart asks it, sent back as OnFileDownload; as each reaches object storage (OnGetDownloadInfo)
 *   its download config and OnStatusUploaded; prints the phone's folder and its files)
 *   peer file (before route: the cloud API and object store stand-ins, their settings in the secure
 *   store, and the desktop's file peer on the session's file-sharing channel; prints its folder;
 *   later steps read ${store} as the object store's host:port)
 *   touch <x> <y> [fingers] [ms] | drag <x1> <y1> <x2> <y2> (on the running session's stream view;
 *   ms holds the fingers down, the clock and the main looper running on, as press does)
 *   desktop minimise | desktop resolution <w> <h> | desktop clipboard <text> | desktop gone (the desktop's side)
 * The phone's OS and the desktop's side (HostSteps):
 *   network lost | network available (the default network, to the app's network callbacks)
 *   policy <json> (the desktop's policy: sent as a session connects, pushed to a running one)
 *   camera front|back [denied] (a camera; the app's CAMERA, RECORD_AUDIO granted unless denied)
 *   camera frames <n> (the sensor fills n frames into the running capture session)
 *   usb <product> [vid:pid] [denied] (a device in UsbManager, attached; permission unless denied)
 *   disk <label> [denied] (a USB stick: attached, its removable volume mounted; storage access)
 *   storage granted|denied (storage access as the user answers the OS's all-files access page)
 *   pref <key> <value> (writes a FlutterSharedPreferences value as Dart does: bool, long, string)
 *   peer capacity <bytes> (free space on the desktop's disk)
 *   peer put <name[:bytes]> (a file on the desktop's disk, listed when the phone asks to download)
 *   peer clipboard off|read|write|readwrite (the desktop's clipboard policy, put in its policy)
 *   peer task <region> <desktop> <taskId> (Dart asks the cloud API for a transfer task's object-storage
 *   config, GetTransferFileOssUploadConfig, as it does before handing on a transfer; prints it)
 */
package startdriver;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.filetransfer2.FileTransferManager;
import app.prefs.FlutterPrefsCache;
import app.secure.SecureConfigBridge;
import app.stream.AppContext;

import cloudapi.CloudApiStandIn;

import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.aspsdk.aspengine.NetworkMonitor;
import com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.FileTransferService;
import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import transfer.DesktopPeer;
import transfer.ObjectStoreStandIn;

public class Player {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();
    public DartExecutor.Reply lastReply;
    /** The stand-ins of `peer file`: one cloud API and object store per JVM, a desktop peer per step. */
    public static CloudApiStandIn api;
    public static ObjectStoreStandIn store;
    public DesktopPeer filePeer;
    private final PrintStream out;
    private int sentSeen;
    private int receivedSeen;
    private int dartTasks;
    /** The soft keyboard's height as `ime show` gave it (0: hidden), and whether the app has since asked the phone to hide it. */
    private int imeHeight;
    private boolean imeHideAsked;
    private String lastToast;
    private String lastClip;
    /** The activity that started each external intent (the one a `result` goes back to). */
    private final Map<Intent, Activity> startedFrom = new HashMap<>();

    public Player(PrintStream out) {
        this.out = out;
        receivedSeen = NativeEngine.received().size();
        // FileProvider keeps its path roots in a static cache: a new test has a new data folder
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the app's singletons outlive a test in Robolectric's sandbox: bind them to this app
        FlutterBoost.instance().reset();
        FlutterBoost.instance().setupActivityLifecycleCallback(app(), false);
        FlutterPrefsCache.getInstance().prefs = null;
        FlutterPrefsCache.getInstance().init(app());
        // the network monitor registers with the connectivity service of the app it is made for
        try {
            java.lang.reflect.Field monitor = NetworkMonitor.class.getDeclaredField("instance");
            monitor.setAccessible(true);
            monitor.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session ticket as Dart hands it on: base64 of the INI naming the gateway 127.0.0.1:8443 and the token's two parts. */
    public static String ticket(String tokenPart1, String tokenPart2) {
        String ini = "[Desktop]\nForceTlsType=1\nGWTokenPart1=" + tokenPart1 + "\nGWTokenPart2=" + tokenPart2 + "\n"
                + "GatewayDomainAddress=127.0.0.1\nGatewayPort=8443\nGatewayWssPort=8444\n";
        return android.util.Base64.encodeToString(ini.getBytes(), android.util.Base64.NO_WRAP);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---------------------------------------------------------------- steps

    public void play(List<String> lines) throws Exception {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            step(line);
        }
    }

    public void step(String line) throws Exception {
        if (store != null) line = line.replace("${store}", store.hostPort());
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        if (out != null) out.println("> " + line);
        switch (w[0]) {
            case "launch": launch(rest); break;
            case "tap": tap(rest); break;
            case "press": {
                String[] a = rest.split("\\s+");
                boolean held = a.length > 1 && a[a.length - 1].matches("\\d+");
                press(held ? rest.substring(0, rest.lastIndexOf(' ')).trim() : rest, held ? Long.parseLong(a[a.length - 1]) : 0);
                break;
            }
            case "result": result(rest); break;
            case "text": if (out != null) out.println("  text: " + ((TextView) find(rest)).getText().toString().replace("\n", " / ")); break;
            case "display": RuntimeEnvironment.setQualifiers(rest); break;
            case "battery": {
                String[] a = rest.split("\\s+");
                Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(a[0])).putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(a[1]))
                        .putExtra(BatteryManager.EXTRA_STATUS, a.length > 2 && a[2].equals("charging")
                                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
                app().sendStickyBroadcast(battery);
                if (out != null) out.println("  battery " + a[0] + "/" + a[1] + (a.length > 2 ? " " + a[2] : ""));
                break;
            }
            case "ime": {
                if (rest.matches("show \\d+|hide")) {
                    imeInset(rest.equals("hide") ? 0 : Integer.parseInt(rest.substring(5)));
                    break;
                }
                View focused = top().getWindow().getDecorView().findFocus(); // the view the IME serves
                InputConnection ic = focused == null ? null : focused.onCreateInputConnection(new EditorInfo());
                if (ic == null) throw new IllegalStateException("no input connection: nothing focused takes text");
                ic.commitText(rest, 1);
                if (out != null) out.println("  committed to " + describe(focused) + ": " + rest);
                break;
            }
            case "type": {
                String[] a = rest.split("\\s+", 2);
                ((EditText) find(a[0])).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "key": {
                String[] k = rest.split("\\s+");
                String name = k[k.length - 1];
                int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
                Activity top = top();
                int[] mods = new int[k.length - 1];
                int meta = 0;
                for (int i = 0; i < mods.length; i++) {
                    mods[i] = KeyEvent.keyCodeFromString("KEYCODE_" + k[i].toUpperCase() + "_LEFT");
                    meta |= k[i].equals("ctrl") ? KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON
                            : k[i].equals("alt") ? KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON : KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                    top.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, mods[i], 0, meta));
                }
                top.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
                top.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
                for (int i = mods.length - 1; i >= 0; i--) top.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, mods[i], 0, meta));
                break;
            }
            case "back": back(); break;
            case "rotate": rotate(); break;
            case "wait": waitMs(Long.parseLong(rest)); break;
            case "channel": {
                String[] a = rest.split("\\s+", 3);
                channel(a[0], a[1], a.length > 2 ? json(a[2]) : null);
                break;
            }
            case "listen": engine().getDartExecutor().listenEvents(rest); break;
            case "event": {
                String[] a = rest.split("\\s+", 2);
                Object args = a.length > 1 ? json(a[1]) : new HashMap<String, Object>();
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) args;
                int n = FlutterBoost.instance().dispatchEventFromDart(a[0], map);
                if (out != null) out.println("  listeners: " + n);
                break;
            }
            case "route": {
                String[] a = rest.split("\\s+", 2);
                @SuppressWarnings("unchecked") Map<String, Object> map =
                        (Map<String, Object>) (a.length > 1 ? json(a[1]) : new HashMap<String, Object>());
                FlutterBoost.instance().openNativeRouteFromDart(a[0], map, 0);
                break;
            }
            case "agent": {
                NativeEngine e = HostSteps.running();
                e.fromPeer("EDSAgent", rest.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                e.drain();
                break;
            }
            case "dart": {
                String[] a = rest.split("\\s+", 2);
                if (a[0].equals("list")) dartList(a.length > 1 ? a[1] : null);
                else if (a[0].equals("download")) dartDownload(a.length > 1 ? a[1] : "");
                else dartUpload(a.length > 1 ? a[1] : "");
                break;
            }
            case "peer": {
                if (!rest.equals("file")) {
                    HostSteps.peer(this, out, rest);
                    break;
                }
                if (api == null) {
                    api = new CloudApiStandIn(new File("stubs/driver/cloudapi/desktops.json"));
                    store = new ObjectStoreStandIn(Files.createTempDirectory("oss").toFile());
                    api.setObjectStore(store.hostPort());
                }
                String[][] secure = {{"ro.sd.loginToken", "token-1"}, {"ro.sd.sessionId", "session-1"},
                        {"wuying.proxy.enable", "true"}, {"wuying.proxy.type", "http"},
                        {"wuying.proxy.http.host", "127.0.0.1"}, {"wuying.proxy.http.port", "" + api.getProxyPort()},
                        {"wuying.apsarastack.ecdendpoint", "127.0.0.1:" + api.getApiPort()}};
                for (String[] kv : secure) SecureConfigBridge.putSecureConfig(kv[0], kv[1]);
                filePeer = DesktopPeer.plug("file_sharing", Files.createTempDirectory("desktop").toFile(), store, "transfer-bucket");
                filePeer.tasks = api::task;
                if (out != null) out.println("  desktop folder: " + filePeer.disk);
                break;
            }
            case "touch":
            case "drag": {
                touchMode();
                String[] a = rest.split("\\s+");
                View content = AppContext.getInstance().streamActivity.streamView.findViewById(app.ids.ResourceIds.contentLayout);
                float x = Float.parseFloat(a[0]);
                float y = Float.parseFloat(a[1]);
                int fingers = w[0].equals("touch") && a.length > 2 ? Integer.parseInt(a[2]) : 1;
                long ms = w[0].equals("touch") && a.length > 3 ? Long.parseLong(a[3]) : 0;
                long t = android.os.SystemClock.uptimeMillis();
                content.dispatchTouchEvent(motion(t, MotionEvent.ACTION_DOWN, 1, x, y));
                if (fingers > 1) content.dispatchTouchEvent(motion(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y));
                if (ms > 0) waitMs(ms); // the fingers held, the clock and the main looper running on
                if (w[0].equals("drag")) content.dispatchTouchEvent(motion(t, MotionEvent.ACTION_MOVE, 1, Float.parseFloat(a[2]), Float.parseFloat(a[3])));
                if (fingers > 1) content.dispatchTouchEvent(motion(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y));
                content.dispatchTouchEvent(motion(t, MotionEvent.ACTION_UP, 1, w[0].equals("drag") ? Float.parseFloat(a[2]) : x,
                        w[0].equals("drag") ? Float.parseFloat(a[3]) : y));
                if (ms > 0 && out != null) out.println("  held " + fingers + " finger(s) for " + ms + " ms");
                break;
            }
            case "phone": {
                String[] a = rest.split("\\s+", 2);
                if (!a[0].equals("clipboard")) throw new IllegalArgumentException("phone clipboard <text>");
                clipboard().setPrimaryClip(ClipData.newPlainText("", a.length > 1 ? a[1] : ""));
                NativeEngine e = HostSteps.running();
                if (e != null) e.drain(); // the running session offers it to the desktop
                break;
            }
            case "desktop": {
                String[] a = rest.split("\\s+", 2);
                NativeEngine e = HostSteps.running();
                if (a[0].equals("minimise")) e.minimise(1);
                else if (a[0].equals("gone")) e.desktopGone();
                else if (a[0].equals("clipboard")) e.desktopClipboard(a[1]);
                else e.desktopResolution(Integer.parseInt(a[1].split("\\s+")[0]), Integer.parseInt(a[1].split("\\s+")[1]));
                e.drain();
                break;
            }
            case "pref": HostSteps.pref(this, out, rest); break;
            case "network":
            case "policy":
            case "camera":
            case "usb":
            case "disk":
            case "storage": HostSteps.step(this, out, w[0], rest); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
        // the app asked the phone to hide its soft keyboard (hideSoftInputFromWindow): it goes
        if (imeHeight > 0 && imeHideAsked) imeInset(0);
        report();
    }

    public void launch(String what) throws Exception {
        String[] a = what.split("\\s+");
        Intent intent;
        switch (a[0]) {
            case "launcher":
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(app().getPackageName());
                break;
            case "link":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a[1])).addCategory(Intent.CATEGORY_BROWSABLE);
                break;
            case "share": {
                String mime = a[1];
                List<Uri> uris = new ArrayList<>();
                for (int i = 2; i < a.length; i++) uris.add(sharedFile(a[i]));
                boolean many = uris.size() > 1;
                intent = new Intent(many ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(mime);
                if (many) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
                else intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                ClipData clip = ClipData.newRawUri("shared", uris.get(0));
                for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;
            }
            default: throw new IllegalArgumentException("launch launcher|link <uri>|share <mime> <files>");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
    }

    /**
     * Dart's side of an upload in the running session: each file (content URIs given, else those of
     * the last OnNewFilesSelected) a task whose upload config Dart asks the cloud API for, all sent
     * as OnFilesReady; then, as each upload reaches object storage (OnStatusChanged status=1), Dart's
     * OnStatusUploaded, until the manager has no upload left (20 s at most).
     */
    private void dartUpload(String uris) throws Exception {
        List<String> sent = engine().getDartExecutor().sentToDart();
        if (uris.isEmpty()) {
            for (String line : sent) if (line.contains("OnNewFilesSelected")) uris = line;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("uri=([^,}\\s]+)").matcher(uris);
            uris = "";
            while (m.find()) uris += " " + m.group(1);
        }
        FileTransferManager mgr = FileTransferManager.getInstance();
        JSONArray files = new JSONArray();
        for (String u : uris.trim().split("\\s+")) {
            Uri uri = Uri.parse(u);
            String name;
            long size;
            try (android.database.Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
                c.moveToFirst();
                name = c.getString(c.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME));
                size = c.getLong(c.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE));
            }
            String taskId = "dart-" + (++dartTasks) + "-" + name;
            JSONObject oss = new JSONObject(HostSteps.taskConfig(mgr.regionId, mgr.remoteDeviceId, taskId));
            files.put(dartTask(taskId, new JSONObject().put("name", name).put("uri", u).put("size", size).put("type", "file"),
                    new JSONObject().put("From", "Local").put("Name", mgr.localDeviceName),
                    new JSONObject().put("From", "Cloud").put("DeviceId", mgr.remoteDeviceId).put("Name", mgr.remoteName), oss));
            if (out != null) out.println("  Dart: task " + taskId + " (" + size + " bytes), upload config from the cloud API: " + oss.getString("FilePath"));
        }
        int from = sent.size();
        step("event FileShareEvent " + new JSONObject().put("event", "OnFilesReady").put("files", files));
        answerTasks(from, mgr.uploadTasks, line -> line.contains("OnStatusChanged") && line.contains("status=1"),
                taskId -> step("event FileShareEvent " + new JSONObject().put("event", "OnStatusUploaded").put("taskId", taskId)));
        if (out != null && filePeer != null) out.println("  desktop folder: " + java.util.Arrays.toString(filePeer.disk.list()));
    }

    /**
     * Dart's side of a download in the running session: of the files the desktop listed in the
     * last OnFileDownload (those named, else all), each a task whose object-storage config Dart
     * asks the cloud API for, all sent back as OnFileDownload; then, as the desktop's copy of each
     * reaches object storage (OnGetDownloadInfo), its download config and OnStatusUploaded, until
     * the manager has no download left (20 s at most). Prints the phone's folder and its files.
     */
    private void dartDownload(String names) throws Exception {
        List<String> sent = engine().getDartExecutor().sentToDart();
        String listed = "";
        for (String line : sent) if (line.contains("OnFileDownload")) listed = line;
        List<String> wanted = java.util.Arrays.asList(names.trim().split("\\s+"));
        FileTransferManager mgr = FileTransferManager.getInstance();
        JSONArray files = new JSONArray();
        Map<String, JSONObject> configs = new HashMap<>();
        java.util.regex.Matcher f = java.util.regex.Pattern.compile("\\{([^{}]*FileName=[^{}]*)\\}").matcher(listed);
        while (f.find()) {
            Map<String, String> info = new HashMap<>();
            for (String kv : f.group(1).split(", ")) info.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            String name = info.get("FileName");
            if (!names.isEmpty() && !wanted.contains(name)) continue;
            String taskId = "dart-" + (++dartTasks) + "-" + name;
            JSONObject oss = new JSONObject(HostSteps.taskConfig(mgr.regionId, mgr.remoteDeviceId, taskId));
            configs.put(taskId, oss);
            files.put(dartTask(taskId, new JSONObject().put("name", name).put("size", Long.parseLong(info.get("FileSize"))).put("type", info.get("FileType")),
                    new JSONObject().put("From", "Cloud").put("Path", info.get("SourcePath")).put("DeviceId", mgr.remoteDeviceId).put("Name", mgr.remoteName),
                    new JSONObject().put("From", "Local").put("Name", mgr.localDeviceName), oss));
            if (out != null) out.println("  Dart: task " + taskId + " (" + info.get("FileSize") + " bytes) from " + info.get("SourcePath")
                    + ", object-storage config from the cloud API: " + oss.getString("FilePath"));
        }
        if (files.length() == 0) throw new IllegalStateException("no file listed by the desktop (OnFileDownload) to download" + (names.isEmpty() ? "" : ": " + names));
        int from = sent.size();
        step("event FileShareEvent " + new JSONObject().put("event", "OnFileDownload").put("files", files));
        answerTasks(from, mgr.downloadTasks, line -> line.contains("OnGetDownloadInfo"), taskId -> {
            JSONObject oss = configs.get(taskId);
            if (oss == null) return; // not a task of this step
            step("event FileShareEvent " + new JSONObject().put("event", "OnGetDownloadInfo").put("config", new JSONObject().put("TaskId", taskId)
                    .put("OssConfig", new JSONObject().put("FilePath", oss.getString("FilePath")).put("Endpoint", oss.getString("Endpoint"))
                            .put("BucketName", oss.getString("BucketName")).put("AccessKeyId", oss.getString("AccessKeyId"))
                            .put("AccessKeySecret", oss.getString("AccessKeySecret")).put("StsToken", oss.getString("StsToken")))));
            step("event FileShareEvent " + new JSONObject().put("event", "OnStatusUploaded").put("taskId", taskId));
        });
        if (out == null) return;
        List<String> arrived = new ArrayList<>();
        for (File file : mgr.recordDir.listFiles(File::isFile)) arrived.add(file.getName() + " " + file.length() + " bytes");
        out.println("  phone folder: " + mgr.recordDir + " " + arrived);
    }

    /** A transfer task as Dart hands it to native: its file, source, target and object-storage config (the cloud API's answer). */
    private static JSONObject dartTask(String taskId, JSONObject file, JSONObject source, JSONObject target, JSONObject oss) throws Exception {
        return new JSONObject().put("taskId", taskId).put("regionId", FileTransferManager.getInstance().regionId)
                .put("file", file).put("sourceInfo", source).put("targetInfo", target)
                .put("oss", new JSONObject().put("endpoint", oss.getString("Endpoint")).put("bucketName", oss.getString("BucketName"))
                        .put("filePath", oss.getString("FilePath")).put("accessKeyId", oss.getString("AccessKeyId"))
                        .put("accessKeySecret", oss.getString("AccessKeySecret")).put("stsToken", oss.getString("StsToken")));
    }

    private interface TaskAnswer { void play(String taskId) throws Exception; }

    /**
     * Dart's answers while a transfer runs: each task id on a line that native sends Dart after
     * `from` and that `when` takes is answered once, until `tasks` is empty (20 s at most).
     */
    private void answerTasks(int from, java.util.Collection<?> tasks, java.util.function.Predicate<String> when, TaskAnswer answer) throws Exception {
        java.util.Set<String> answered = new java.util.HashSet<>();
        long end = System.currentTimeMillis() + 20_000;
        do {
            waitMs(50);
            List<String> sent = engine().getDartExecutor().sentToDart();
            for (String line : sent.subList(from, sent.size())) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("taskId=([\\w.-]+)").matcher(line);
                if (when.test(line) && m.find() && answered.add(m.group(1))) answer.play(m.group(1));
            }
        } while (!tasks.isEmpty() && System.currentTimeMillis() < end);
    }

    /** Dart's transfer list: DescribeTransferFiles for the session's desktop, as Dart asks it. */
    private void dartList(String type) throws Exception {
        FileTransferManager mgr = FileTransferManager.getInstance();
        Object[] answer = new Object[1];
        FileTransferService.INSTANCE.describeTransferFiles(mgr.regionId, mgr.remoteDeviceId, type, null, null, 200, "TRANSFER", null,
                list -> { answer[0] = list; return kotlin.Unit.INSTANCE; }, e -> { answer[0] = e; return kotlin.Unit.INSTANCE; });
        for (int i = 0; i < 200 && answer[0] == null; i++) waitMs(50);
        if (!(answer[0] instanceof filetransfer.model.FileList)) throw new IllegalStateException("DescribeTransferFiles: " + answer[0]);
        List<filetransfer.model.FileInfo> tasks = ((filetransfer.model.FileList) answer[0]).getFiles();
        if (out != null) out.println("  Dart: DescribeTransferFiles " + (type == null ? "" : type + " ") + "-> " + (tasks == null ? 0 : tasks.size()) + " task(s)");
        for (int i = 0; out != null && tasks != null && i < tasks.size(); i++) {
            filetransfer.model.FileInfo t = tasks.get(i);
            out.println("    " + t.getTaskId() + " status " + t.getStatus() + " " + t.getFileName() + " " + t.getFileSize());
        }
    }

    /** A file in the cache dir of the given size (sparse), shared through the app's FileProvider. */
    public Uri sharedFile(String spec) throws Exception {
        String[] p = spec.split(":");
        File dir = new File(app().getCacheDir(), "shared");
        dir.mkdirs();
        File f = new File(dir, p[0]);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(p.length > 1 ? Long.parseLong(p[1]) : 16);
        }
        return FileProvider.getUriForFile(app(), app().getPackageName() + ".fileProvider", f);
    }

    public void tap(String target) {
        View v = find(target);
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned && !target.equals(idName(v))) {
            Spanned s = (Spanned) ((TextView) v).getText();
            int at = s.toString().indexOf(target);
            if (at >= 0) {
                ClickableSpan[] spans = s.getSpans(at, at + target.length(), ClickableSpan.class);
                if (spans.length > 0) {
                    spans[0].onClick(v);
                    return;
                }
            }
        }
        // a label in a row or list cell: the row takes the click
        View clicked = v;
        while (!clicked.isClickable() && clicked.getParent() instanceof View) clicked = (View) clicked.getParent();
        if (!clicked.isEnabled()) { // a finger cannot click a disabled view
            if (out != null) out.println("  disabled: " + describe(clicked) + (clicked != v ? " holding " + target : "") + ", not clicked");
            return;
        }
        if (!clicked.performClick()) throw new IllegalStateException("not clickable: " + target);
        if (clicked != v && out != null) out.println("  clicked " + describe(clicked) + " holding " + target);
    }

    /**
     * A finger on the named view: DOWN at its centre on screen, held for the given time (the clock
     * and the main looper run on, so long presses fire), then UP, through its window's root as the
     * window system delivers touches; the windows are in touch mode as a phone's are.
     */
    public void press(String target, long ms) throws InterruptedException {
        touchMode();
        View v = find(target);
        View root = v.getRootView();
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true); // scrolls it into view
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(motion(t, MotionEvent.ACTION_DOWN, 1, x, y));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (ms > 0) waitMs(ms);
        root.dispatchTouchEvent(motion(t, MotionEvent.ACTION_UP, 1, x, y));
        if (out != null) out.println("  pressed " + describe(v) + " at " + (int) x + "," + (int) y + (ms > 0 ? " for " + ms + " ms" : ""));
    }

    /**
     * The phone's soft keyboard shown (its height in px at the display's bottom) or hidden, as the
     * window system tells the top activity's window: the IME's source in the window's insets state;
     * the window lays out again with its visible display frame short of the keyboard, and its
     * global-layout listeners run.
     */
    private void imeInset(int height) {
        View decor = top().getWindow().getDecorView();
        android.view.InsetsController insets = decor.getViewRootImpl().getInsetsController();
        android.view.InsetsState state = new android.view.InsetsState(insets.getState(), true);
        android.graphics.Rect display = state.getDisplayFrame();
        state.getOrCreateSource(android.view.InsetsSource.ID_IME, android.view.WindowInsets.Type.ime())
                .setFrame(display.left, display.bottom - height, display.right, display.bottom).setVisible(height > 0);
        insets.onStateChanged(state);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        imeHeight = height;
        imeHideAsked = false;
        org.robolectric.shadows.ShadowInputMethodManager imm = Shadows.shadowOf(top().getSystemService(android.view.inputmethod.InputMethodManager.class));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(imm, "setSoftInputVisibility",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, height > 0));
        imm.setSoftInputVisibilityHandler(visible -> imeHideAsked = !visible);
        android.graphics.Rect frame = new android.graphics.Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        if (out != null) out.println("  soft keyboard " + (height > 0 ? "shown, " + height + " px" : "hidden") + "; the window's visible frame " + frame.toShortString());
    }

    /** Every window in touch mode, as a phone's are once touched (focus then stays off views not focusable in touch mode). */
    private void touchMode() {
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getViewRootImpl() != null && !root.isInTouchMode()) root.getViewRootImpl().touchModeChanged(true);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The result of the activity the app started last (an external one), handed back to the
     * activity that started it: `files <name[:bytes]>...` the document picker's RESULT_OK with
     * content URIs of those files (the app's FileProvider answers DISPLAY_NAME and SIZE),
     * `token <code>` the token page's RESULT_OK with its authorization response, `cancel`.
     */
    public void result(String what) throws Exception {
        if (external.isEmpty()) throw new IllegalStateException("no activity started for a result");
        Intent asked = external.get(external.size() - 1);
        Activity from = startedFrom.get(asked);
        if (from == null) throw new IllegalStateException("not started by an activity: " + asked);
        String[] a = what.split("\\s+");
        int code = Activity.RESULT_OK;
        Intent data = null;
        List<Uri> uris = new ArrayList<>();
        switch (a[0]) {
            case "files": {
                ClipData clip = null;
                for (int i = 1; i < a.length; i++) {
                    Uri uri = sharedFile(a[i]);
                    uris.add(uri);
                    if (clip == null) clip = ClipData.newRawUri("", uri);
                    else clip.addItem(new ClipData.Item(uri));
                }
                data = new Intent();
                if (clip != null) data.setClipData(clip);
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;
            }
            case "token": data = new Intent().putExtra("authorizationResponse", a.length > 1 ? a[1] : null); break;
            case "cancel": code = Activity.RESULT_CANCELED; break;
            default: throw new IllegalArgumentException("result files <name[:bytes]>... | token <code> | cancel");
        }
        boolean pending = lastReply != null && !lastReply.replied;
        Shadows.shadowOf(from).receiveResult(asked, code, data);
        if (out != null) {
            out.println("  result " + (code == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED") + " for " + asked.getAction()
                    + " to " + from.getClass().getSimpleName() + (uris.isEmpty() ? "" : " " + uris));
            if (pending && lastReply.replied) out.println("  reply: " + lastReply); // the channel call that waited for it
        }
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            top().onBackPressed();
        }
    }

    /**
     * Turns the device: the display's rotation and the configuration (only orientation and screen
     * size change for the activity, as on a device), then the window system resizes the surfaces.
     */
    public void rotate() {
        Activity top = top();
        // the configuration the activity's resources hold (with the locale it attached), in which only these fields change
        Configuration config = new Configuration(top.getResources().getConfiguration());
        boolean land = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        Configuration now = app().getResources().getConfiguration();
        config.orientation = now.orientation;
        config.screenWidthDp = now.screenWidthDp;
        config.screenHeightDp = now.screenHeightDp;
        config.windowConfiguration.setTo(now.windowConfiguration); // its bounds: what Display.getRealMetrics reports to the activity
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(land ? Surface.ROTATION_0 : Surface.ROTATION_90);
        // the change the activity sees is orientation and size alone, not the locale its resources override
        controller(top).configurationChange(config, top.getResources().getDisplayMetrics(), top.getResources().getConfiguration().diff(config));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        resizeSurfaces(top.getWindow().getDecorView());
    }

    private void resizeSurfaces(View v) {
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                c.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) resizeSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    public void waitMs(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(50, ms));
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public DartExecutor.Reply channel(String name, String method, Object args) throws InterruptedException {
        lastReply = engine().getDartExecutor().invokeFromDart(name, method, args);
        for (int i = 0; i < 40 && !lastReply.replied; i++) waitMs(50);
        if (out != null) out.println("  reply: " + lastReply);
        return lastReply;
    }

    public FlutterEngine engine() {
        FlutterEngine e = FlutterBoost.instance().getEngine();
        if (e == null) throw new IllegalStateException("no FlutterBoost engine yet");
        return e;
    }

    /** A touch event of one or two fingers (the second 40 px right of the first). */
    private static MotionEvent motion(long t, int action, int fingers, float x, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 40 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(t, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // ---------------------------------------------------------------- activity stack

    /** Starts an intent as the system would: own activity (by component or filter) or external. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        ActivityInfo info = null;
        if (cn == null) {
            List<ResolveInfo> r = app().getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo ri : r) {
                if (ri.activityInfo.packageName.equals(app().getPackageName())) info = ri.activityInfo;
            }
        } else if (cn.getPackageName().equals(app().getPackageName())) {
            info = app().getPackageManager().getActivityInfo(cn, 0);
        }
        if (info == null) {
            external.add(intent);
            if (out != null) out.println("  external: " + intent + " data=" + intent.getDataString());
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
        intent.setComponent(new ComponentName(app(), cls));
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < stack.size(); i++) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().getClass() == cls && !c.get().isFinishing()) {
                    while (stack.size() > i + 1) finish(stack.get(stack.size() - 1));
                    c.newIntent(intent);
                    if (!c.get().isFinishing()) c.resume();
                    return;
                }
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            // as Android does: the running instance moves to the top, gets the intent and resumes
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == cls && !c.get().isFinishing() && c.get() != top()) {
                    if (!top().isFinishing()) controller(top()).pause().stop();
                    stack.remove(c);
                    stack.add(c);
                    c.newIntent(intent).restart().start().resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            Activity below = top();
            if (below != null && !below.isFinishing()) controller(below).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
    }

    private void finish(ActivityController<? extends Activity> c) {
        stack.remove(c);
        try {
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            c.destroy();
        }
    }

    /** Runs the main looper, launches what the app started, retires finished activities. */
    public void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = Shadows.shadowOf(app()).getNextStartedActivity()) != null) {
                // the app's implicit intents (links, installer, token app) go to other apps: a
                // device has a browser and so on; the app's own screens are started explicitly
                if (next.getComponent() == null && next.getPackage() == null) {
                    external.add(next);
                    startedFrom.put(next, top());
                    if (out != null) out.println("  external: " + next + " data=" + next.getDataString());
                } else {
                    start(next);
                }
                changed = true;
            }
            for (Iterator<ActivityController<? extends Activity>> it = new ArrayList<>(stack).iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                if (c.get().isFinishing()) {
                    boolean wasTop = c == stack.get(stack.size() - 1);
                    ActivityController<? extends Activity> t = wasTop && stack.size() > 1 ? stack.get(stack.size() - 2) : null;
                    if (t != null && !t.get().isFinishing()) {
                        // as Android does: the finishing top pauses, the one below resumes, then
                        // the finishing one stops and is destroyed
                        stack.remove(c);
                        c.pause();
                        t.restart().start().resume();
                        c.stop().destroy();
                    } else {
                        finish(c);
                        if (wasTop && !stack.isEmpty()) {
                            stack.get(stack.size() - 1).restart().start().resume();
                        }
                    }
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        throw new IllegalStateException("not on the stack: " + a);
    }

    // ---------------------------------------------------------------- the screen

    /** The showing dialog on top (the last shown of those showing), or null. */
    public Dialog dialog() {
        for (View root : windows()) {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView() == root) return d;
            }
        }
        return null;
    }

    /**
     * The windows on screen, topmost first: the top activity's dialogs (and popups), the last shown
     * on top, then the activity itself (its window lies below its dialogs whenever they were added).
     */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (top() == null) return roots;
        View own = top().getWindow().getDecorView();
        android.os.IBinder token = top().getWindow().getAttributes().token;
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        java.util.Set<android.os.IBinder> tokens = new java.util.HashSet<>(java.util.Arrays.asList(token, own.getWindowToken()));
        for (View r : all) if (tokenOf(r) == token) tokens.add(r.getWindowToken()); // a dialog's popups hang on its window
        for (int i = all.size() - 1; i >= 0; i--) {
            View r = all.get(i);
            android.os.IBinder of = tokenOf(r);
            if (r != own && of != null && tokens.contains(of) && r.getVisibility() == View.VISIBLE) roots.add(r);
        }
        roots.add(own);
        return roots;
    }

    private static android.os.IBinder tokenOf(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) root.getLayoutParams()).token : null;
    }

    /**
     * The view by id name or by text: in every window, the topmost first; then rows out of view in
     * the windows' lists (RecyclerView, ListView), each list scrolled until the row is in it.
     */
    public View find(String target) {
        List<View> roots = windows();
        for (View root : roots) {
            View v = findIn(root, target);
            if (v != null) return v;
        }
        for (View root : roots) {
            View v = scrollTo(root, target);
            if (v != null) return v;
        }
        throw new IllegalStateException("no view " + target + " on screen");
    }

    private View scrollTo(View v, String target) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof RecyclerView || v instanceof AbsListView) {
            RecyclerView.Adapter<?> adapter = v instanceof RecyclerView ? ((RecyclerView) v).getAdapter() : null;
            int n = v instanceof AbsListView ? ((AbsListView) v).getCount() : adapter == null ? 0 : adapter.getItemCount();
            for (int i = 0; i < n; i++) {
                if (v instanceof RecyclerView) ((RecyclerView) v).scrollToPosition(i);
                else ((AbsListView) v).setSelection(i);
                v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
                v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                View r = findIn(v, target);
                if (r != null) {
                    if (out != null) out.println("  scrolled " + describe(v) + " to row " + i + ": " + target + " in view");
                    return r;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = scrollTo(((ViewGroup) v).getChildAt(i), target);
                if (r != null) return r;
            }
        }
        return null;
    }

    private String describe(View v) {
        String id = idName(v);
        return id != null ? id : v.getClass().getSimpleName();
    }

    /** The view under v by id name, else by text. */
    private View findIn(View v, String target) {
        View byId = findIn(v, target, true);
        return byId != null ? byId : findIn(v, target, false);
    }

    private View findIn(View v, String target, boolean byId) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (byId ? target.equals(idName(v))
                : v instanceof TextView && ((TextView) v).getText().toString().contains(target)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findIn(g.getChildAt(i), target, byId);
                if (r != null) return r;
            }
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String screen() {
        StringBuilder sb = new StringBuilder();
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) dump(d.getWindow().getDecorView(), sb);
        else if (top() != null) dump(top().getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        if (text != null && text.length() > 80) text = text.substring(0, 77) + "...";
        boolean ownId = id != null && !id.startsWith("action_bar") && !id.equals("content") && !id.startsWith("decor");
        if (ownId || (text != null && !text.isEmpty())) {
            sb.append(' ').append('[').append(ownId ? id : v.getClass().getSimpleName());
            if (text != null) sb.append(" \"").append(text).append('"');
            sb.append(']');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb);
        }
    }

    public void report() {
        if (out == null) return;
        Activity top = top();
        out.println("  top: " + (top == null ? "-" : top.getClass().getSimpleName()) + "   stack: " + stackNames());
        if (top instanceof FragmentActivity) {
            List<String> fs = new ArrayList<>();
            for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                if (f.isVisible() || f instanceof DialogFragment) fs.add(f.getClass().getSimpleName() + (f.getTag() != null ? "(" + f.getTag() + ")" : ""));
            }
            if (!fs.isEmpty()) out.println("  fragments: " + fs);
        }
        Dialog d = dialog();
        if (d != null) out.println("  dialog: " + d.getClass().getSimpleName());
        for (View r : windows()) {
            if (r.getClass().getEnclosingClass() != android.widget.PopupWindow.class) continue;
            StringBuilder sb = new StringBuilder(); // a shown popup (its window's root is the popup's decor view)
            dump(r, sb);
            out.println("  popup: " + org.robolectric.util.ReflectionHelpers.getField(r, "this$0").getClass().getSimpleName() + sb);
        }
        out.println("  screen:" + screen());
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) out.println("  toast: " + toast);
        lastToast = toast;
        FlutterEngine e = FlutterBoost.instance().getEngine();
        if (e != null) {
            List<String> sent = e.getDartExecutor().sentToDart();
            for (int i = sentSeen; i < sent.size(); i++) out.println("  to Dart: " + sent.get(i));
            sentSeen = sent.size();
        }
        List<String> received = NativeEngine.received();
        for (int i = receivedSeen; i < received.size(); i++) out.println("  to desktop: " + received.get(i));
        receivedSeen = received.size();
        ClipData clip = clipboard().getPrimaryClip();
        String text = clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).getText());
        if (text != null && !text.equals(lastClip)) out.println("  phone clipboard: " + text);
        lastClip = text;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public List<String> stackNames() {
        List<String> names = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) names.add(c.get().getClass().getSimpleName());
        return names;
    }

    // ---------------------------------------------------------------- JSON

    public static Object json(String text) throws Exception {
        text = text.trim();
        if (text.startsWith("{")) return plain(new JSONObject(text));
        if (text.startsWith("[")) return plain(new JSONArray(text));
        return plain(new JSONArray("[" + text + "]").get(0));
    }

    private static Object plain(Object o) throws Exception {
        if (o instanceof JSONObject) {
            Map<String, Object> m = new HashMap<>();
            JSONObject j = (JSONObject) o;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(j.get(k)));
            }
            return m;
        }
        if (o instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) l.add(plain(a.get(i)));
            return l;
        }
        return o == JSONObject.NULL ? null : o;
    }
}
