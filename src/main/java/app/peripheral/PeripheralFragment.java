/*
 * Lists the streaming session's peripherals in category sections and lets the user connect,
 * disconnect, mirror or eject devices, grant camera permission, and toggle auto-connect.
 * refreshData copies the session's storage, camera, USB and printer lists into one list and passes
 * it to setPeripheralData, which refills `devices`, may append a camera permission guide row, and
 * rebuilds `categories`. CategoryAdapter binds one row per category and nests a DeviceListAdapter
 * whose rows bindDevice fills. Auto-connect is stored as per-category booleans and as per-printer
 * flags inside a JSON array, and each side updates the other. The PeripheralFragment.class lock
 * guards `devices` and `categories` across data updates, view teardown and adapter reads.
 */
package app.peripheral;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.printer.PrinterConfig;
import app.stream.AppContext;
import app.stream.dialog.DialogManager;
import app.stream.dialog.NoticeDialog2;
import app.stream.util.StreamMenuUtil;
import app.cache.SharedPrefStore;
import app.camera.CameraItem;
import app.camera.CpdHelper;
import app.camera.PolicyDevice;
import app.camera.PrinterDevice;
import app.camera.UsbDevice2;
import app.camera.UsbDeviceHandler;
import app.ids.ColorRes;
import app.ids.LayoutIds;
import app.ids.ResourceIds;

import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.mobilecore.view.SwitchButtonView;
import com.aliyun.wuying.sdlog.Log;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the BaseFragment hooks getLayoutId, findViews, setupViews and refreshData. All list
 * data lives in fragment fields that the inner adapters and click listeners read directly.
 */
public class PeripheralFragment extends BaseFragment {

    private static final String LOG_TAG = "PeripheralFragment";

    /**
     * Preference key for a JSON array of PrinterConfig objects. bindDevice reads it, and
     * onAutoConnectChanged and onCategoryAutoConnectChanged rewrite it.
     */
    private static final String PRINTER_CONFIGS_JSON = "printer_configs_json";
    /**
     * Prefixed to a category key to form the boolean preference key, for example
     * "auto_connect_category_camera".
     */
    private static final String KEY_PERIPHERAL_AUTO_CONNECT_CATEGORY_PREFIX = "auto_connect_category_";

    // 分类键
    private static final String DEVICE_CATEGORY_NETWORK_PRINTER = "network_printer";
    /**
     * The order in which setPeripheralData lists these keys sets the order of the sections on
     * screen.
     */
    private static final String DEVICE_CATEGORY_CAMERA = "camera";
    private static final String DEVICE_CATEGORY_STORAGE = "storage";
    private static final String DEVICE_CATEGORY_OTHER = "other";

    // 点击操作类型
    private static final int DEVICE_CONNECT = 0;
    /**
     * Operation codes carried by DeviceClickListener. DEVICE_AUTHORIZE is acted on only when the
     * listener's option is 1.
     */
    private static final int DEVICE_MIRROR = 1;
    private static final int DEVICE_AUTHORIZE = 2;

    // 连接操作的设备类型
    private static final int DEVICE_STORAGE = 0;
    /**
     * Option values for DEVICE_CONNECT. Only DEVICE_STORAGE makes a click on a connected device
     * open the eject confirmation. DEVICE_USB, and the literal 1 used for cameras, disconnect at
     * once.
     */
    private static final int DEVICE_USB = 2;

    // 设备列表容器
    public List<UsbDeviceHandler> devices = new ArrayList<>();

    // 列表容器
    public RecyclerView recyclerView;
    /**
     * Created in findViews and set to null in onDestroyView. Every notify path checks it for null
     * first, so late callbacks after teardown do nothing.
     */
    public CategoryAdapter categoryAdapter;

    // 空列表显示
    public LinearLayout emptyView;


    // 设备分类列表
    public List<Object> categories = new ArrayList<>();

    // 从设置页返回后是否需要再次申请摄像头权限
    public boolean pendingRequestCamera;

    @Override
    public int getLayoutId() {
        return LayoutIds.fragmentPeripheral;
    }

    @Override
    public void refreshData() {
        // Does nothing while getStreamView returns null. When there is no stream activity, an
        // empty list is pushed so the empty view appears.
        if (getStreamView() != null) {
            ArrayList<UsbDeviceHandler> deviceList;
            if (AppContext.getInstance().streamActivity != null) {
                StreamViewActivity streamViewActivity = AppContext.getInstance().streamActivity;
                deviceList = new ArrayList<>();
                // 汇总存储、摄像头、USB和打印机设备
                synchronized (StreamViewActivity.class) {
                    // The session lists are copied while holding the StreamViewActivity.class
                    // lock. The order in which they are appended only sets the order inside each
                    // category, because setPeripheralData regroups them.
                    List<PolicyDevice> storageDevices = streamViewActivity.streamSession.udisks;
                    if (storageDevices != null && !storageDevices.isEmpty()) {
                        deviceList.addAll(streamViewActivity.streamSession.udisks);
                    }
                    List<CameraItem> cameraDevices = streamViewActivity.streamSession.cameras;
                    if (cameraDevices != null && !cameraDevices.isEmpty()) {
                        deviceList.addAll(streamViewActivity.streamSession.cameras);
                    }
                    List<UsbDevice2> usbDevices = streamViewActivity.streamSession.usbDevices;
                    if (usbDevices != null && !usbDevices.isEmpty()) {
                        deviceList.addAll(streamViewActivity.streamSession.usbDevices);
                    }
                    List<PrinterDevice> printerDevices = streamViewActivity.streamSession.printers;
                    if (printerDevices != null && !printerDevices.isEmpty()) {
                        deviceList.addAll(streamViewActivity.streamSession.printers);
                    }
                }
            } else {
                deviceList = new ArrayList<>();
            }
            // Passes forceNotify false, so the adapter is refreshed here only if setPeripheralData
            // itself turns the flag on, which happens when camera permission is missing.
            setPeripheralData(deviceList, false);
        }
    }

    @Override
    public void findViews() {
        emptyView = (LinearLayout) findViewInRoot(ResourceIds.peripheralEmptyLayout);

        recyclerView = (RecyclerView) findViewInRoot(ResourceIds.peripheralRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // onDestroyView sets `devices` to null. Recreating it here when the view comes back lets
        // setPeripheralData accept data again instead of returning early.
        if (devices == null) {
            devices = new ArrayList<>();
        }
        // The adapter keeps its context only through a WeakReference.
        categoryAdapter = new CategoryAdapter(getContext());
        recyclerView.setAdapter(categoryAdapter);
    }

    @Override
    public void setupViews() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment instance starts without a pending camera permission request from the
        // settings screen.
        pendingRequestCamera = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the layout manager and adapter drops the RecyclerView's references to them.
        // Any exception while doing so is swallowed.
        if (recyclerView != null) {
            try {
                recyclerView.setLayoutManager(null);
                recyclerView.setAdapter(null);
            } catch (Exception e) {
                // 忽略异常
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Setting `devices` to null under the shared lock makes a concurrent setPeripheralData
        // stop at its null check instead of rebuilding lists for a destroyed view.
        synchronized (PeripheralFragment.class) {
            devices = null;
        }
        categoryAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isAuthorizeButtonVisible = false;
        // Scans the current rows for a real CameraItem. Finding one makes isSupportCamera false
        // below, so none of the permission handling runs.
        if (devices != null && !devices.isEmpty()) {
            for (UsbDeviceHandler device : devices) {
                if (device instanceof CameraItem) {
                    isAuthorizeButtonVisible = true;
                    break;
                }
            }
        }

        // isSupportCamera is true only when no CameraItem is listed and the device reports some
        // camera hardware.
        boolean isSupportCamera = !isAuthorizeButtonVisible && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean isCameraPermissionGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Log.i(LOG_TAG, "onResume isSupportCamera:" + isSupportCamera + ", isCameraPermissionGranted:" + isCameraPermissionGranted + ", canReqPermission: " + pendingRequestCamera);

        if (isSupportCamera) {
            // With permission granted and a stream activity present, sound is enabled on the
            // CpdHelper singleton.
            if (isCameraPermissionGranted) {
                StreamViewActivity streamViewActivity = AppContext.getInstance().streamActivity;
                if (streamViewActivity != null) {
                    CpdHelper.getInstance().setSoundEnabled(true);
                }
            } else if (pendingRequestCamera) {
                pendingRequestCamera = false;
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, 100);
            }
        }
    }

    // 分类数据类
    public static class DeviceCategory {
        /**
         * Holds one of the DEVICE_CATEGORY_* constants. bindCategory uses it to look up and save
         * the auto-connect preference.
         */
        public String key;
        public String title;
        public List<UsbDeviceHandler> devices;

        public DeviceCategory(String key, String title, List<UsbDeviceHandler> devices) {
            this.key = key;
            this.title = title;
            // Copies the grouped list, so the category keeps its own list object. The device
            // objects inside are shared, not copied.
            this.devices = new ArrayList<>(devices);
        }
    }

    /**
     *  分类ViewHolder：包含标题和批量切换
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView autoConnectText;
        public SwitchButtonView autoConnectSwitch;
        public RecyclerView deviceList;

        /**
         * Looks up the title, the auto-connect label and switch, and the nested device
         * RecyclerView in the inflated category row.
         */
        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(ResourceIds.categoryTitle);
            autoConnectText = itemView.findViewById(ResourceIds.categoryAutoConnectText);
            autoConnectSwitch = itemView.findViewById(ResourceIds.categoryAutoConnectSwitch);
            deviceList = itemView.findViewById(ResourceIds.categoryDeviceList);
        }
    }

    /**
     * A full dataset refresh. Callers reach it through notifyAdapterOnUi or directly on the UI
     * thread.
     */
    private void notifyAdapter() {
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 延迟300ms刷新列表
     */
    private void postNotifyDelayed() {
        // new Handler() binds to the calling thread's Looper, which is why notifyAdapterOnUi calls
        // this from the UI thread. notifyAdapter checks the adapter again when it runs 300 ms
        // later.
        new Handler().postDelayed(this::notifyAdapter, 300);
    }

    /**
     * 在UI线程延迟刷新列表
     */
    public final void notifyAdapterOnUi() {
        // Skips posting entirely once onDestroyView has cleared the adapter.
        if (categoryAdapter != null) {
            getActivity().runOnUiThread(() -> postNotifyDelayed());
        }
    }

    /**
     * 更新设备列表
     *
     * @param deviceItems 新的设备列表
     * @param forceNotify 是否强制通知UI刷新
     */
    public void setPeripheralData(List<UsbDeviceHandler> deviceItems, boolean forceNotify) {
        Log.i(LOG_TAG, "setPeripheralData dev num:" + deviceItems.size() + ", notify: " + forceNotify + ", mList:" + (devices == null ? "NULL" : "NOT NULL"));
        // 同步devices和categories的更新
        synchronized (PeripheralFragment.class) {
            // A null list means the view was torn down. The method returns before touching any
            // view or rebuilding categories.
            if (devices == null) {
                return;
            }
            // 更新设备列表
            devices.clear();
            // Clears and refills the same list object, so code holding a reference to `devices`
            // sees the new contents.
            devices.addAll(deviceItems);
        }

        // If camera hardware exists but permission is missing, a guide row is added and a refresh
        // is forced. getCategoryKey puts the guide row in the camera section. If no cameras are
        // listed, that section holds only the guide and bindCategory disables its switch.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                forceNotify = true;
                Log.w(LOG_TAG, "add authorization guide into list");
                devices.add(new AuthorizationGuideItem(Intl.INSTANCE.getLocalized("peripheral.local.cameras")));
            }
        }

        // 更新空视图显示/隐藏
        if (devices == null || devices.isEmpty()) {
            // Switches between the list and the empty layout. A list holding only the guide row
            // still counts as non-empty.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }


        // 同步重建categories
        synchronized (PeripheralFragment.class) {
            // 准备分类数据
            categories.clear();

            // Rebuilds categories from scratch each time. If `devices` is empty, categories stays
            // empty and getItemCount returns 0.
            if (devices != null && !devices.isEmpty()) {
                // 按类别分组设备
                Map<String, List<UsbDeviceHandler>> categoryMap = new HashMap<>();

                // 分类设备
                for (UsbDeviceHandler device : devices) {
                    // Groups devices with a HashMap. Within each group the devices keep the order
                    // they had in `devices`.
                    String deviceCategory = getCategoryKey(device);
                    if (!categoryMap.containsKey(deviceCategory)) {
                        categoryMap.put(deviceCategory, new ArrayList<>());
                    }
                    categoryMap.get(deviceCategory).add(device);
                }

                // 创建分类数据对象
                String[] allCategories = {
                        DEVICE_CATEGORY_NETWORK_PRINTER,
                        DEVICE_CATEGORY_CAMERA,
                        DEVICE_CATEGORY_STORAGE,
                        DEVICE_CATEGORY_OTHER
                };

                // Title keys line up with allCategories by index, so both arrays must keep the
                // same length and order.
                String[] categoryTitles = {
                    "category.network.printer",
                    "category.camera",
                    "category.storage",
                    "category.other"
                };

                // Walks the fixed key order and skips empty groups. Example: `devices` =
                // [PolicyDevice, CameraItem, guide] gives the camera group [CameraItem, guide] and
                // the storage group [PolicyDevice], so categories becomes [camera, storage].
                for (int i = 0; i < allCategories.length; i++) {
                    String categoryKey = allCategories[i];
                    List<UsbDeviceHandler> categoryDevices = categoryMap.get(categoryKey);
                    if (categoryDevices != null && !categoryDevices.isEmpty()) {
                        // 使用国际化获取类别名称
                        String categoryName = Intl.INSTANCE.getLocalized(categoryTitles[i]);

                        // 创建分类
                        DeviceCategory category = new DeviceCategory(categoryKey, categoryName, categoryDevices);
                        categories.add(category);
                    }
                }
            }
        }

        // 强制刷新时在UI线程通知适配器
        if (forceNotify) {
            // Notifies at once on the UI thread, with no 300 ms delay, unlike notifyAdapterOnUi.
            // When forceNotify is false, the new categories show up only on the next refresh from
            // elsewhere.
            getActivity().runOnUiThread(new Runnable() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void run() {
                    if (categoryAdapter != null) {
                        categoryAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * 获取设备类别键值
     */
    public final String getCategoryKey(UsbDeviceHandler device) {
        // The checks run in order and the first match wins. Printers are tested before the camera,
        // storage and USB types. UsbDevice2 and any unmatched type both map to "other".
        if (device instanceof PrinterDevice) {
            return DEVICE_CATEGORY_NETWORK_PRINTER;
        } else if (device instanceof CameraItem || device instanceof AuthorizationGuideItem ) {
            // 摄像头授权引导也归类到摄像头类别
            return DEVICE_CATEGORY_CAMERA;
        } else if (device instanceof PolicyDevice) {
            return DEVICE_CATEGORY_STORAGE;
        } else if (device instanceof UsbDevice2) {
            return DEVICE_CATEGORY_OTHER;
        } else {
            return DEVICE_CATEGORY_OTHER;
        }
    }

    /**
     * 外层分类适配器：显示设备分类，并对每个分类内嵌设备列表。
     */
    public class CategoryAdapter extends RecyclerView.Adapter {
        /**
         * Held weakly so the adapter does not keep the context alive. bindCategory returns early
         * once it has been collected.
         */
        public final WeakReference<Context> contextRef;

        public CategoryAdapter(@NonNull Context context) {
            contextRef = new WeakReference<>(context);
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates the category row into the parent without attaching it; RecyclerView
            // attaches it later.
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemPeripheralCategory, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // All holders are CategoryViewHolder because getItemViewType always returns 0.
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            // Binding happens under the same lock as setPeripheralData's rebuild. The bounds check
            // covers categories shrinking between getItemCount and this call.
            synchronized (PeripheralFragment.class) {
                if (position < categories.size()) {
                    Object item = categories.get(position);
                    if (item instanceof DeviceCategory) {
                        DeviceCategory category = (DeviceCategory) item;
                        bindCategory(categoryHolder, category);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // 固定返回0
            return 0;
        }

        @Override
        public int getItemCount() {
            // Reads the size under the shared lock, so it never sees categories halfway through a
            // rebuild.
            synchronized (PeripheralFragment.class) {
                return categories != null ? categories.size() : 0;
            }
        }

        public final void bindCategory(CategoryViewHolder holder, DeviceCategory category) {

            // If the context was collected, the holder keeps whatever it showed from its previous
            // bind.
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            // 设置标题
            holder.titleText.setText(category.title);

            // 设置auto-connect开关，所有分类都显示
            holder.autoConnectSwitch.setVisibility(View.VISIBLE);
            holder.autoConnectText.setVisibility(View.VISIBLE);

            // 设置开关状态
            boolean isAutoConnect = isCategoryAutoConnect(category.key);
            // The switch shows the stored category preference. isCategoryAutoConnect defaults to
            // true for every key except "other".
            holder.autoConnectSwitch.setSwitchStatus(isAutoConnect);

            // 根据autoConnect状态设置文本
            holder.autoConnectText.setText(isAutoConnect ? Intl.INSTANCE.getLocalized("auto.connect.on")
                    : Intl.INSTANCE.getLocalized("auto.connect.off"));

            // 分类下全部为授权引导项时禁用开关
            if (allAreAuthorizationGuides(category)) {
                // A section made up only of guide rows gets a disabled switch and the hard-coded
                // label color. A section with any real device gets the enabled color resource.
                holder.autoConnectSwitch.setEnable(false);
                holder.autoConnectText.setTextColor(Color.parseColor("#575759"));
            } else {
                holder.autoConnectSwitch.setEnable(true);
                holder.autoConnectText.setTextColor(getContext().getResources().getColor(ColorRes.autoConnectTextEnabled));
            }

            // The listener is replaced on each bind, so a recycled holder never toggles a category
            // it showed earlier. It captures this bind's context and category.
            holder.autoConnectSwitch.setOnSwitchListener((status) -> {
                onCategoryAutoConnectChanged(context, holder, category, status);
            });

            // 在该分类下展示设备列表
            holder.deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
            // Each bind creates a new nested adapter over the category's own copied device list.
            DeviceListAdapter deviceAdapter = new DeviceListAdapter(getContext(), category.devices, category.key);
            holder.deviceList.setAdapter(deviceAdapter);
            // 清除已有分割线后重新添加
            while (holder.deviceList.getItemDecorationCount() > 0) {
                // Removes existing decorations before adding one, so rebinding a recycled holder
                // does not stack duplicate dividers.
                holder.deviceList.removeItemDecorationAt(0);
            }
            holder.deviceList.addItemDecoration(new CameraDividerDecoration());

        }

        /**
         * 分类自动连接开关变化
         */
        public final void onCategoryAutoConnectChanged(@NonNull Context context, CategoryViewHolder holder, DeviceCategory category, boolean enable) {
            // Updates the label first, then saves the category flag. For printers it also copies
            // the value into every stored printer config.
            if (context != null) {
                // 更新文本
                holder.autoConnectText.setText(enable ? Intl.INSTANCE.getLocalized("auto.connect.on")
                        : Intl.INSTANCE.getLocalized("auto.connect.off"));
            }

            // 保存分类自动连接设置
            setCategoryAutoConnect(category.key, enable);

        // 如果是打印机类别，同步更新printer_configs_json中的autoConnect设置
        if (DEVICE_CATEGORY_NETWORK_PRINTER.equals(category.key)) {
            try {
                // Printer category only: sets autoConnect on every PrinterConfig to the new value
                // and saves the array. This is the reverse of onAutoConnectChanged, which derives
                // the category flag from the printers. With no stored configs, only the category
                // preference changes and nothing is refreshed.
                String configsJson = SharedPrefStore.getInstance().getString(PRINTER_CONFIGS_JSON, null);
                if (configsJson != null && !configsJson.isEmpty()) {
                    List<PrinterConfig> configs = JSON.parseArray(configsJson, PrinterConfig.class);

                    // 更新所有打印机的autoConnect值
                    for (PrinterConfig config : configs) {
                        config.autoConnect = enable;
                    }

                        // 保存更新后的配置
                        String updatedJson = JSON.toJSONString(configs);
                        SharedPrefStore.getInstance().putString2(PRINTER_CONFIGS_JSON, updatedJson);
                        Log.i(LOG_TAG, "批量更新打印机自动连接状态: " + enable);

                        // 刷新列表
                        notifyAdapterOnUi();
                    }
                } catch (Exception e) {
                    // A parse or save failure is only logged. The category preference saved above
                    // stays as it is.
                    Log.e(LOG_TAG, "Failed to update printer auto connect state: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 设备列表适配器（内部使用），按类别传入设备列表
     */
    public class DeviceListAdapter extends RecyclerView.Adapter {
        /**
         * This is the category's list itself, not a copy, so rows read straight from
         * DeviceCategory.devices.
         */
        public final List<UsbDeviceHandler> items;
        public final WeakReference<Context> contextRef;

        public DeviceListAdapter(@NonNull Context context, List<UsbDeviceHandler> deviceItems, String categoryName) {
            super();
            this.contextRef = new WeakReference<>(context);
            // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
            this.items = deviceItems != null ? deviceItems : new ArrayList<>();
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates one device row; the holder looks up its controls once.
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemPeripheralDevice, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DeviceViewHolder p = (DeviceViewHolder) holder;
            // Skips positions past the end and null entries, leaving such a holder unbound.
            if (position < items.size()) {
                UsbDeviceHandler item = items.get(position);
                if (item != null) {
                    // Passes whatever the weak reference holds at bind time. bindDevice and the
                    // click listeners use it for colors and toasts.
                    bindDevice(p, item, contextRef.get());
                }
            }
        }

        @Override
        public int getItemCount() { return items.size(); }
    }

    /**
     * 单个设备ViewHolder。
     * 包含设备名、状态、连接按钮等UI组件。
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView statusText;
        public final TextView connectButton;
        public final TextView mirrorButton;
        public final TextView authorizeButton;
        public final SwitchButtonView autoConnectSwitch;
        public final TextView autoConnectText;

        /**
         * Looks up every control in the row once. bindDevice toggles their visibility because
         * holders are recycled between device types.
         */
        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(ResourceIds.deviceName);
            statusText = itemView.findViewById(ResourceIds.deviceStatus);
            connectButton = itemView.findViewById(ResourceIds.deviceConnect);
            mirrorButton = itemView.findViewById(ResourceIds.deviceMirror);
            authorizeButton = itemView.findViewById(ResourceIds.deviceAuthorize);
            autoConnectSwitch = itemView.findViewById(ResourceIds.deviceAutoConnectSwitch);
            autoConnectText = itemView.findViewById(ResourceIds.deviceAutoConnectText);
        }
    }

    /**
     * 绑定设备数据到ViewHolder，设置UI状态与事件。
     */
    public final void bindDevice(DeviceViewHolder holder, UsbDeviceHandler deviceItem, Context context) {
        // Sets the title from getName. Storage devices flagged by isEnabled2 replace it further
        // down.
        holder.titleText.setText(deviceItem.getName());

        // A guide row shows only the authorize button with the unauthorized status. It hides
        // connect, mirror and the auto-connect controls and returns before any text color is set.
        if (deviceItem instanceof AuthorizationGuideItem) {
            holder.statusText.setText(Intl.INSTANCE.getLocalized("peripheral.dev.unauthorized"));
            holder.connectButton.setVisibility(View.GONE);
            holder.mirrorButton.setVisibility(View.GONE);
            holder.authorizeButton.setVisibility(View.VISIBLE);
            // Option 1 is required: DeviceClickListener handles DEVICE_AUTHORIZE only when the
            // option equals 1.
            holder.authorizeButton.setOnClickListener(new DeviceClickListener(context, deviceItem, DEVICE_AUTHORIZE, 1));

            // 隐藏授权引导项的自动连接控件
            holder.autoConnectSwitch.setVisibility(View.GONE);
            holder.autoConnectText.setVisibility(View.GONE);
            // 授权引导项不需要填充颜色和高亮，保持默认状态
            return;
        }

        // 获取设备类别
        String category = getCategoryKey(deviceItem);
        // Stays null unless a stored printer config has a name equal to this device's name.
        String printerUrl = null;
        boolean autoConnect;

        // 对于网络打印机，从printer_configs_json读取autoConnect值
        if (DEVICE_CATEGORY_NETWORK_PRINTER.equals(category)) {
            // The printer's switch value is found in two passes: name to url, then url to
            // autoConnect. Example: configs [{name "A", url "u1", autoConnect false}]. Device "A"
            // resolves to "u1" and its switch shows off. Device "B" finds no url and keeps the
            // default, on.
            String deviceName = deviceItem.getName();

        // 通过设备名称查找对应的printer url
        try {
            String configsJson = SharedPrefStore.getInstance().getString(PRINTER_CONFIGS_JSON, null);
            if (configsJson != null && !configsJson.isEmpty()) {
                List<PrinterConfig> configs = JSON.parseArray(configsJson, PrinterConfig.class);
                for (PrinterConfig config : configs) {
                    // The first config whose name matches supplies the url. Later configs with the
                    // same name are ignored.
                    if (config.name.equals(deviceName)) {
                        printerUrl = config.url;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to get printer URL by name: " + e.getMessage());
        }

        // 从配置中找到对应的autoConnect值
        autoConnect = true; // 默认值
        // A parse failure or a missing url leaves autoConnect at its default of true.
        if (printerUrl != null) {
            try {
                String configsJson = SharedPrefStore.getInstance().getString(PRINTER_CONFIGS_JSON, null);
                if (configsJson != null && !configsJson.isEmpty()) {
                    List<PrinterConfig> configs = JSON.parseArray(configsJson, PrinterConfig.class);
                    for (PrinterConfig config : configs) {
                        // The first config with the matching url decides the value.
                        if (config.url.equals(printerUrl)) {
                            autoConnect = config.autoConnect;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to read printer config: " + e.getMessage());
            }
        }
        } else {
            // 其他设备类型使用类别设置
            autoConnect = isCategoryAutoConnect(category);
        }

        // 设置auto-connect开关序列
        if (DEVICE_CATEGORY_NETWORK_PRINTER.equals(category)) {
            // Only network printers show the per-device switch and label. Every other row hides
            // them.
            holder.autoConnectSwitch.setVisibility(View.VISIBLE);
            holder.autoConnectText.setVisibility(View.VISIBLE);

            // 设置开关状态
            holder.autoConnectSwitch.setSwitchStatus(autoConnect);

            // 根据autoConnect状态设置文本
            holder.autoConnectText.setText(autoConnect ? Intl.INSTANCE.getLocalized("auto.connect.on")
                    : Intl.INSTANCE.getLocalized("auto.connect.off"));

            // A final copy is needed for the lambda. When it is null, String.equals(null) is false
            // in onAutoConnectChanged, so no config is updated.
            String finalPrinterUrl = printerUrl;
            // Replaced on every bind, so the switch always targets this row's printer url.
            holder.autoConnectSwitch.setOnSwitchListener((status) -> {
                onAutoConnectChanged(holder, finalPrinterUrl, status);
            });
        } else {
            // 隐藏非网络打印机设备的控件
            holder.autoConnectSwitch.setVisibility(View.GONE);
            // Hides the per-device switch for non-printer rows, because a recycled holder may have
            // shown it for a printer.
            holder.autoConnectText.setVisibility(View.GONE);
        }

        // connected chooses the button label: disconnect or eject when connected, connect
        // otherwise.
        boolean connected = deviceItem.getConnectStatus() == ConnectStatus.CONNECTED;
        PolicyStatus policyStatus = deviceItem.getPolicyStatus();

        // Resets controls a guide row may have changed on this recycled holder. Each device branch
        // below then sets its own mirror visibility.
        holder.authorizeButton.setVisibility(View.GONE);
        holder.connectButton.setVisibility(View.VISIBLE);

        // Cameras get both connect and mirror listeners, with option 1. Both buttons are clickable
        // only when the policy status is ENABLE; otherwise the status reads unauthorized.
        if (deviceItem instanceof CameraItem) {
            holder.connectButton.setOnClickListener(new DeviceClickListener(context, deviceItem, DEVICE_CONNECT, 1));
            holder.mirrorButton.setOnClickListener(new DeviceClickListener(context, deviceItem, DEVICE_MIRROR, 1));

            // 设置状态和可点击性
            holder.statusText.setText(Intl.INSTANCE.getLocalized(policyStatus == PolicyStatus.ENABLE ?
                    "peripheral.normal.use" : "peripheral.dev.unauthorized"));
            holder.connectButton.setClickable(policyStatus == PolicyStatus.ENABLE);

            holder.mirrorButton.setVisibility(View.VISIBLE);
            holder.mirrorButton.setClickable(policyStatus == PolicyStatus.ENABLE);

            // 设置按钮文本
            holder.connectButton.setText(connected ?
                    Intl.INSTANCE.getLocalized("disconnect") :
                    Intl.INSTANCE.getLocalized("peripheral.connect"));
            // The mirror label stays fixed. Whether mirroring is on is shown only by the toast
            // when it is toggled.
            holder.mirrorButton.setText(Intl.INSTANCE.getLocalized("mirror.screen"));
        }else if (deviceItem instanceof PolicyDevice) {
            //设置存储设备
            holder.connectButton.setOnClickListener(new DeviceClickListener(context, deviceItem, DEVICE_CONNECT, DEVICE_STORAGE));
            // Storage rows have no mirror button. A connected storage device offers eject, which
            // goes through the confirmation dialog.
            holder.mirrorButton.setVisibility(View.GONE);
            holder.connectButton.setText(connected ?
                    Intl.INSTANCE.getLocalized("peripheral.secure.eject") :
                    Intl.INSTANCE.getLocalized("peripheral.connect"));
            // READWRITE shows "normal use", ENABLE shows "read only", and any other status shows
            // the admin restriction with connect made unclickable.
            if (policyStatus == PolicyStatus.READWRITE) {
                // 允许读写：启用自动连接开关
                holder.statusText.setText(Intl.INSTANCE.getLocalized("peripheral.normal.use"));
                holder.connectButton.setClickable(true);
                holder.autoConnectSwitch.setEnable(true);
                holder.autoConnectText.setTextColor(context.getResources().getColor(ColorRes.autoConnectTextEnabled));
            } else if (policyStatus == PolicyStatus.ENABLE) {
                // 只读：启用自动连接开关
                holder.statusText.setText(Intl.INSTANCE.getLocalized("peripheral.read.only"));
                holder.connectButton.setClickable(true);
                holder.autoConnectSwitch.setEnable(true);
                holder.autoConnectText.setTextColor(context.getResources().getColor(ColorRes.autoConnectTextEnabled));
            } else {
                // 管理员限制：禁用自动连接开关, 禁用设备连接
                holder.statusText.setText(Intl.INSTANCE.getLocalized("peripheral.admin.restricted"));
                holder.connectButton.setClickable(false);
                holder.autoConnectSwitch.setEnable(false);
                holder.autoConnectText.setTextColor(Color.parseColor("#575759"));
            }
            // isEnabled2 true replaces the device name set earlier with the localized built-in
            // disk name.
            PolicyDevice policyDevice = (PolicyDevice) deviceItem;
            // 设置内置磁盘名称
            if (policyDevice.isEnabled2()) {
                holder.titleText.setText(Intl.INSTANCE.getLocalized("peripheral.internal.disk.name"));
            }
        }else if (deviceItem instanceof UsbDevice2 || deviceItem instanceof PrinterDevice) {
            // USB devices and printers share this branch with option DEVICE_USB, so a connected
            // click disconnects without confirmation.
            holder.connectButton.setOnClickListener(new DeviceClickListener(context, deviceItem, DEVICE_CONNECT, DEVICE_USB));
            holder.statusText.setText(Intl.INSTANCE.getLocalized(policyStatus == PolicyStatus.ENABLE ?
                    "peripheral.normal.use" : "peripheral.admin.restricted"));
            // Only ENABLE makes connect clickable; every other status shows the admin restriction
            // text.
            holder.connectButton.setClickable(policyStatus == PolicyStatus.ENABLE);
            holder.connectButton.setText(connected ?
                    Intl.INSTANCE.getLocalized("disconnect") :
                    Intl.INSTANCE.getLocalized("peripheral.connect"));
            holder.mirrorButton.setVisibility(View.GONE);
            // 管控是否自动连接
            if (policyStatus == PolicyStatus.DISABLE) {
                // Only DISABLE disables the switch. Other non-ENABLE statuses leave the switch
                // enabled even though connect is unclickable.
                holder.autoConnectSwitch.setEnable(false);
                holder.autoConnectText.setTextColor(Color.parseColor("#575759"));
            } else {
                holder.autoConnectSwitch.setEnable(true);
                holder.autoConnectText.setTextColor(context.getResources().getColor(ColorRes.autoConnectTextEnabled));
            }
        }

        // 启用按钮高亮
        if (holder.connectButton.isClickable()) {
            // Only clickable buttons get the enabled text color here. Non-clickable buttons keep
            // whatever text color they already have.
            holder.connectButton.setTextColor(context.getResources().getColor(ColorRes.buttonTextEnabled));
        }
        // 镜像按钮高亮
        if (holder.mirrorButton.getVisibility() == View.VISIBLE && holder.mirrorButton.isClickable()) {
            // The mirror button is highlighted only when it is visible and clickable, which means
            // camera rows with ENABLE status.
            holder.mirrorButton.setTextColor(context.getResources().getColor(ColorRes.buttonTextEnabled));
        }
    }

    /**
     * 检查分类下的所有设备是否都是授权引导项。
     */
    private static boolean allAreAuthorizationGuides(DeviceCategory category) {
        // A null or empty list returns false, so such a category would keep an enabled switch.
        if (category.devices == null || category.devices.isEmpty()) {
            return false;
        }
        for (UsbDeviceHandler device : category.devices) {
            // Any real device makes the result false, so a camera section with both a camera and
            // the guide row keeps its switch enabled.
            if (!(device instanceof AuthorizationGuideItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取分类的自动连接设置
     *
     * @param category 分类标识
     * @return true-自动连接，false-手动连接
     */
    public final boolean isCategoryAutoConnect(String category) {
        // other类（如USB设备）默认不自动连接
        // 其他类别（如打印机）默认自动连接
        boolean defValue = !DEVICE_CATEGORY_OTHER.equals(category);
        // The default depends on the key. With nothing stored, "camera", "storage" and
        // "network_printer" read as true and "other" reads as false.
        return SharedPrefStore.getInstance().getBoolean(KEY_PERIPHERAL_AUTO_CONNECT_CATEGORY_PREFIX + category,
                defValue);
    }

    /**
     * 设备自动连接开关变化回调。更新字段
     */
    public final void onAutoConnectChanged(DeviceViewHolder holder, String printerUrl, boolean enable) {
        // 更新文本显示
        holder.autoConnectText.setText(enable ? Intl.INSTANCE.getLocalized("auto.connect.on")
                : Intl.INSTANCE.getLocalized("auto.connect.off"));

        // 更新printer_configs_json中对应printer的autoConnect
        try {
            // Sets autoConnect on every config whose url matches, with no break, so duplicate urls
            // are all updated. The array is saved only if at least one config matched.
            String configsJson = SharedPrefStore.getInstance().getString(PRINTER_CONFIGS_JSON, null);
            if (configsJson != null && !configsJson.isEmpty()) {
                List<PrinterConfig> configs = JSON.parseArray(configsJson, PrinterConfig.class);

                // 查找并更新对应printer的autoConnect字段
                boolean found = false;
                for (PrinterConfig config : configs) {
                    if (config.url.equals(printerUrl)) {
                        config.autoConnect = enable;
                        found = true;
                        Log.i(LOG_TAG, "更新打印机自动连接状态: " + printerUrl + " = " + enable);
                    }
                }

                // 保存更新后的配置
                if (found) {
                    String updatedJson = JSON.toJSONString(configs);
                    SharedPrefStore.getInstance().putString2(PRINTER_CONFIGS_JSON, updatedJson);
                } else {
                    Log.w(LOG_TAG, "Printer URL not found in config: " + printerUrl);
                }
            } else {
                Log.w(LOG_TAG, "No printer config found for URL: " + printerUrl);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to save printer auto connect state: " + e.getMessage());
        }

        // 检查该类别的所有设备是否都已开启自动连接
        try {
            // Rereads the saved JSON and recomputes the printer category flag. It is true only if
            // every config has autoConnect true. Example: three printers with one off gives false.
            // An empty array leaves the category preference unchanged.
            String configsJson = SharedPrefStore.getInstance().getString(PRINTER_CONFIGS_JSON, null);
            if (configsJson != null && !configsJson.isEmpty()) {
                List<PrinterConfig> configs = JSON.parseArray(configsJson, PrinterConfig.class);

                if (!configs.isEmpty()) {
                    // 所有打印机都开启时分类开关为开，否则为关
                    boolean allEnabled = true;
                    for (PrinterConfig config : configs) {
                        if (!config.autoConnect) {
                            allEnabled = false;
                            break;
                        }
                    }
                    SharedPrefStore.getInstance().putBoolean2(
                            KEY_PERIPHERAL_AUTO_CONNECT_CATEGORY_PREFIX + DEVICE_CATEGORY_NETWORK_PRINTER, allEnabled);
                    // 刷新RecyclerView以更新分类开关的显示
                    notifyAdapterOnUi();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to update printer category auto connect state: " + e.getMessage());
        }
    }

    /**
     * 设为指定分类的自动连接配置
     *
     * @param category  分类标识
     * @param autoConnect 是否自动连接
     */
    private void setCategoryAutoConnect(String category, boolean autoConnect) {
        // Writes only the category boolean. Printer configs are synced by
        // onCategoryAutoConnectChanged.
        SharedPrefStore.getInstance().putBoolean2(KEY_PERIPHERAL_AUTO_CONNECT_CATEGORY_PREFIX + category, autoConnect);
    }

    /**
     * 通用点击事件监听器，负责设备连接/断开、镜像、授权等操作。
     */
    public class DeviceClickListener implements View.OnClickListener {
        /**
         * The meaning of option depends on operationType: for DEVICE_CONNECT it picks storage or
         * USB handling, for DEVICE_AUTHORIZE it must be 1.
         */
        public final UsbDeviceHandler device;
        public final int operationType;
        public final int option;
        public final WeakReference<Context> contextRef;

        public DeviceClickListener(@NonNull Context context, @NonNull UsbDeviceHandler device,
                                 int operationType, int option) {
            this.contextRef = new WeakReference<>(context);
            this.device = device;
            this.operationType = operationType;
            this.option = option;
        }

        @Override
        public void onClick(View view) {
            // Vibration happens before any check, so every tap gives feedback even when no action
            // follows.
            StreamMenuUtil.vibrateFeedback();
            if (device == null || contextRef == null) {
                // 设备或上下文环境不存则直接返回
                return;
            }

            Log.i(LOG_TAG, "onClick deviceItem = " + device.getName() + " , operationTyp = " + operationType);

            if (operationType == DEVICE_CONNECT) {
                // 根据设备实际连接状态判断是连接还是断开
                boolean isCurrentlyConnected = device.getConnectStatus().getValue() == ConnectStatus.CONNECTED.getValue();
                if (isCurrentlyConnected) {
                    // For storage, disconnect is deferred to ejectDevice and happens only if the
                    // user confirms the dialog.
                    if (option == DEVICE_STORAGE) {
                        // 存储设备断开前弹出确认
                        showEjectConfirm();
                    } else {
                        // 非存储设备直接断开
                        device.disconnect();
                        // Shows a toast through the application context and schedules the delayed
                        // refresh. The toast and refresh happen right after disconnect is called;
                        // the code does not wait for the status to change.
                        Log.i(LOG_TAG, "设备断开指令已发送: " + device.getName());

                        if (contextRef.get() != null) {
                            String disconnectMsg = Intl.INSTANCE.getLocalized("disconnect.suc");
                            StreamMenuUtil.showToast(contextRef.get().getApplicationContext(), disconnectMsg);
                        }
                        notifyAdapterOnUi();
                    }
                } else {
                    // 设备当前已断开，发送连接指令
                    device.connect();
                    // The connect path likewise shows a success toast right after calling connect,
                    // then refreshes the list after the delay.
                    Log.i(LOG_TAG, "设备连接指令已发送: " + device.getName());

                    if (contextRef.get() != null) {
                        String connectMsg = Intl.INSTANCE.getLocalized("connect.suc");
                        StreamMenuUtil.showToast(contextRef.get().getApplicationContext(), connectMsg);
                    }
                    notifyAdapterOnUi();
                }
            } else if (operationType == DEVICE_MIRROR) {
                // Only camera rows attach a mirror listener, which makes this cast valid. The
                // mirror flag is toggled and a toast is shown, but the list is not refreshed.
                if (((CameraItem)device).isMirror()) {
                    // 取消镜像
                    ((CameraItem)device).setMirror(false);
                    if (contextRef.get() != null) {
                        String mirrorCloseMsg = Intl.INSTANCE.getLocalized("mirror.screen.close");
                        StreamMenuUtil.showToast(contextRef.get().getApplicationContext(), mirrorCloseMsg);
                    }
                } else {
                    // 设置镜像
                    ((CameraItem)device).setMirror(true);
                    if (contextRef.get() != null) {
                        String mirrorOpenMsg = Intl.INSTANCE.getLocalized("mirror.screen.open");
                        StreamMenuUtil.showToast(contextRef.get().getApplicationContext(), mirrorOpenMsg);
                    }
                }
            } else if (operationType == DEVICE_AUTHORIZE && option == 1) {
                // 单设备摄像头授权设置
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // When a rationale should be shown, the system permission dialog is requested
                    // again. Otherwise the app details settings screen opens, and
                    // pendingRequestCamera makes onResume ask once when the user returns.
                    Log.i(LOG_TAG,"onClick request camera permission");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 100);
                } else {
                    Log.i(LOG_TAG,"onClick launch settings...");
                    pendingRequestCamera = true;
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                // A trace event is logged on both paths, whether the permission dialog or the
                // settings screen was used.
                WyTraceMgr.addTrace("CameraAuthorizationGuidance", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", null);
                notifyAdapterOnUi();
            }
        }

        /**
         * 显示弹出U盘确认弹窗。
         */
        public final void showEjectConfirm() {
            // 显示二次确认弹窗
            DialogManager dialogManager = getStreamView();
            // Without a DialogManager no dialog is shown and the storage device stays connected.
            if (dialogManager == null) {
                return;
            }

            // 显示notice弹窗
            dialogManager.showDialog("notice");
            // The notice dialog is read from the manager only after showDialog("notice"), then
            // filled with the eject texts.
            NoticeDialog2 noticeDialog = dialogManager.noticeDialog;
            noticeDialog.setLinkText(Intl.INSTANCE.getLocalized("peripheral.are.you.sure.secure.eject.u.disk.title"));
            // Cancel only closes the dialog; confirm runs ejectDevice, which disconnects and then
            // closes it.
            noticeDialog.setTitleText(Intl.INSTANCE.getLocalized("peripheral.are.you.sure.secure.eject.u.disk"));

            // 设置确认和取消回调
            // 用户取消，不执行弹出U盘操作
            noticeDialog.cancelListener = () -> dismissNotice();

            // 用户确认，执行弹出U盘操作
            noticeDialog.confirmListener = () -> ejectDevice();
        }

        /**
         * 执行弹出U盘操作。
         */
        public final void ejectDevice() {
            // 断开存储设备
            device.disconnect();

            // Shows the eject toast and schedules a refresh before closing the dialog.
            if (contextRef.get() != null) {
                String diskEjectConfirmMsg = Intl.INSTANCE.getLocalized("peripheral.secure.eject");
                StreamMenuUtil.showToast(contextRef.get().getApplicationContext(), diskEjectConfirmMsg);
            }
            notifyAdapterOnUi();
            // 关闭弹窗
            dismissNotice();
        }

        /**
         * 关闭确认弹窗。
         */
        public final void dismissNotice() {
            // With no DialogManager there is no dialog to close, so nothing happens.
            DialogManager dialogManager = getStreamView();
            if (dialogManager != null) {
                dialogManager.noticeDialog.dismissNow();
            }
        }
    }

    /**
     * 摄像头授权引导项，仅用于列表展示
     */
    public class AuthorizationGuideItem extends UsbDeviceHandler {
        /**
         * Only the name is set, and every lifecycle method is empty. The row's sole action is the
         * authorize button, so connect and disconnect are never called on it through this
         * fragment.
         */
        public AuthorizationGuideItem(@NonNull final String title) {
            this.setName(title);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onInit() {
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onStop() {
        }
    }

    /**
     * Draws a 1-pixel line below every row except the last row of a nested device list.
     */
    public static class CameraDividerDecoration extends RecyclerView.ItemDecoration {
        public final int dividerColor = Color.parseColor("#515156");

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, RecyclerView.State state) {
            // Example with 3 items: positions 0 and 1 get a 1-pixel bottom offset, position 2 gets
            // none. A negative position, which is RecyclerView.NO_POSITION, is skipped by the >= 0
            // check.
            int position = parent.getChildAdapterPosition(view);
            // requireNonNull throws if no adapter is set. bindCategory sets the adapter before
            // adding this decoration.
            int size = Objects.requireNonNull(parent.getAdapter()).getItemCount();
            if (position >= 0 && position < size - 1) {
                outRect.bottom = 1;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                int size = Objects.requireNonNull(parent.getAdapter()).getItemCount();
                if (position >= 0 && position < size - 1) {
                    int bottom = child.getBottom();
                    int right = parent.getWidth();
                    // Fills the 1-pixel gap reserved by getItemOffsets, from the child's bottom
                    // edge across the full width of the parent.
                    Paint paint = new Paint();
                    paint.setColor(dividerColor);
                    c.drawRect(0, bottom, right, bottom + 1, paint);
                }
            }
        }
    }
}
