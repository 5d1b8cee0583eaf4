/*
 * Robolectric tests of camera and USB redirection during a desktop streaming session. Each test
 * first prepares the device: either a shadow camera, or a USB key plus a mounted drive together
 * with peripheral preferences and an optional desktop policy. startSession then grants
 * permissions, puts a StreamView into a plain Activity, starts it from a Bundle and returns the
 * NativeEngine behind the view's ASPEngine. The engine logs text messages in the static
 * NativeEngine.received(), and the tests poll that log through await while idling the main looper.
 * CameraHal's Session and Planes run as Robolectric shadows, and tearDown clears the static
 * preference store and the engine policy after each test.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Size;

import app.cache.SharedPrefStore;

import camerahal.CameraHal;

import com.aliyun.wuying.aspsdk.aspengine.ASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;
import com.aliyun.wuying.aspsdk.aspengine.ShadowASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import startdriver.Player;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {CameraHal.Session.class, CameraHal.Planes.class})
public class CameraRedirectTest {

    /** Runs the main looper until the condition holds; the CPD, engine and camera threads run meanwhile. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about five seconds plus the looper work, and
        // stops as soon as the condition holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure, the assertion message is the engine's received log, so a timeout shows which
        // messages did arrive.
        assertTrue(NativeEngine.received().toString(), done.getAsBoolean());
    }

    // The view is kept in a field so a test can end the session later through view.dispose().
    private StreamView view;

    /** A desktop session started as the launcher does, on a device with external storage and CPD's permissions. */
    private NativeEngine startSession() {
        Application app = RuntimeEnvironment.getApplication();
        // All camera, audio and storage permissions are granted up front, so the session never has
        // to wait on a runtime permission request.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Gives the device an external storage directory, which storage handling during the
        // session needs.
        ShadowEnvironment.addExternalDir("sdcard");
        // The received log is static and outlives a single test, so it is cleared before each
        // session starts.
        NativeEngine.clearReceived();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new StreamView(activity);
        activity.setContentView(view);
        Bundle b = new Bundle();
        b.putString("ticket", Player.ticket("tok", "en"));
        b.putString("id", "desk-1");
        view.start(b);
        // engineOf maps the view's ASPEngine to its NativeEngine, which exposes per-session
        // counters such as cameraBytes().
        return ShadowASPEngine.engineOf((ASPEngine) view.getEngine());
    }

    @Test
    public void cameraListedByCpdStreamsItsFramesToTheEngine() throws Exception {
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Describes camera "1" as front-facing with a sensor orientation of 270, offering a single
        // 64x48 size in YUV_420_888 and in the default output format.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = Shadow.extract(cc);
        scc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        scc.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(64, 48)).addOutputSize(new Size(64, 48)).build());
        shadowOf(cm).addCamera("1", cc);

        NativeEngine engine = startSession();
        // Waits for two separate things: first the "camera streaming" message, then both a nonzero
        // capture count and bytes actually received by the engine.
        await(() -> NativeEngine.received().stream().anyMatch(s -> s.startsWith("camera streaming")));
        await(() -> CameraHal.capture() > 0 && engine.cameraBytes() > 0);
        // One YUV 4:2:0 frame of 64x48 is 3072 luma bytes plus 1536 chroma bytes, 4608 in all. A
        // total that is a multiple of 4608 means the engine received only whole frames.
        assertEquals(0, engine.cameraBytes() % (64 * 48 * 3 / 2));
        // Ending the session closes the camera: its capture session no longer takes frames.
        view.dispose();
        await(() -> CameraHal.capture() == 0);
    }

    @After
    public void tearDown() {
        // The shared preference instance and the engine policy are both static, so both are reset
        // after every test.
        SharedPrefStore.store = null;
        NativeEngine.setPolicy(null);
    }

    /** A USB key (vid 096e, pid 0608) plugged in, and a USB drive mounted at the returned folder. */
    private static File plugKeyAndDrive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File disk = new File(app.getFilesDir(), "usbdisk");
        // mkdirs() returns false if the folder already exists, so this assertion also requires a
        // fresh files directory.
        assertTrue(disk.mkdirs());
        // StorageVolume has no public constructor, so it is built by reflection. Its state
        // argument is Environment.MEDIA_MOUNTED, and it is given the disk folder as its path.
        StorageVolume volume = StorageVolume.class.getConstructor(String.class, File.class, File.class, String.class,
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, long.class,
                UserHandle.class, UUID.class, String.class, String.class).newInstance("public:8,1", disk, disk,
                "USB drive", false, true, false, false, false, 0L, Process.myUserHandle(), null, "1234-ABCD",
                Environment.MEDIA_MOUNTED);
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
        // The hidden serial-reader interface is implemented by a proxy that answers every call
        // with null. The device builder needs this proxy to build a device.
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Object serial = Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader}, (p, m, a) -> null);
        // UsbDevice.Builder is also reached by reflection; the arguments include vendor id 0x096E,
        // product id 0x0608, product name "USB Key" and serial "SN1", with no configurations.
        Object builder = Class.forName("android.hardware.usb.UsbDevice$Builder").getConstructor(String.class,
                int.class, int.class, int.class, int.class, int.class, String.class, String.class, String.class,
                UsbConfiguration[].class, String.class, boolean.class, boolean.class, boolean.class, boolean.class,
                boolean.class).newInstance("/dev/bus/usb/001/002", 0x096E, 0x0608, 0, 0, 0, "Vendor", "USB Key",
                "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false);
        UsbDevice key = (UsbDevice) builder.getClass().getMethod("build", reader).invoke(builder, serial);
        // The true flag registers the device with permission already granted, so the session never
        // has to ask for it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(key, true);
        return disk;
    }

    @Test
    public void usbDeviceAndDiskAutoConnectAsThePeripheralPreferencesSay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user turned auto-connect on for other devices (off by default) and off for storage
        SharedPrefStore.getInstance().init(app);
        SharedPrefStore.getInstance().putBoolean2("auto_connect_category_other", true);
        SharedPrefStore.getInstance().putBoolean2("auto_connect_category_storage", false);
        File disk = plugKeyAndDrive();

        startSession();
        await(() -> NativeEngine.received().contains("usb connected USB Key"));
        // The key's message is awaited first; the disk must still be absent at that point because
        // storage auto-connect is off.
        assertFalse(NativeEngine.received().contains("disk connected " + disk.getAbsolutePath()));
    }

    /** The desktop's policy black-lists the key by vid:pid: the drive is redirected, the key is not. */
    @Test
    public void usbDeviceOnThePolicysBlackListStaysOnThePhone() throws Exception {
        // The policy's usbDeviceBlackList holds comma-separated vid:pid pairs in hex, and its
        // second entry matches the key built in plugKeyAndDrive.
        NativeEngine.setPolicy("{\"visualQuality\":\"lossless\",\"usbDeviceBlackList\":\"1234:5678,096E:0608\"}");
        SharedPrefStore.getInstance().init(RuntimeEnvironment.getApplication());
        // Auto-connect for other devices is on, so only the black list can keep the key from
        // connecting. Storage is left unset, yet the drive is still expected to connect.
        SharedPrefStore.getInstance().putBoolean2("auto_connect_category_other", true);
        File disk = plugKeyAndDrive();

        startSession();
        await(() -> NativeEngine.received().contains("disk connected " + disk.getAbsolutePath()));
        // After the disk message, the test waits another 300 ms and idles the looper, so a late
        // key message would have landed before the negative check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NativeEngine.received().contains("usb connected USB Key"));
    }
}
