/*
 * The start driver's host steps: what the phone's OS and the desktop's side do around the app, as
 * the Player's steps (listed in its header) name them: the network coming and going, the desktop's
 * policy, the phone's cameras, USB devices and removable disks, Dart's shared preferences, and the
 * desktop's file peer (its free disk space, its clipboard policy), Dart's request for a transfer
 * task's object-storage config. phone() gives the app the storage a phone has before the app starts.
 */
package startdriver;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Size;

import app.filetransfer2.FileTransferManager;

import com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.FileTransferService;
import app.stream.AppContext;

import camerahal.CameraHal;

import com.aliyun.wuying.aspsdk.aspengine.ASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngineListener;
import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.aspsdk.aspengine.ShadowASPEngine;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class HostSteps {
    /** The desktop's policy the steps gave (JSON), null while none was given. */
    private static String policy;
    /** The default network while it is lost. */
    private static NetworkInfo lostNetwork;
    private static int devices;

    /**
     * A phone's storage before the app starts: the external storage directory and its primary
     * volume; all-files access as a fresh install has it (none until granted: see disk).
     */
    public static void phone() {
        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        storage().addStorageVolume(new StorageVolumeBuilder("primary", sdcard, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        allFilesAccess(RuntimeEnvironment.getApplication(), AppOpsManager.MODE_DEFAULT);
    }

    private static void allFilesAccess(Application app, int mode) {
        Shadows.shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    /** network, policy, camera, usb, disk, storage: the step's first word and the rest of its line. */
    public static void step(Player p, PrintStream out, String step, String rest) throws Exception {
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (step) {
            case "network": network(out, a[0]); break;
            case "policy": policy(out, rest); break;
            case "camera": camera(p, out, a); break;
            case "usb": usb(p, out, a); break;
            case "disk": disk(p, out, a); break;
            case "storage": print(out, "storage permissions and all-files access " + (storageAccess(p, a[0].equals("granted")) ? "granted" : "denied")); break;
            default: throw new IllegalArgumentException(step);
        }
    }

    // ---------------------------------------------------------------- the network

    /**
     * The default network lost or back, as the OS tells the callbacks the app registered: onLost
     * for the network that was the default, onAvailable then onCapabilitiesChanged for the one
     * that becomes it.
     */
    public static void network(PrintStream out, String what) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(Shadows.shadowOf(cm).getNetworkCallbacks());
        Network n = cm.getActiveNetwork();
        if (what.equals("lost")) {
            if (n == null) throw new IllegalStateException("no default network to lose");
            String name = describe(cm, n);
            lostNetwork = cm.getActiveNetworkInfo();
            Shadows.shadowOf(cm).setActiveNetworkInfo(null);
            for (ConnectivityManager.NetworkCallback c : callbacks) c.onLost(n);
            print(out, "lost " + name + " -> " + callbacks.size() + " callback(s)");
        } else if (what.equals("available")) {
            if (n == null) {
                if (lostNetwork == null) throw new IllegalStateException("no network to bring back");
                Shadows.shadowOf(cm).setActiveNetworkInfo(lostNetwork);
                lostNetwork = null;
                n = cm.getActiveNetwork();
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            for (ConnectivityManager.NetworkCallback c : callbacks) {
                c.onAvailable(n);
                if (caps != null) c.onCapabilitiesChanged(n, caps);
            }
            print(out, "available " + describe(cm, n) + (caps != null ? " with its capabilities" : "") + " -> "
                    + callbacks.size() + " callback(s)");
        } else {
            throw new IllegalArgumentException("network lost|available");
        }
        NativeEngine e = running();
        if (e != null) e.drain();
    }

    private static String describe(ConnectivityManager cm, Network n) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return "network " + n + (info == null ? "" : info.getType() == ConnectivityManager.TYPE_WIFI ? " (wifi)"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? " (mobile)" : " (type " + info.getType() + ")");
    }

    // ---------------------------------------------------------------- the desktop's policy

    /**
     * The desktop's policy: the engine stand-in sends it when the next session connects; a
     * running session gets it now, as the server pushes a policy update.
     */
    private static void policy(PrintStream out, String json) throws Exception {
        new JSONObject(json);
        policy = json;
        NativeEngine.setPolicy(json);
        print(out, "policy for the next session: " + json);
        NativeEngine e = running();
        if (e != null && e.isConnected()) {
            e.drain();
            print(out, "policy update pushed to the running session");
        }
    }

    /** The engine of the session on the stream screen (connected or not), null before one. */
    static NativeEngine running() {
        if (AppContext.getInstance().streamActivity == null || AppContext.getInstance().streamActivity.streamView == null) return null;
        Object engine = AppContext.getInstance().streamActivity.streamView.getEngine();
        return engine instanceof ASPEngine ? ShadowASPEngine.engineOf((ASPEngine) engine) : null;
    }

    // ---------------------------------------------------------------- host devices

    /**
     * camera front|back [denied]: a camera (64x48 YUV) in CameraManager, the app's CAMERA and
     * RECORD_AUDIO granted (or denied). camera frames <n>: the camera's sensor fills n frames into
     * the running capture session.
     */
    private static void camera(Player p, PrintStream out, String[] a) throws Exception {
        if (a[0].equals("frames")) {
            NativeEngine e = running();
            long before = e == null ? 0 : e.cameraBytes();
            int surfaces = 0;
            for (int f = 0; f < Integer.parseInt(a[1]); f++) {
                // one frame at a time, as a sensor paces them, once the app's capture session runs
                // (it starts on the camera's threads); the frame reaches the engine on them too
                long seen = e == null ? 0 : e.cameraBytes();
                for (int i = 0; i < 100 && (surfaces = CameraHal.capture()) == 0; i++) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                for (int i = 0; i < 50 && e != null && surfaces > 0 && e.cameraBytes() == seen; i++) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
            print(out, "capture surfaces=" + surfaces + " frames=" + a[1]
                    + (e == null ? "" : " engine camera bytes +" + (e.cameraBytes() - before)));
            return;
        }
        boolean front = a[0].equals("front");
        if (!front && !a[0].equals("back")) throw new IllegalArgumentException("camera front|back [denied] | camera frames <n>");
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = Shadow.extract(cc);
        scc.set(CameraCharacteristics.LENS_FACING,
                front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        scc.set(CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(64, 48)).addOutputSize(new Size(64, 48)).build());
        CameraManager cm = (CameraManager) p.app().getSystemService(Context.CAMERA_SERVICE);
        String id = Integer.toString(cm.getCameraIdList().length);
        Shadows.shadowOf(cm).addCamera(id, cc);
        boolean granted = permissions(p.app(), a.length < 2 || !a[1].equals("denied"),
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        print(out, "camera " + id + " " + a[0] + " 64x48 in CameraManager, CAMERA and RECORD_AUDIO "
                + (granted ? "granted" : "denied"));
    }

    /**
     * usb <product> [vid:pid] [denied]: a device without a known class in UsbManager, its
     * permission granted (or not), and the attach broadcast the OS sends.
     */
    private static void usb(Player p, PrintStream out, String[] a) throws Exception {
        int vid = 0x1234;
        int pid = 0x5678;
        boolean granted = true;
        for (int i = 1; i < a.length; i++) {
            if (a[i].equals("denied")) granted = false;
            else {
                vid = Integer.parseInt(a[i].split(":")[0], 16);
                pid = Integer.parseInt(a[i].split(":")[1], 16);
            }
        }
        UsbDevice dev = usbDevice(a[0], vid, pid, new UsbConfiguration[0]);
        Shadows.shadowOf((UsbManager) p.app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, granted);
        int n = broadcast(p, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        print(out, String.format("usb %s %04x:%04x in UsbManager at %s, permission %s; attached -> %d receiver(s)",
                a[0], vid, pid, dev.getDeviceName(), granted ? "granted" : "not granted", n));
    }

    /**
     * disk <label> [denied]: a USB stick: its mass-storage device in UsbManager and its removable
     * volume mounted on a folder of that name, the app's storage permissions and all-files access
     * granted (or denied), and the OS's attach and mount broadcasts.
     */
    private static void disk(Player p, PrintStream out, String[] a) throws Exception {
        File folder = new File(Files.createTempDirectory("volume").toFile(), a[0]);
        folder.mkdirs();
        storage().addStorageVolume(new StorageVolumeBuilder("public:8," + (++devices), folder, a[0],
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setIsEmulated(false).build());
        boolean granted = storageAccess(p, a.length < 2 || !a[1].equals("denied"));
        UsbConfiguration config = ReflectionHelpers.callConstructor(UsbConfiguration.class,
                ClassParameter.from(int.class, 1), ClassParameter.from(String.class, a[0]),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 100));
        UsbInterface storage = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, a[0]),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_MASS_STORAGE), ClassParameter.from(int.class, 6),
                ClassParameter.from(int.class, 0x50));
        ReflectionHelpers.callInstanceMethod(config, "setInterfaces",
                ClassParameter.from(Parcelable[].class, new Parcelable[] {storage}));
        UsbDevice dev = usbDevice(a[0], 0x0781, 0x5581, new UsbConfiguration[] {config});
        Shadows.shadowOf((UsbManager) p.app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        int attached = broadcast(p, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        int mounted = broadcast(p, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)));
        print(out, "disk " + a[0] + " mounted at " + folder + " (removable), storage permissions and all-files access "
                + (granted ? "granted" : "denied")
                + "; attached -> " + attached + " receiver(s), mounted -> " + mounted + " receiver(s)");
    }

    /** The storage permissions and all-files access, granted or denied as the user answers the OS's pages. */
    private static boolean storageAccess(Player p, boolean grant) {
        permissions(p.app(), grant, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        allFilesAccess(p.app(), grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        return grant;
    }

    private static ShadowStorageManager storage() {
        return Shadows.shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE));
    }

    /** A USB device as the host's USB service builds it (UsbDevice's builder is hidden API). */
    private static UsbDevice usbDevice(String product, int vid, int pid, UsbConfiguration[] configs) throws Exception {
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Object b = ReflectionHelpers.callConstructor(Class.forName("android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, String.format("/dev/bus/usb/001/%03d", 2 + devices++)),
                ClassParameter.from(int.class, vid), ClassParameter.from(int.class, pid), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Vendor"),
                ClassParameter.from(String.class, product), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, configs), ClassParameter.from(String.class, "SN" + devices),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.callInstanceMethod(b, "build", ClassParameter.from(reader,
                java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader}, (o, m, x) -> null)));
    }

    private static boolean permissions(Application app, boolean grant, String... names) {
        if (grant) Shadows.shadowOf(app).grantPermissions(names);
        else Shadows.shadowOf(app).denyPermissions(names);
        return grant;
    }

    /** Sends a broadcast as the OS does; returns how many of the app's receivers take it. */
    private static int broadcast(Player p, Intent intent) {
        int n = 0;
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(p.app()).getRegisteredReceivers()) {
            if (w.intentFilter.match(p.app().getContentResolver(), intent, false, "host") >= 0) n++;
        }
        p.app().sendBroadcast(intent);
        return n;
    }

    // ---------------------------------------------------------------- Dart's preferences

    /**
     * pref <key> prints a FlutterSharedPreferences value; pref <key> <value> writes it first as
     * Dart's shared_preferences does: under "flutter."+key, true/false as a boolean, a whole
     * number as a long, anything else as a string (JSON quotes taken off a quoted string).
     */
    public static void pref(Player p, PrintStream out, String rest) throws Exception {
        String[] a = rest.split("\\s+", 2);
        SharedPreferences prefs = p.app().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        if (a.length > 1) {
            String v = a[1];
            SharedPreferences.Editor edit = prefs.edit();
            if (v.equals("true") || v.equals("false")) edit.putBoolean("flutter." + a[0], Boolean.parseBoolean(v));
            else if (v.matches("-?\\d+")) edit.putLong("flutter." + a[0], Long.parseLong(v));
            else edit.putString("flutter." + a[0], v.startsWith("\"") ? (String) Player.json(v) : v);
            edit.commit();
        }
        Object v = prefs.getAll().get("flutter." + a[0]);
        print(out, "pref " + a[0] + " = " + v);
    }

    // ---------------------------------------------------------------- the desktop's file peer

    /**
     * peer capacity <bytes>: the free space of the desktop's disk behind the file peer (an upload
     * larger than it fails with ErrorCode 2). peer put <name[:bytes]>: a file on that disk (the
     * desktop lists it when the phone asks to download). peer clipboard off|read|write|readwrite: the
     * desktop's clipboard policy, which the file transfer takes as its share mode from the
     * desktop's policy ("clipboard"): set in the policy as the `policy` step sets it.
     */
    public static void peer(Player p, PrintStream out, String rest) throws Exception {
        String[] a = rest.split("\\s+");
        if (a[0].equals("capacity")) {
            if (p.filePeer == null) throw new IllegalStateException("no file peer: peer file first");
            p.filePeer.capacity = Long.parseLong(a[1]);
            print(out, "desktop disk free: " + p.filePeer.capacity + " bytes");
        } else if (a[0].equals("put")) {
            if (p.filePeer == null) throw new IllegalStateException("no file peer: peer file first");
            String[] f = a[1].split(":");
            try (RandomAccessFile raf = new RandomAccessFile(new File(p.filePeer.disk, f[0]), "rw")) {
                raf.setLength(f.length > 1 ? Long.parseLong(f[1]) : 16);
            }
            print(out, "on the desktop's disk: " + f[0] + " " + new File(p.filePeer.disk, f[0]).length() + " bytes");
        } else if (a[0].equals("clipboard")) {
            policy(out, new JSONObject(policy != null ? policy : "{}").put("clipboard", a[1]).toString());
            FileTransferManager ft = FileTransferManager.instance;
            if (ft != null) print(out, "share config: enabled=" + ft.shareEnabled + " mode=" + ft.shareMode);
        } else if (a[0].equals("task")) {
            // Dart's request before a transfer: the task's object-storage config from the cloud API
            print(out, "task " + a[3] + " object-storage config: " + taskConfig(a[1], a[2], a[3]));
        } else {
            throw new IllegalArgumentException("peer file | peer capacity <bytes> | peer put <name[:bytes]> | peer clipboard <mode> | peer task <region> <desktop> <taskId>");
        }
    }

    /** The task's object-storage config (JSON) as Dart asks the cloud API for it, through the app's own service. */
    static String taskConfig(String region, String desktop, String taskId) throws Exception {
        return (String) kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> FileTransferService.INSTANCE.refreshToken(region, desktop, taskId, false, "STS", cont));
    }

    private static void print(PrintStream out, String line) {
        if (out != null) out.println("  " + line);
    }
}
