package app.camera;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.view.InputDevice;

import com.alibaba.fastjson.JSON;
import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.CommonDevicePolicy;
import com.aliyun.wuying.aspsdk.aspengine.CpdDji;
import com.aliyun.wuying.aspsdk.aspengine.PixelFormatDji;
import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;
import com.aliyun.wuying.aspsdk.cpd.UsbDiskDeviceReceiver;

import app.cache.SharedPrefStore;
import app.engine.util.AspEngineUtils;
import app.engine.util.Logger;
import app.permission.PermissionCallback;
import app.permission.PermissionRequest;
import app.permission.PermissionsManager;
import app.printer.PrinterConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shared instance comes from getInstance, while the public constructor also allows separate
 * ones. Several interface methods below are used for settings unrelated to their names, so read
 * each setter's body for its effect.
 */
public class CpdHelper implements DeviceManager {

    /**
     * Filled by every constructor call from DeviceWhitelist.isMatched(): camera, storage
     * read/write and audio when matched, audio alone otherwise; checkStoragePermissions checks and
     * requests this set. Being static, the latest construction decides it for all instances.
     */
    private static String[] requiredPermissions =null;
    /**
     * The smaller set used by checkCameraAndStoragePermissions once all-files access is settled:
     * camera and audio when matched, audio alone otherwise.
     */
    private static String[] audioPermissions =null;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DeviceManager instance = null;

    private final List<CameraItem> cameras = new ArrayList<>();
    /**
     * Stays null until connectDevice first runs; hasUdiskChanged treats null as changed, so the
     * first poll after a storage event always triggers a full connectDevice.
     */
    private List<PolicyDevice> uDisks = null;
    private final List<UsbDevice2> usbDevices = new ArrayList<>();
    private final List<PrinterDevice> printers = new ArrayList<>();
    /**
     * Scratch list rebuilt on each connectAllDevices call from uDisks, cameras and usbDevices;
     * printers are not put in it and get their own loop.
     */
    private List<UsbDeviceHandler> allDevices = null;
    private ExtDeviceListener extDeviceListener;
    /**
     * Set by the USB receiver when a mass-storage device comes or goes; checkUdiskUpdate keeps
     * polling only while it is true, and udiskCheckCount caps the polls at 60.
     */
    private boolean pendingUdiskCheck = false;
    private int udiskCheckCount = 0;

    /**
     * Per-category auto-connect flags for storage, camera and generic USB. init overwrites them
     * from preferences (defaults true, true, false) through setDebug, setVerbose and setRecording.
     */
    private boolean autoConnectUdisk =true;
    private boolean autoConnectCamera=true;
    private boolean autoConnectUsb=true;
    /**
     * Fetched from the engine in startAsync only when DeviceWhitelist matches and cpd is set.
     * While null, isUsbDeviceAllowed rejects every USB device and new items keep whatever policy
     * status their own classes start with.
     */
    private CommonDevicePolicy devicePolicy = null;
    /**
     * Both lists are stored lower-cased and searched as plain text for a "vvvv:pppp" hex id by
     * isBlacklisted and isInWhiteList; null means no entries.
     */
    private String usbBlackList = null;
    private String usbWhiteList = null;
    /**
     * When false, the permission checks never prompt the user and only act on permissions already
     * granted.
     */
    private boolean takePermissionReq = true;
    /**
     * Set by init and cleared by disconnectAllDevices; startAsync, connectAllDevices, initUdisks
     * and initCameras return early while it is false.
     */
    private boolean running=false;
    private Context context;
    private CpdDji cpd;
    private String clientId;
    /**
     * Passed to every CameraItem through setPreviewMode; setLogLevel changes it.
     */
    private int rotation=1;
    private CameraItem.StreamListener streamListener;
    private CameraListener deviceConfig;


    /**
     * Bound to the main looper, so udiskRetryTask polls run on the main thread whichever thread
     * started the check.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TraceListener traceListener = null;
    private UsbManager usbManager  = null;
    private InputManager inputManager = null;
    /**
     * When set, listUdisks returns its list instead of querying StorageManager.
     */
    private CameraListProvider storageProvider = null;
    /**
     * Receives the result of usbManager.requestPermission from openUsbDevice; registered in
     * initUsbDevices and unregistered in disconnectAllDevices.
     */
    private UsbPermissionReceiver usbPermissionReceiver = new UsbPermissionReceiver();
    /**
     * Shared by every PolicyDevice built in createUdisks. Both connect and disconnect forward to
     * the engine and return its result, or -1 when cpd is null; when regist is false the new state
     * is also saved for that path through saveUdiskFlag.
     */
    private  PolicyDevice.PolicyListener udiskCallback = new PolicyDevice.PolicyListener() {
        @Override
        public void onStatusChanged(ConnectStatus status) {
            Logger.logInfo("CpdHelper","UDisks onStatusChange "+status);
            if (extDeviceListener!=null) {
                extDeviceListener.onPolicyDevicesChanged(uDisks);
            }

        }
        @Override
        public int connectDevice(String sn, String path, boolean regist) {
            if (!regist) {
                saveUdiskFlag(path, true);
            }
            if (cpd!=null){
                return cpd.connectUdisk(clientId, path, sn);
            }else {
                Logger.logInfo("CpdHelper","UDisks connect but cpddji is null");
            }
            return -1;

        }
        @Override
        public int disconnectDevice( String sn, String path, boolean regist) {
            if (!regist) {
                saveUdiskFlag(path, false);
            }
            if (cpd!=null){
                return cpd.disconnectUdisk(clientId, path);
            }
            return -1;

        }
    };

    /**
     * Stores "true" or "false" under "asp_udisk" plus the path, e.g. path /storage/1234-ABCD gives
     * key asp_udisk/storage/1234-ABCD; silently skipped once stop has nulled context.
     */
    private void saveUdiskFlag(String uDiskPath, boolean status){
        if(context!=null){
            AspEngineUtils.putPreference(context,"asp_udisk" + uDiskPath, String.valueOf(status));
        }

    }

    /**
     * Relays camera events: a status change pushes the whole cameras list to the listener, and
     * open and close are reported as onExtDeviceStatus true and false.
     */
    private CameraItem.CameraStateListener cameraEventListener = new CameraItem.CameraStateListener(){
        @Override
        public void onConnectStatusChanged(ConnectStatus status) {
            Logger.logDebug("CpdHelper","Cameras onStatusChange "+status);
            if (extDeviceListener!=null) {
               extDeviceListener.onCamerasChanged(cameras);
            }

        }

        @Override
        public void onCameraClosed() {
            Logger.logDebug("CpdHelper","Cameras onCloseCamera");
            if (extDeviceListener != null) {
                extDeviceListener.onExtDeviceStatus(false);
            }

        }

        @Override
        public void onCameraOpened() {
            Logger.logDebug("CpdHelper","Cameras onOpenCamera");

            if (extDeviceListener != null) {
                extDeviceListener.onExtDeviceStatus(true);
            }
        }
    };


    /**
     * Installed on every printer by connectAllDevices; each status change pushes the whole
     * printers list.
     */
    private PrinterDevice.PrinterStatusListener printerEventListener  = new PrinterDevice.PrinterStatusListener(){
        @Override
        public void onStatusChanged(ConnectStatus status) {
            Logger.logDebug("CpdHelper","printer onStatusChange "+status);
            if (extDeviceListener != null) {
                Logger.logDebug("CpdHelper","invoke onPrinterDeviceUpdate "+printers.size());
                extDeviceListener.onPrintersChanged(printers);
            }
        }

    };

    /**
     * requestConnect sends the device through openUsbDevice, which either opens it at once or
     * first asks the user for USB permission.
     */
    private UsbDevice2.UsbListener usbEventListener = new UsbDevice2.UsbListener(){
        @Override
        public void onStatusChanged(ConnectStatus status) {
            Logger.logDebug("CpdHelper","UsbDevices onStatusChange "+status);
            if (extDeviceListener != null) {
                extDeviceListener.onUsbDevicesChanged(usbDevices);
            }

        }

        @Override
        public void requestConnect(UsbDevice2 device) {
            Logger.logDebug("CpdHelper","UsbDevices onOpenDevice: "+device.getName());
            openUsbDevice(device, device.getUsbDevice());
        }

    };

    /**
     * Classifies the attached or detached device by its interface classes, testing video first, so
     * a device with both a video and a storage interface is handled as a camera; anything else is
     * treated as a generic USB device.
     */
    private BroadcastReceiver usbBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("CpdHelper","mUsbDeviceReceiver " + intent.getAction());
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                if (isVideoDevice(device)) {
                    Logger.logDebug("CpdHelper","camera " + intent.getAction());
                    // Any camera detach closes and disconnects every camera entry, not only the
                    // removed one; the list is rebuilt only on the next camera attach.
                    disconnectAllCameras();
                } else if(isStorageDevice(device)) {
                    Logger.logDebug("CpdHelper","udisk " + intent.getAction());
                    // The volume list is not read once here: checkUdiskUpdate compares it with
                    // uDisks and retries every second until it differs, then reconnects. Resetting
                    // the counter restarts the 60-try budget for each event.
                    pendingUdiskCheck = true;
                    udiskCheckCount = 0;
                    checkUdiskUpdate();
                } else {
                    disconnectUsbDevice(device);
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if (isVideoDevice(device)) {
                    Logger.logDebug("CpdHelper","camera " + intent.getAction());
                    // Rebuilds the camera list with start true, so each new CameraItem is
                    // initialized when camera auto-connect is on.
                    setSoundEnabled(true);
                } else if(isStorageDevice(device)) {
                    Logger.logDebug("CpdHelper","udisk " + intent.getAction());
                    pendingUdiskCheck = true;
                    udiskCheckCount = 0;
                    checkUdiskUpdate();
                } else {
                    // connectUsbDevice applies the same allow rules as initUsbDevices before
                    // adding an entry.
                    connectUsbDevice(device);
                }
            }
        }
    };

    private UsbDiskDeviceReceiver udiskReceiver = new UsbDiskDeviceReceiver();

    /**
     * Handles the broadcast sent through the PendingIntent built in openUsbDevice; "device" and
     * "permission" are the keys UsbManager uses for the device and the granted flag.
     */
    public  class UsbPermissionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("CpdHelper","onReceive " + intent.getAction());
            String action = intent.getAction();
            if(!TextUtils.isEmpty(action) && "ACTION_USB_PERMISSION".equals(action))
            {
                synchronized(this){
                    UsbDevice device = intent.getParcelableExtra("device");
                    Logger.logInfo("CpdHelper","onReceive getBooleanExtra " + intent.getBooleanExtra("permission", false));
                    if(intent.getBooleanExtra("permission", false))
                    {
                        // Matches by vid and pid against existing entries; with no match
                        // openUsbDevice gets null and only logs. A denied request does nothing,
                        // leaving the entry unconnected.
                        UsbDevice2 dev = findConnectedUsbDevice(device);
                        openUsbDevice(dev,device);
                    }
                }
            }
        }
    }

    /**
     * Only chooses the permission sets; all other state is set later by init.
     */
    public CpdHelper() {
        if (DeviceWhitelist.isMatched()){
            requiredPermissions = new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE","android.permission.RECORD_AUDIO"};  // need dynamic obtain
            audioPermissions =new String[]{"android.permission.CAMERA",  "android.permission.RECORD_AUDIO"};

        }else{
            requiredPermissions = new String[]{ "android.permission.RECORD_AUDIO"};  // need dynamic obtain
            audioPermissions =new String[]{ "android.permission.RECORD_AUDIO"};

        }

    }

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two racing
     * threads from each building one.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (CpdHelper.class) {
                if (instance == null) {
                    instance = new CpdHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Posted by checkUdiskUpdate with a one-second delay and removed in disconnectAllDevices so no
     * poll runs after stop.
     */
    private final Runnable udiskRetryTask = new Runnable() {
        @Override
        public void run() {
            checkUdiskUpdate();
        }
    };


    private void traceEvent(String event) {
       sendTrace(event,null);
    }

    private void sendTrace(String event, String data) {
        if (traceListener!=null) {
            traceListener.onSendTrace(event,data);
        }
    }

    /**
     * Connects or just prepares each known device. A udisk, camera or generic USB entry is
     * initialize()d only when its isSupported() is false, its category flag is set and running is
     * still true; otherwise onInit() is called. Every printer is then given the current policy,
     * listener, engine and client id and initialized whatever its autoConnect value. Entries added
     * later by permission callbacks or receivers do not pass through here.
     */
    private void connectAllDevices() {
        if (!running)
            return;
        if (allDevices == null) {
            allDevices = new ArrayList<>();
        }
        // Cleared first so a repeated call does not duplicate entries.
        allDevices.clear();
        if (uDisks!=null){
            allDevices.addAll(uDisks);
        }
        allDevices.addAll(cameras);
        allDevices.addAll(usbDevices);
        Logger.logInfo("CpdHelper","total size of connect devices: "+allDevices.size());
        for (UsbDeviceHandler device : allDevices) {
            boolean isAutoConnectDevice = !device.isSupported() &&
                                ((device instanceof CameraItem && autoConnectCamera) ||
                                (device instanceof PolicyDevice && autoConnectUdisk) ||
                                (device instanceof UsbDevice2 && autoConnectUsb) ||
                                ((device instanceof PrinterDevice) && ((PrinterDevice)device).isAutoConnect()));
            Logger.logInfo("CpdHelper"," **** need connect device: "+device.getName() + ", " + isAutoConnectDevice);
            if (isAutoConnectDevice && running){
                Logger.logInfo("CpdHelper","auto connect device name: "+device.getName());
                device.initialize();
            }else{
                device.onInit();
                Logger.logInfo("CpdHelper","skip auto connect device name: "+device.getName());
            }
        }

        Logger.logInfo("CpdHelper","total size of connect printer devices: "+printers.size());
        for (PrinterDevice printer : printers) {            
            Logger.logInfo("CpdHelper"," **** start printer: "+printer.getName() + ", policy: " + (devicePolicy != null ? devicePolicy.getPrinterRedirectPolicy() : null));
            // Without a policy the printer keeps its own default policy status.
            if (devicePolicy != null) {
                printer.setPolicyStatus(devicePolicy.getPrinterRedirectPolicy());
            }
            printer.setStatusListener(printerEventListener);
            printer.setCpd(cpd);
            printer.setDesktopId(clientId);
            printer.initialize();
        }
    }

    /**
     * Also drops extDeviceListener. The three steps share one try, so if the first unregister
     * throws, for example for a receiver that was never registered, the rest are skipped.
     */
    private void unregisterReceivers() {
        if (context != null) {
            try {
                context.getApplicationContext().unregisterReceiver(usbBroadcastReceiver);
                context.getApplicationContext().unregisterReceiver(udiskReceiver);
                unregisterExtDeviceListener(extDeviceListener);
            } catch (Exception e) {
                Logger.logError("CpdHelper","unRegisterReceiver error ：" + e.toString());
            }
        }
    }


    /**
     * Runs on the thread started by init and shares the instance lock with the other synchronized
     * methods. Policy and the black and white lists are fetched before any device is listed,
     * because isUsbDeviceAllowed and the item factories read them; receivers come next, and the
     * permission checks, which create the devices, come last.
     */
    private synchronized void startAsync(){

        // stop may already have run before this thread got scheduled.
        if (!running)  // called stop before start
            return;
        traceEvent("asyncStart");

        if(DeviceWhitelist.isMatched()){
            if (cpd!=null) {
                devicePolicy = cpd.getDevicePolicyList(clientId);
                Logger.logInfo("CpdHelper","LocalDriverPolicy: " + devicePolicy.getLocalDriverPolicy() +
                        " UsbRedirectPolicy: " + devicePolicy.getUsbRedirectPolicy() +
                        " PrinterRedirectPolicy: " + devicePolicy.getPrinterRedirectPolicy() +
                        " CameraRedirectPolicy: " + devicePolicy.getCameraRedirectPolicy());

                String backList = cpd.getUsbDeviceBlackList(clientId);
                if (backList != null) {
                    // Lower-cased so the lower-case hex ids built in isBlacklisted and
                    // isInWhiteList can match.
                    usbBlackList = backList.toLowerCase();
                }
                Logger.logInfo("CpdHelper","UsbDeviceBlackList: " + usbBlackList);

                String whiteList = cpd.getUsbDeviceWhiteList(clientId);
                if (whiteList != null) {
                    usbWhiteList = whiteList.toLowerCase();
                }
                Logger.logInfo("CpdHelper","UsbDeviceWhiteList: " + usbWhiteList);
            }

            //register receiver as early as possible.
            try{
                registerReceivers();
            }catch (Exception e){
                Logger.logError("CpdHelper","register receiver exception: " + e.toString());
            }

        }

        try {
            checkPermissions(context);
        }catch (Exception e){
            Logger.logError("CpdHelper","check permissions exception: " + e.toString());
        }
    }

    /**
     * Picks a path by API level: on API 30+ all-files access is checked or requested first, on 23
     * to 29 runtime permissions are used, and below 23 udisks and cameras start directly. Whatever
     * the path, initUsbDevices and connectAllDevices run right afterwards, even while a permission
     * request is still pending; udisks and cameras created by a later callback are therefore set
     * up outside connectAllDevices.
     */
    private void checkPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            Logger.logInfo("CpdHelper","isExternalStorageManager " + Environment.isExternalStorageManager());
            // All-files access is already held, so storage is usable and only camera and audio
            // remain to be checked.
            if (Environment.isExternalStorageManager()) {
                initUdisks();
                checkCameraAndStoragePermissions(context);
            } else if(takePermissionReq) {
                try {

                    PermissionRequest permissionRequest = PermissionRequest.create();
                    // The helper is given an Activity only when the context is one.
                    if(context instanceof Activity) {
                        permissionRequest.setActivity((Activity) context);
                    }
                    permissionRequest.setRequestCode(0x3E9)
                            .setPermissions(new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"})
                            .setCallback(new PermissionCallback() {
                                @Override
                                public void onPermissionDenied(int requestCode, List<String> denyList) {
                                    // Without all-files access it falls back to the ordinary
                                    // storage permissions.
                                    checkStoragePermissions(context);
                                }

                                @Override
                                public void onPermissionGranted(int requestCode) {
                                    initUdisks();
                                    checkCameraAndStoragePermissions(context);
                                }
                            })
                            .requestAllFileAccess();
                } catch (Exception e) {
                    Logger.logInfo("CpdHelper","checkAllPermissions but request permisson error " + e.toString());
                }

            }else {
                checkStoragePermissions(context);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //Android6.0

            checkStoragePermissions(context);

        }else{
            Logger.logInfo("CpdHelper","Permissons is agreed");
            initUdisks();
            initCameras();
        }
        initUsbDevices();
        connectAllDevices();
    }

    /**
     * Called only after all-files access is settled. With the camera set granted, cameras start at
     * once. Otherwise a prompt is shown; the cast needs an Activity context, and a
     * ClassCastException from any other context is logged by the catch, leaving cameras
     * uninitialized. With prompting off, storage and camera are each checked on their own.
     */
    private void checkCameraAndStoragePermissions(Context context){
        if(PermissionsManager.getInstance().hasPermissions( audioPermissions)){
            initCameras();
        } else if (takePermissionReq) {
            try {
                PermissionRequest.create().setRequestCode(0x3E8).setActivity((Activity)context)
                        .setCallback(new PermissionCallback() {
                            @Override
                            public void onPermissionDenied(int requestCode, List<String> denyList) {
                                Logger.logInfo("CpdHelper","Permissons Denied");
                                // A denial of audio alone still leaves the camera usable, so
                                // camera permission is checked by itself.
                                if(PermissionsManager.getInstance().hasPermissions( "android.permission.CAMERA")) {
                                    initCameras();
                                }
                            }

                            @Override
                            public void onPermissionGranted(int reqeustCode) {
                                Logger.logInfo("CpdHelper","Permissons has granted");
                                if(PermissionsManager.getInstance().hasPermissions("android.permission.CAMERA")) {
                                    initCameras();
                                }
                            }

                        })
                        .requestPermissions(audioPermissions);
            } catch (Exception e) {
                Logger.logInfo("CpdHelper","request permisson error " + e.toString());
            }
        } else {
            if (PermissionsManager.getInstance().hasPermissions("android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE")) {
                initUdisks();
            } else {
                Logger.logInfo("CpdHelper","has no udisk permission");
            }

            if (PermissionsManager.getInstance().hasPermissions("android.permission.CAMERA")) {
                initCameras();
            } else {
                Logger.logInfo("CpdHelper","has no camera permission");
            }
        }
    }

    /**
     * Same pattern as checkCameraAndStoragePermissions but for the full requiredPermissions set;
     * after a partial denial, storage and camera are each started if their own permissions were
     * granted.
     */
    private void checkStoragePermissions(Context context) {
        if (PermissionsManager.getInstance().hasPermissions(requiredPermissions)) {
            initUdisks();
            initCameras();
        } else if(takePermissionReq) {
            try {
                PermissionRequest.create().setRequestCode(0x3E8).setActivity((Activity)context)
                        .setCallback(new PermissionCallback() {
                            @Override
                            public void onPermissionDenied(int requestCode, List<String> denyList) {
                                Logger.logInfo("CpdHelper","Permissons Denied");
                                if (PermissionsManager.getInstance().hasPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                    initUdisks();
                                }
                                if(PermissionsManager.getInstance().hasPermissions( "android.permission.CAMERA")) {
                                    initCameras();
                                }
                            }

                            @Override
                            public void onPermissionGranted(int reqeustCode) {
                                Logger.logInfo("CpdHelper","Permissons has granted");
                                initUdisks();
                                initCameras();
                            }

                        })
                        .requestPermissions(requiredPermissions);
            } catch (Exception e) {
                Logger.logInfo("CpdHelper","request Permissons error " + e.toString());
            }
        } else {
            if (PermissionsManager.getInstance().hasPermissions("android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE")) {
                initUdisks();
            } else {
                Logger.logInfo("CpdHelper","has no udisk permission");
            }
            if (PermissionsManager.getInstance().hasPermissions("android.permission.CAMERA")) {
                initCameras();
            } else {
                Logger.logInfo("CpdHelper","has no camera permission");
            }
        }
    }

    /**
     * True as soon as any interface reports the video class; a null device gives false.
     */
    private boolean isVideoDevice(UsbDevice usbDevice) {
        if (usbDevice != null) {
            for (int index = 0; index < usbDevice.getInterfaceCount(); index++) {
                UsbInterface usbInterface = usbDevice.getInterface(index);
                if (usbInterface != null) {
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Same scan, for the mass-storage class.
     */
    private boolean isStorageDevice(UsbDevice usbDevice) {
        if (usbDevice != null) {
            for (int index = 0; index < usbDevice.getInterfaceCount(); index++) {
                UsbInterface usbInterface = usbDevice.getInterface(index);
                if (usbInterface != null) {
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Builds CameraItems with the legacy Camera API. Each camera's size and format list is cached
     * as JSON in SharedPreferences "asp_cpd" under "camera" plus its index, so a camera is opened
     * only while its cache entry is empty; later runs reuse the cache. If opening fails, the item
     * is still created, with an empty parameter list.
     */
    private void connectCameraByApi1(final boolean start){
        //old mode
        Logger.logInfo("CpdHelper","connectCameraByApi1  ");
        int cameraNum = Camera.getNumberOfCameras();
        Logger.logInfo("CpdHelper","connectCameras get Cameras num "+cameraNum );
        if (context == null || context.getApplicationContext() == null) {
            Logger.logError("CpdHelper","connectCameraByApi1 error, context is null.");
            return;
        }
        SharedPreferences spf = context.getApplicationContext().getSharedPreferences("asp_cpd", Context.MODE_PRIVATE);

        for (int cameraId =0;cameraId < cameraNum;cameraId++ ){

            String paramJson = "";
            String keyName = "camera" + cameraId;

            if(null != spf) {
                paramJson = spf.getString(keyName,"");
                Logger.logInfo("CpdHelper","connectCameraByApi1 getCameraParam for sp: " + paramJson);
            }


            // Cache miss: open the camera just long enough to read its parameters, then release it
            // before the next index.
            if( TextUtils.isEmpty(paramJson)) {
                Camera camera = null;
                try{
                    camera = Camera.open(cameraId);
                    traceEvent("api1_open_camera_" +cameraNum);
                } catch (Exception e) {
                    Logger.logError("CpdHelper","connectCameraByApi1 " + e.toString());
                    Logger.logError("CpdHelper","connectCameras ing but open camera error cameraId:  " + cameraId);
                    traceEvent("api1_open_camera_" +cameraNum +"_error");
                }
                if (camera!=null){
                    Camera.Parameters params = camera.getParameters();
                    ArrayList<CameraParamDji> camParamList = getCameraParams(params);
                    paramJson = cameraParamsToJson(camParamList);
                    Logger.logInfo("CpdHelper","connectCameraByApi1 getCameraParam for camera: " + paramJson);
                    // Released before the item is built, so the device is closed again when
                    // CameraItem takes it over.
                    camera.release();

                    try {
                        if(null != spf) {
                            SharedPreferences.Editor editor = spf.edit();
                            editor.putString(keyName, paramJson);
                            editor.apply();
                        }
                    } catch (Exception e) {
                        Logger.logError("CpdHelper","connectCameraByApi1 setCameraParam error ");
                    }
                }
            } else {
                // Reached when the cached JSON was found and reused.
                traceEvent(	"api1_camera_" +cameraNum +"_param_null");
            }

            CameraItem item = new CameraItem();
            item.setCameraId(String.valueOf(cameraId));
            item.setDesktopId(clientId);
            item.setCpd(cpd);
            item.setContext(context.getApplicationContext());
            item.setStreamListener(streamListener);
            item.setCameraStateListener(cameraEventListener);
            item.setPreviewMode(rotation);
            item.setFrameFilter(deviceConfig);
            if (devicePolicy != null) {
                item.setPolicyStatus(devicePolicy.getCameraRedirectPolicy());
            }

            // The list is always read back from JSON, even right after building it, so cached and
            // fresh cameras follow one path; reserved is not read back by the parser.
            ArrayList<CameraParamDji> list = parseCameraParamsJson(paramJson);

            item.setParamList(list);
            item.reportCameraInfo();
            // Items that report an open camera go to the front of the list, others to the end.
            if (item.isCameraOpened()){
                cameras.add(0,item);
            }else{
                cameras.add(item);
            }
            traceEvent("api1_camera_"+cameraNum+"_start_" + start + "_policy_" + item.getPolicyStatus());
            // With start false (the initCameras path) items are only created and reported, not
            // initialized here.
            if (autoConnectCamera && start)
                item.initialize();
            Logger.logInfo("CpdHelper","connectCameras camera start  "+cameraId);

        }
    }

    /**
     * Builds CameraItems with the camera2 API. Only the first back-facing and first front-facing
     * id are kept, while ids facing any other way are all kept; e.g. ids 0 back, 1 front, 2 back,
     * 3 external give items 0, 1 and 3. A CameraAccessException falls back to connectCameraByApi1;
     * any other exception ends the scan, keeping items already added.
     */
    private void connectCameraByApi2(final boolean start){
        //for Android 5.0+
        Logger.logInfo("CpdHelper","connectCameraByApi2  ");
        CameraManager manager;
        try {
            if (context == null || context.getApplicationContext() == null) {
                Logger.logError("CpdHelper","connectCameraByApi2 error, context is null.");
                return;
            }

            manager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            String[] cameraList = manager.getCameraIdList();
            Logger.logInfo("CpdHelper","cameraList size  "+cameraList.length);
            boolean remainedFront = false;
            boolean remainedBack = false;
            for (String cameraId : cameraList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                // The facing value read here drives the back and front dedup below.
                int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Logger.logInfo("CpdHelper","scan camera " + cameraId + ", lens facing: " + lensFacing);
                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (remainedBack) {
                        continue;
                    }

                    remainedBack = true;
                } else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    if (remainedFront) {
                        continue;
                    }

                    remainedFront = true;
                }

                CameraItem item = new CameraItem();
                item.setCameraId(cameraId);
                item.setName(cameraId);
                item.setDesktopId(clientId);
                item.setCpd(cpd);
                item.setContext(context.getApplicationContext());
                item.setApiVersion(2);

                item.setStreamListener(streamListener);
                item.setCameraStateListener(cameraEventListener);
                item.setPreviewMode(rotation);

                item.setFrameFilter(deviceConfig);
                if (devicePolicy != null) {
                    item.setPolicyStatus(devicePolicy.getCameraRedirectPolicy());
                }

                item.reportCameraInfo();
                if (item.isCameraOpened()) {
                    cameras.add(0,item);
                    traceEvent("api2_add_back_camera");
                } else {
                    cameras.add(item);
                    traceEvent("api2_add_front_camera");
                }

                traceEvent("api2_camera_" +item.isCameraOpened() +"_start_" + start + "_policy_" + item.getPolicyStatus());

            // As in the API1 path, initialize only when camera auto-connect is on and the caller
            // asked to start.
            if (autoConnectCamera && start)
                  item.initialize();
             Logger.logInfo("CpdHelper","connectCameras camera start  "+cameraId);
            }
        } catch (CameraAccessException e) {
            traceEvent(	"api2_connect_camera_error1");
            Logger.logError("CpdHelper","connectCameraByApi2" + e.toString());
            // Items added before the exception stay in cameras, and the API1 pass appends its own
            // items after them.
            connectCameraByApi1(start);
        }catch (Exception e) {
            traceEvent(	"api2_connect_camera_error2");
            Logger.logError("CpdHelper","connectCameraByApi2 fail: " + e.toString());
        }
    }

    /**
     * Handles one attached device that is neither camera nor storage: it is checked with
     * isUsbDeviceAllowed, added to usbDevices, and initialized when isSupported() is false,
     * generic USB auto-connect is on and running is true. A rejected or null device is only
     * logged.
     */
    private void connectUsbDevice(UsbDevice dev){
        Logger.logInfo("CpdHelper","connectUsbDevice start: " + dev);
        if(dev != null && isUsbDeviceAllowed(dev)) {
            UsbDevice2 usbDevice = createUsbDeviceEntry(dev);

            usbDevices.add(usbDevice);

            if (!usbDevice.isSupported() && autoConnectUsb && running) {
                Logger.logInfo("CpdHelper","auto connect device name: " + usbDevice.getName());
                usbDevice.initialize();
            } else {
                Logger.logInfo("CpdHelper","skip auto connect device name: " + usbDevice.getName());
            }
        }

        Logger.logInfo("CpdHelper","connectUsbDevice end: " + dev);
    }

    /**
     * Needs both the wrapper and the platform device. With permission, the device is opened and
     * its file descriptor handed to the wrapper before connectNow; without it, a permission
     * request is sent and UsbPermissionReceiver calls back here on grant. usbManager is set in
     * initUsbDevices, so this must not run before that.
     */
    private void openUsbDevice(UsbDevice2 usbDevice, UsbDevice dev) {
        if(usbDevice == null || dev == null) {
            Logger.logInfo("CpdHelper","connectUsbDevice but the device is invaild ");
            return;
        }

        if (usbManager.hasPermission(dev)) {
            UsbDeviceConnection conn = usbManager.openDevice(dev);
            if (conn != null) {
                int fd = conn.getFileDescriptor();
                Logger.logInfo("CpdHelper","openDevice fd: " + fd);
                usbDevice.setDevFd(fd);
                usbDevice.connectNow();
            } else {
                Logger.logError("CpdHelper","connectUsbDevice: " + usbDevice.getName() + " fail, can not open device.");
            }
        } else {
            Logger.logInfo("CpdHelper","connectUsbDevice but no permission, will  requestPermission");
            PendingIntent mPermissionIntent ;
            // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
            // there, letting the system add the result extras; the intent is bound to this
            // package. Request code 0 is shared by every device's request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(),0,new Intent("ACTION_USB_PERMISSION").setPackage(context.getPackageName()),PendingIntent.FLAG_MUTABLE);
            }else{
                mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("ACTION_USB_PERMISSION"), 0);
            }
            usbManager.requestPermission(dev, mPermissionIntent);
        }
    }

    /**
     * Serializes each non-null entry as an object with width, height, pixelFormat and reserved,
     * e.g. one 640x480 entry gives [{"width":640,"height":480,"pixelFormat":f,"reserved":0}] with
     * f the mapped format value. A JSON error ends the loop and the array built so far is
     * returned.
     */
    private String cameraParamsToJson(ArrayList<CameraParamDji> camParamList){

        org.json.JSONArray list = new org.json.JSONArray();
        try {
            for (CameraParamDji param : camParamList) {
                if(null == param) {
                    continue;
                }
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("width",param.getWidth());
                obj.put("height",param.getHeight());
                obj.put("pixelFormat",param.getPixelFormat());
                obj.put("reserved",param.getReserved());
                list.put(obj);
            }
        } catch (org.json.JSONException e) {
            Logger.logError("CpdHelper","converCameraParamsToString error");
        }

        return list.toString();
    }

    /**
     * Fills a UsbDevice2 from the platform device. A device without a product name is named
     * "USB-", four uppercase hex digits of the product id, "-", then the vendor id, e.g. pid
     * 0x0A1B and vid 0x1234 give USB-0A1B-1234. Whenever a policy exists the entry is marked
     * ENABLE without reading the USB redirect policy; callers run isUsbDeviceAllowed first.
     */
    private UsbDevice2 createUsbDeviceEntry(UsbDevice dev) {
        UsbDevice2 usbDevice = new UsbDevice2();
        usbDevice.setDesktopId(clientId);
        usbDevice.setCpd(cpd);
        usbDevice.setContext(context.getApplicationContext());
        String devName ;
        if (TextUtils.isEmpty(dev.getProductName())) {
            devName = "USB-" + String.format("%04X", dev.getProductId()) + "-" + String.format("%04X", dev.getVendorId());
        } else {
            devName = dev.getProductName();
        }
        // disconnectUsbDevice finds entries by this name, so both must build it the same way.
        usbDevice.setName(devName);
        // findConnectedUsbDevice compares exactly these two fields to match a permission result.
        usbDevice.setPid(dev.getProductId());
        usbDevice.setVid(dev.getVendorId());
        usbDevice.setUsbDevice(dev);
        usbDevice.setListener(usbEventListener);

        Logger.logInfo("CpdHelper"," checkUsbDevice getDeviceName "
                + dev.getProductName() + " getProductId "
                + dev.getProductId() + " " + "getVendorId "
                + dev.getVendorId() + " getUsbRedirectPolicy " + devicePolicy.getUsbRedirectPolicy());

        if (devicePolicy != null) {
            usbDevice.setPolicyStatus(PolicyStatus.ENABLE);
        }
        return usbDevice;
    }

    /**
     * Used on camera detach and before every camera rescan.
     */
    private void disconnectAllCameras(){
        disconnectCameras(true);
    }

    /**
     * With clear, each camera is closed and disconnected; without, it is closed and only marked
     * DISCONNECTED. The list is emptied either way.
     */
    private void disconnectCameras(boolean clear){
        for (CameraItem camera : cameras) {
            camera.closeCamera();
            if (clear) {
                camera.disconnect();
            } else {
                camera.setConnectStatus(ConnectStatus.DISCONNECTED);
            }
        }
        cameras.clear();
    }

    /**
     * running is cleared first so the startup thread and init paths stop doing work. Pending udisk
     * polls are cancelled before the lists are emptied. Udisks and cameras are only marked
     * disconnected, while USB devices and printers are disconnected through their handlers. The
     * permission receiver is unregistered outside the whitelist block; the
     * IllegalArgumentException the platform throws for a receiver that is not registered is
     * logged.
     */
    private synchronized void disconnectAllDevices() {
        running = false;
        traceEvent("disConnectDevices");
        udiskCheckCount = 0;
        pendingUdiskCheck = false;

        if (DeviceWhitelist.isMatched()) {
            if (mainHandler != null) {
                mainHandler.removeCallbacks(udiskRetryTask);
            }
            disconnectUdisks(false);
            disconnectCameras(false);
            disconnectUsbDevices();
            disconnectPrinters();

            unregisterReceivers();

            if (allDevices!=null){
                allDevices.clear();
            }
        }

        if (context != null) {
            Logger.logInfo("CpdHelper","unregisterReceiver mUsbDeviceBroadcastReceiver.");
            try {
                context.getApplicationContext().unregisterReceiver(usbPermissionReceiver);
            } catch (IllegalArgumentException e) {
                Logger.logError("CpdHelper","unregister permission receiver error: " + e.toString());
            }
        }
    }

    /**
     * Decides whether a generic USB device may be listed. The order matters: no device or no
     * policy means no; with the USB redirect policy DISABLE only white-listed devices pass;
     * otherwise the black list beats the white list, the white list beats the input-device and
     * class checks, and then one excluded interface rejects the device. Example: with redirect on,
     * id 1234:5678 on both lists is refused; on the white list alone it passes even as a keyboard.
     */
    private boolean isUsbDeviceAllowed(UsbDevice dev) {
        if(dev == null) {
            Logger.logInfo("CpdHelper","the usb device is null.");
            return false;
        }

        if (devicePolicy == null) {
            Logger.logInfo("CpdHelper","the usb device policy is null.");
            return false;
        }

        if(devicePolicy.getUsbRedirectPolicy() == PolicyStatus.DISABLE) {
            return isInWhiteList(dev);
        }

        if(isBlacklisted(dev)) {
            Logger.logInfo("CpdHelper","the usb device in black list.");
            return false;
        }

        if (isInWhiteList(dev)) {
            Logger.logInfo("CpdHelper","the usb device is white device");
            return true;
        }

        if (isInputDevice(dev)) {
            Logger.logInfo("CpdHelper","the usb device is input device");
            return false;
        }

        // A device that got this far is allowed only if none of its interfaces belongs to the
        // excluded classes below.
        int interfaceCount = dev.getInterfaceCount();
        for(int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = dev.getInterface(i);
            Logger.logInfo("CpdHelper","isRequiredClassType " + "getDeviceName()：" + dev.getProductName() + " getDeviceSubclass: " +  dev.getDeviceSubclass()
                    + " getDeviceClass: " +  dev.getDeviceClass() + " getDeviceProtocol: " + dev.getDeviceProtocol() + " getInterfaceClass: " +usbInterface.getInterfaceClass()+"  i :"+i);
            // devices with any of these interface classes are not redirected as generic USB devices
            if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO
                    || usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HUB
                    || usbInterface.getInterfaceClass() ==  UsbConstants.USB_CLASS_CDC_DATA
                    || usbInterface.getInterfaceClass() ==  UsbConstants.USB_CLASS_MASS_STORAGE
                    || usbInterface.getInterfaceClass() ==  UsbConstants.USB_CLASS_STILL_IMAGE //PTP
                    || usbInterface.getInterfaceClass() ==  UsbConstants.USB_CLASS_AUDIO
                    || usbInterface.getInterfaceClass() ==  UsbConstants.USB_CLASS_HID
                    || usbInterface.getInterfaceClass() ==  17
                    || usbInterface.getInterfaceClass() ==  UsbConstants.USB_CLASS_WIRELESS_CONTROLLER
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the id from four lower-case hex digits of the vendor id, a colon and the product id,
     * e.g. vid 0x1D6B pid 0x0002 gives 1d6b:0002, and searches the lower-cased list text for it.
     * Returns false for a null device or while context is null.
     */
    private boolean isBlacklisted(UsbDevice dev) {
        boolean ret = false;

        if (dev == null) {
            return ret ;
        }

        if(context != null) {
            // vid:pid as lower-case hex, matched against the policy's black list
            String usbId = null;
            usbId =  String.format("%04x", dev.getVendorId()) + ":"
                    + String.format("%04x", dev.getProductId());

            if((null != usbBlackList) && (usbBlackList.contains(usbId))) {
                Logger.logInfo("CpdHelper","the device is in black list: " + usbId + ", black list: " + usbBlackList);
                ret = true;
            } else {
                Logger.logInfo("CpdHelper","the device is not in black list: " + usbId + ", black list: " + usbBlackList);
            }
        }

        return ret ;
    }

    /**
     * Same id format and text search as isBlacklisted, without the context check; a null list
     * means nothing is white-listed.
     */
    private boolean isInWhiteList(UsbDevice dev) {
        if (dev == null) {
            Logger.logInfo("CpdHelper","isUsbWhiteList but usbDevice is null ");
            return false;
        }

        boolean ret = false;
        String usbId = null;
        usbId =  String.format("%04x", dev.getVendorId()) + ":"
                + String.format("%04x", dev.getProductId());

        Logger.logInfo("CpdHelper","check the device vid:pid " + usbId);
        if((null != usbWhiteList) && (usbWhiteList.contains(usbId))) {
            Logger.logInfo("CpdHelper","the device is in white list: " + usbId + ", white list: " + usbWhiteList);
            ret = true;
        } else {
            Logger.logInfo("CpdHelper","the device is not in white list: " + usbId + ", white list: " + usbWhiteList);
        }

        return ret;
    }


    /**
     * Finds the first entry whose name equals the name createUsbDeviceEntry would give this
     * device, disconnects it and removes it. Two attached devices with the same product name share
     * a name, so the one earlier in the list is removed.
     */
    private void disconnectUsbDevice(UsbDevice dev) {
        Logger.logInfo("CpdHelper","disconnectUsbDevice start: " + dev);
        if (usbDevices != null && usbDevices.size() > 0) {
            String devName ;
            if (TextUtils.isEmpty(dev.getProductName())) {
                devName = "USB-" + String.format("%04X", dev.getProductId()) + "-" + String.format("%04X", dev.getVendorId());
            } else {
                devName = dev.getProductName();
            }
            for (UsbDevice2 usbDevice : usbDevices) {
                if (usbDevice.getName().equals(devName)) {
                    usbDevice.disconnect();
                    // The break right after remove matters: continuing the for-each loop after a
                    // removal would throw ConcurrentModificationException.
                    usbDevices.remove(usbDevice);
                    break;
                }
            }
        }

        Logger.logInfo("CpdHelper","disconnectUsbDevice end: " + dev);
    }

    /**
     * Disconnects every generic USB entry, then empties the list.
     */
    private void disconnectUsbDevices() {
        Logger.logInfo("CpdHelper","disconnectUsbDevices start ");

        if (usbDevices != null && usbDevices.size() > 0){
            for (UsbDevice2 usbDevice : usbDevices) {
                usbDevice.disconnect();
            }
            usbDevices.clear();
        }

        Logger.logInfo("CpdHelper","disconnectUsbDevices end ");
    }

    /**
     * Each printer is disconnected and the list cleared; the next init rebuilds it from the saved
     * printer configs.
     */
    private void disconnectPrinters() {
        Logger.logInfo("CpdHelper","disconnectPrinterDevices start ");
        for (PrinterDevice printer : printers) {
            printer.disconnect();
        }
        printers.clear();
    }

    /**
     * With clear, each disk is stopped if enabled; without, it is only marked DISCONNECTED. Either
     * way uDisks is emptied but left non-null.
     */
    private void disconnectUdisks(boolean clear) {
        if (uDisks!=null && uDisks.size()>0){
            for (final PolicyDevice disk : uDisks) {
                if (clear) {
                    disk.stopIfEnabled();
                } else {
                    disk.setConnectStatus(ConnectStatus.DISCONNECTED);
                }
            }
            uDisks.clear();
        }
    }

    /**
     * Produces one entry for every supported preview size paired with every supported preview
     * format, sizes in ascending height; e.g. sizes 640x480 and 1280x720 with formats NV21 and
     * YV12 give four entries, the two 480-high ones first. When isHarmonyOs is true, three
     * specific sizes are skipped. A null or empty size list gives an empty list.
     */
    private ArrayList<CameraParamDji> getCameraParams(Camera.Parameters params){
        ArrayList<CameraParamDji> camParamList = new ArrayList<>();

        List<Integer> pixelFormat=params.getSupportedPreviewFormats();
        List<Camera.Size> sizeList = params.getSupportedPreviewSizes();

        if(sizeList != null) {
            if(sizeList.size() > 0) {
                Collections.sort(sizeList, new Comparator<Camera.Size>() {
                    public int compare(Camera.Size left, Camera.Size right) {
                        // Heights are small positive ints, so the subtraction cannot overflow.
                        return left.height - right.height;
                    }
                });

                for (Camera.Size size : sizeList) {
                    if (AspEngineUtils.isHarmonyOs()) {
                        if ((size.width == 720 && size.height == 720) ||

                                (size.width == 960 && size.height == 720) ||

                                (size.width == 1600 && size.height == 720)) {
                            continue;
                        }
                    }
                    for (Integer cformat : pixelFormat) {
                        CameraParamDji cameraParam = new CameraParamDji();
                        cameraParam.width = size.width;
                        cameraParam.height = size.height;
                        int cf=mapPixelFormat(cformat);
                        cameraParam.pixelFormat = cf;
                        cameraParam.reserved = 0;
                        camParamList.add(cameraParam);
                    }
                }
            }
        }
        Logger.logDebug("CpdHelper","getCameraParam List size " + camParamList.size());
        return camParamList;
    }

    /**
     * Reads width, height and pixelFormat back from the JSON cache; reserved keeps the
     * CameraParamDji default. Empty input gives an empty list, and a parse error returns the
     * entries read before it.
     */
    private ArrayList<CameraParamDji> parseCameraParamsJson(String paramJson) {
        if (!TextUtils.isEmpty(paramJson)) {
            ArrayList<CameraParamDji> camParamList = new ArrayList<>();
            try {
                JSONArray list = new JSONArray(paramJson);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    if (obj != null) {
                        CameraParamDji cameraParam = new CameraParamDji();
                        cameraParam.width = obj.getInt("width");
                        cameraParam.height = obj.getInt("height");
                        cameraParam.pixelFormat = obj.getInt("pixelFormat");
                        camParamList.add(cameraParam);
                    }
                }
            } catch (JSONException e) {
                Logger.logError("CpdHelper","getCameraParam parse JSON error");
            }
            return camParamList;
        }
        return new ArrayList<>();
    }

    /**
     * Converts an ImageFormat constant to an engine value: JPEG becomes MJPEG, YV12 becomes
     * YUV420P, and every other format, NV21 included, becomes CAM_PIX_FMT_UNKNOW.
     */
    private int mapPixelFormat(int cformat) {
        PixelFormatDji cpf=PixelFormatDji.CAM_PIX_FMT_UNKNOW;
        switch (cformat){
            case ImageFormat.JPEG:
                cpf = PixelFormatDji.CAM_PIX_FMT_MJPEG;
                break;
            case ImageFormat.YV12:
                cpf = PixelFormatDji.CAM_PIX_FMT_YUV420P;
                break;
            case ImageFormat.RAW10:
            case ImageFormat.RGB_565:
            case ImageFormat.YUV_420_888:
            default:
                break;
        }
        return cpf.getValue();
    }

    /**
     * Only sets the storage auto-connect flag, which the next connectDevice(true) or
     * connectAllDevices reads.
     */
    @Override
    public void setDebug(boolean  confAutoConnect) {
        autoConnectUdisk = confAutoConnect;
    }

    /**
     * Only sets the camera auto-connect flag.
     */
    @Override
    public void setVerbose(boolean confAutoConnect) {
        autoConnectCamera = confAutoConnect;

    }

    /**
     * Only sets the generic USB auto-connect flag.
     */
    @Override
    public void setRecording(boolean confAutoConnect) {
        autoConnectUsb = confAutoConnect;

    }

    @Override
    public void setTraceListener(TraceListener l) {
        traceListener = l;
    }

    /**
     * Controls whether the permission checks may prompt the user; it must be set before init's
     * thread reaches checkPermissions to have an effect.
     */
    @Override
    public void setPreviewEnabled(boolean confAutoConnect) {
        Logger.logInfo("CpdHelper","CpdHelper setTakePermissionReq: "+confAutoConnect);
        takePermissionReq = confAutoConnect;
    }

    /**
     * Stores the engine, context and client id, loads the three auto-connect flags and the saved
     * printer list from SharedPrefStore, and starts startAsync on a new thread, so it returns
     * before any device is found. A printer entry with an empty name or url is dropped by
     * addPrinterDevice.
     */
    @Override
    public void init(Context context, CpdDji cpd, String clientId) {
        Logger.logInfo("CpdHelper","CpdHelper start");
        running = true;
        this.cpd = cpd;
        this.context = context;
        this.clientId = clientId;
        SharedPrefStore store = SharedPrefStore.getInstance();
        setDebug(store.getBoolean("auto_connect_category_storage", true));
        setVerbose(store.getBoolean("auto_connect_category_camera", true));
        setRecording(store.getBoolean("auto_connect_category_other", false));
        String printerConfigs = store.getString("printer_configs_json", null);
        if (!TextUtils.isEmpty(printerConfigs)) {
            // The saved value is a JSON array of PrinterConfig objects, parsed with fastjson.
            for (PrinterConfig printer : JSON.parseArray(printerConfigs, PrinterConfig.class)) {
                addPrinterDevice(printer.name, printer.url, printer.autoConnect);
            }
        }
        new Thread(() -> startAsync()).start();

    }

    /**
     * Stores the preview mode for camera items built later and applies it to the existing ones.
     */
    @Override
    public synchronized void setLogLevel(int rotation) {
        this.rotation = rotation;
        for(CameraItem camera: cameras){
            camera.setPreviewMode(rotation);
        }
    }

    /**
     * Appends a printer without checking for duplicates; connectAllDevices initializes it during
     * the startup pass.
     */
    @Override
    public void addPrinterDevice(String name, String url, boolean autoConnect) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
            printers.add(new PrinterDevice(name, url, autoConnect));
            return;
        }
        Logger.logError("CpdHelper","remove printer device name or url is null.");
    }

    /**
     * The work runs on a new thread when called on the main thread, and inline otherwise. context
     * is nulled only after disconnectAllDevices, which still needs it to unregister receivers; the
     * engine pointer is then set to 0.
     */
    @Override
    public void stop() {
        Logger.logDebug("CpdHelper","CpdHelper stop");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    disconnectAllDevices();
                    context = null;
                    if (cpd!=null) {
                        cpd.setEnginePointer(0);
                    }
                }
            }).start();
        } else {
            disconnectAllDevices();
            context = null;
            if (cpd!=null) {
                cpd.setEnginePointer(0);
            }
        }

    }

    /**
     * Only closes each camera; the entries stay in the list.
     */
    @Override
    public void startScan() {
        try {
            if (cameras!=null && cameras.size()>0){
                for (CameraItem camera : cameras) {
                    camera.closeCamera();
                }
            }

        }catch (Exception e){
            Logger.logDebug("CpdHelper","CpdHelper closeCamera " + e.toString());
        }
    }

    /**
     * Reconciles uDisks with listUdisks(). Example: uDisks holds A and B and the scan returns B
     * and C: A is stopped if connected and removed, C is added, B is kept. New disks are
     * initialized here only when needRegist is true and storage auto-connect is on; initUdisks
     * passes false. The listener always gets the updated list. Does nothing while external storage
     * is disabled in DeviceWhitelist.
     */
    @Override
    public synchronized void connectDevice(boolean needRegist) {
        if (!DeviceWhitelist.isExternalStorageEnabled()) {
            Logger.logInfo("CpdHelper","connectUDisks but device is not in whitelist ");
            return;
        }

        List<UdiskInfo> list = listUdisks();
        Logger.logInfo("CpdHelper","connectUDisk get udisk list size " + list.size());

        List<PolicyDevice> diskToRemove = null;
        List<PolicyDevice> diskToAdd = null;
        if (uDisks!=null) {
            diskToRemove = findRemovedUdisks(list);
            diskToAdd = createUdisks(list);
        } else {
            uDisks = new ArrayList<>();
            diskToAdd = createUdisks(list);
        }

        if (diskToRemove!=null){
            Logger.logInfo("CpdHelper","connectUDisk need disconnectUdisk size "+diskToRemove.size());
            for (final PolicyDevice device : diskToRemove) {
                if (device.getConnectStatus() == ConnectStatus.CONNECTED) {
                    device.stopIfEnabled();
                }
            }
            // Removal happens after the loop, so the list being iterated is not changed during it.
            uDisks.removeAll(diskToRemove);

        }


        Logger.logInfo("CpdHelper","connectUDisk need connectUdisk size "+diskToAdd.size());
        for (final PolicyDevice disk : diskToAdd) {
            if (disk != null) {
                Logger.logInfo("CpdHelper","connectUDisk  name " + disk.getName() + " path " + disk.getDeviceId());
                if (needRegist) {
                    Logger.logInfo("CpdHelper","isAutoConnectUDisk: " + autoConnectUdisk);
                    if (autoConnectUdisk)
                     disk.initialize();
                }
            }
        }

        uDisks.addAll(diskToAdd);

        if (extDeviceListener!=null){
            extDeviceListener.onPolicyDevicesChanged(uDisks);
        }
    }

    /**
     * Returns new PolicyDevice entries for scanned volumes whose name and path do not both match
     * an existing disk; volumes with an empty name or path are skipped. Each gets the local-drive
     * policy when known and the shared udiskCallback. uDisks itself is not changed here.
     */
    private List<PolicyDevice> createUdisks(List<UdiskInfo> infos) {
        List<PolicyDevice> diskToAdd = new ArrayList<>();
        if (infos == null || infos.size() == 0) {
            return diskToAdd;
        }

        for (UdiskInfo info : infos) {

            String name = info.getName();
            String path = info.getPath();

            boolean bFound = false;
            if (uDisks != null && uDisks.size() > 0) {

                Iterator<PolicyDevice> iterator = uDisks.iterator();
                while (iterator.hasNext()) {
                   PolicyDevice pd = iterator.next();
                    if (!TextUtils.isEmpty(name) && name.equals(pd.getName())
                            && !TextUtils.isEmpty(path) && path.equals(pd.getDeviceId()) ){
                        bFound = true;
                        break;
                    }
                }
            }
            if (!bFound) {
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(path)) {
                    Logger.logInfo("CpdHelper","new disk name: " + name + " path: " + path + ", is internal: " + info.isInternal());
                    PolicyDevice d = new PolicyDevice(name, path, info.isInternal());
                    if(devicePolicy != null) {
                        d.setPolicyStatus(devicePolicy.getLocalDriverPolicy());
                    }
                    d.setListener(udiskCallback);
                    diskToAdd.add(d);
                }
            }
        }

        return diskToAdd;
    }

    /**
     * Returns existing disks whose name and path match no scanned volume; a null or empty scan
     * marks every current disk as removed.
     */
    private List<PolicyDevice> findRemovedUdisks(List<UdiskInfo> infos) {
        List<PolicyDevice> diskToRemove = new ArrayList<>();
        if (uDisks!=null && uDisks.size()!=0) {
            Iterator<PolicyDevice> iterator = uDisks.iterator();
            while (iterator.hasNext()) {
                PolicyDevice pd = iterator.next();
                boolean bFound = false;
                if (infos != null && infos.size() > 0) {
                    Iterator<UdiskInfo> findIterator = infos.iterator();
                    while (findIterator.hasNext()) {
                        UdiskInfo findInfo = findIterator.next();
                        String findName = findInfo.getName();
                        String findPath = findInfo.getPath();
                        if (!TextUtils.isEmpty(findName) && findName.equals(pd.getName())
                                && !TextUtils.isEmpty(findPath) && findPath.equals(pd.getDeviceId())) {
                            bFound = true;
                            break;
                        }

                    }
                }
                if (!bFound) {
                    diskToRemove.add(pd);
                }
            }
        }
        return diskToRemove;
    }

    @Override
    public void setStreamListener(CameraItem.StreamListener l) {
        streamListener = l;
    }

    @Override
    public void release() {
        traceListener = null;
    }

    @Override
    public void registerExtDeviceListener(ExtDeviceListener l) {
        extDeviceListener = l;
    }

    @Override
    public void unregisterExtDeviceListener(ExtDeviceListener l) {
        extDeviceListener = null;
    }

    /**
     * Polls the volume list up to 60 times, one second apart, about a minute in total. As soon as
     * the list differs from uDisks the polling stops and connectDevice(true) runs. After 60
     * unchanged tries it stops posting but leaves pendingUdiskCheck set until the next event
     * resets the count. Being synchronized, the nested connectDevice call re-enters the same lock.
     */
    private synchronized void checkUdiskUpdate() {
        if (!pendingUdiskCheck) {
            return;
        }

        if (udiskCheckCount < 60) {
            udiskCheckCount++;
            List<UdiskInfo> list = listUdisks();
            Logger.logDebug("CpdHelper","onUDiskUpdate try check UDisk count：" + udiskCheckCount);
            if (!hasUdiskChanged(list, uDisks)) {
                mainHandler.postDelayed(udiskRetryTask, 1000);
            } else {
                pendingUdiskCheck = false;
                connectDevice(true);
            }
        }
    }

    /**
     * Cheap checks first: a null side or a size difference counts as changed; with equal sizes, a
     * volume without a matching disk, or the reverse, counts as changed.
     */
    private boolean hasUdiskChanged(List<UdiskInfo> list, List<PolicyDevice> uDisks) {
        if (list == null || uDisks == null) {
            return true;
        }

        if (list.size() != uDisks.size()) {
            return true;
        }

        List<PolicyDevice> disksToAdd = createUdisks(list);
        List<PolicyDevice> disksToRemove = findRemovedUdisks(list);

        return (disksToAdd.size()!=0)||(disksToRemove.size()!=0);
    }

    @Override
    public void setAllExternalStorageEnabled(final boolean enabled) {
        DeviceWhitelist.setExternalStorageEnabled(enabled);
    }

    /**
     * From API 24 the volume's user-visible description is used; earlier, its path.
     */
    private String getVolumeName(StorageVolume volume, Context context) {
        if (volume != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return volume.getDescription(context);
            } else {
                String volumePath = getVolumePath(volume);
                return volumePath;
            }
        }
        return "unkown";
    }

    /**
     * 获取 StorageVolume 的PATH
     */
    private String getVolumePath(StorageVolume volume) {
        // Returns "" when reflection fails; on API 30+ the path comes from getDirectory, which
        // gives null for an unmounted volume and so also leaves "".
        String result = "";
        try {
            Class<?> storageClass = Class.forName(volume.getClass().getName());
            //获取所有方法
            Method[] methods = storageClass.getMethods();
            Method getPath = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getPath = storageClass.getMethod("getDirectory");
                getPath.setAccessible(true);
                File pathFile = (File) getPath.invoke(volume);
                if (pathFile != null) {
                    result = pathFile.getAbsolutePath();
                }
            } else {
                // Before API 30 the public getPath is tried first, then a declared one.
                try {
                    getPath = storageClass.getMethod("getPath");
                } catch (NoSuchMethodException e) {
                   //will try private method.
                }

                if (getPath == null) {
                    try {
                        getPath = storageClass.getDeclaredMethod("getPath");
                    } catch (NoSuchMethodException e) {
                    }
                }
                getPath.setAccessible(true);
                result = (String) getPath.invoke(volume);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Lists the volumes that count as udisks: the primary volume always qualifies, other volumes
     * only when removable, not emulated and mounted. isInternal is true for non-removable or
     * emulated volumes, so an emulated primary counts as internal. Volumes whose path is not
     * readable are left out. Below API 24 two environment variables are only logged and the list
     * stays empty.
     */
    private List<UdiskInfo> listUdisks() {

        if (storageProvider != null) {
            return storageProvider.getCameraItems();
        }

        List<UdiskInfo> list = new ArrayList<>();
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager storageManager = (StorageManager) context.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> volumes = storageManager.getStorageVolumes();
            Logger.logInfo("CpdHelper","getStorageVolumes size "+volumes.size());

            for (StorageVolume volume : volumes) {
                Logger.logInfo("CpdHelper","volume isPrimary: " + volume.isPrimary() +
                        " isRemovable: " + volume.isRemovable() +
                        " isEmulated: " + volume.isEmulated() +
                        " state: " + volume.getState());
                if ((volume.isRemovable() && !volume.isEmulated() && volume.getState().equals(Environment.MEDIA_MOUNTED))  ||
                        volume.isPrimary()) {
                    boolean isInternal = !volume.isRemovable() || volume.isEmulated();
                    String volumeName = getVolumeName(volume, context);
                    String volumePath = getVolumePath(volume);

                    boolean canAccess = PermissionsManager.getInstance().ensureReadable(volumePath);
                    boolean canWrite = PermissionsManager.getInstance().ensureWritable(volumePath);
                    Logger.logInfo("CpdHelper","path: " + volumePath + ", readable: " + canAccess + ", writeable: " + canWrite);

                    if (canAccess) {
                        list.add(new UdiskInfo(volumeName, volumePath, isInternal));
                    } else {
                        Logger.logInfo("CpdHelper","path: " + volumePath + " is not readable.");
                    }
                }
            }
        } else if(context != null) {
            String oPath = System.getenv("EXTERNAL_STORAGE");
            String inPath = System.getenv("SECONDARY_STORAGE");
            Logger.logInfo("CpdHelper","oPath " + oPath);
            Logger.logInfo("CpdHelper","inPath " + inPath);
        }

        return list;
    }

    /**
     * Skipped after stop and on devices that are not whitelisted; otherwise reconciles udisks
     * without starting them.
     */
    private void initUdisks() {
        if (!running)
            return;
        if(DeviceWhitelist.isMatched()) {
            connectDevice(false);
        } else {
            Logger.logInfo("CpdHelper","Device not in WhiteList, So UDisk unavailable");
        }
    }

    /**
     * Rebuilds the camera list from scratch: all cameras are disconnected and cleared, then
     * rescanned, and open becomes the start flag that decides whether items are initialized. When
     * isHarmonyOs is true camera2 is used from API 29, otherwise from API 24; below those levels
     * the legacy API is used.
     */
    @Override
    public void setSoundEnabled(boolean open) {
        disconnectAllCameras();
        sendTrace("connectCameras",null);
        cameras.clear();

        if (AspEngineUtils.isHarmonyOs()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectCameraByApi2(open);
            } else {
                connectCameraByApi1(open);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectCameraByApi2(open);
        }else {
            connectCameraByApi1(open);  //old mode
        }

    }

    /**
     * Creates camera items without starting them, and only while running and whitelisted.
     */
    private void initCameras() {
        if (!running)
            return;
        traceEvent("initCameras");

        if(DeviceWhitelist.isMatched()) {
            setSoundEnabled(false);
        } else {
            traceEvent("Camera_unavailable");
            Logger.logInfo("CpdHelper","Device not in WhiteList, So Camera unavailable");
        }

    }

    /**
     * Rebuilds usbDevices from the devices already attached, keeping only those isUsbDeviceAllowed
     * accepts, without initializing them; connectAllDevices does that next. It also creates the
     * USB and input managers on first use, which openUsbDevice and isInputDevice depend on, and
     * registers the permission receiver, so context must be non-null here.
     */
    private void initUsbDevices() {
        usbDevices.clear();
        if (usbManager == null && context!=null) {
            usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        }

        if (inputManager == null && context!=null) {
            inputManager = (InputManager) context.getApplicationContext().getSystemService(Context.INPUT_SERVICE);
        }
        if (usbManager!=null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice dev = iterator.next();
                if (dev == null) {
                    continue;
                }

                if (!isUsbDeviceAllowed(dev)) {
                    continue;
                }

                UsbDevice2 usbDevice = createUsbDeviceEntry(dev);
                usbDevices.add(usbDevice);
            }
        }

        IntentFilter permissionFilter = new IntentFilter("ACTION_USB_PERMISSION");
        registerReceiverCompat(context.getApplicationContext(), usbPermissionReceiver, permissionFilter);

    }

    /**
     * From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits delivery to
     * system broadcasts and this app's own.
     */
    private void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Registers the USB attach and detach receiver and the media receiver; startAsync calls it
     * only on whitelisted devices.
     */
    private void registerReceivers() {
        if (context != null) {
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiverCompat(context.getApplicationContext(), usbBroadcastReceiver, usbFilter);

            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.setPriority(1000);
            mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: URI as data, and a filter that names no scheme does
            // not match intents with data, so the scheme is required.
            mediaFilter.addDataScheme("file");
            registerReceiverCompat(context.getApplicationContext(), udiskReceiver, mediaFilter);
        }
    }

    /**
     * True when any input device has the same vendor and product id. Without an InputManager it
     * answers false, so the device is not excluded as an input device.
     */
    private boolean isInputDevice(UsbDevice dev){
        boolean ret = false;
        if (inputManager==null){
            Logger.logInfo("CpdHelper","input manager is null, so can not check the device is input device");
            return ret;
        }

        int[] inputDevs = inputManager.getInputDeviceIds();
        for (int i = 0; i < inputDevs.length; i++) {
            InputDevice inDev = inputManager.getInputDevice(inputDevs[i]);

            if (dev!=null&&inDev!=null&&inDev.getProductId() == dev.getProductId()&&inDev.getVendorId() == dev.getVendorId()) {
                ret = true;
                break;
            }

        }
        return ret;
    }

    /**
     * Matches the product id against getPid and the vendor id against getVid, as stored by
     * createUsbDeviceEntry. When two attached devices share vid:pid, the first entry in usbDevices
     * is returned.
     */
    private UsbDevice2 findConnectedUsbDevice(UsbDevice dev) {
        // Returns null when no entries exist, which openUsbDevice then logs and ignores.
        if (usbDevices==null||usbDevices.size()==0)
            return null;
        Iterator<UsbDevice2> iterator = usbDevices.iterator();
        while (iterator.hasNext()) {
            UsbDevice2 pd = iterator.next();

            if (pd.getPid() == dev.getProductId()
                    && pd.getVid() == dev.getVendorId()) {
                return pd;
            }
        }
        return null;
    }

}
