/*
 * Moves files between this device and a remote cloud-side peer through an OSS bucket. The
 * singleton takes in JSON events from the host and action messages from the peer, builds upload or
 * download task lists from them, creates an OSSClient from the STS credentials those messages
 * carry, and runs each task on a fixed thread pool. Outgoing protocol messages are JSON maps
 * passed to bridge.onError, and UI events go through bridge.trackEvent. For uploads, the local OSS
 * upload fills progress 0–80 and the peer's reports fill 80–100; for downloads, the peer's
 * preparation fills 0–20 and the OSS download 20–100. init must run first because it sets the
 * activity, main-thread handler, executor and download directory that almost every other path
 * uses.
 */
package app.filetransfer2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.notice.DesktopUploadDialog;
import app.notice.NoticeDialog;
import app.notice.NoticeDialog2;
import app.util.PreferenceStore;
import app.util.HttpClientFactory;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableDownloadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.aliyun.wuying.filetransfer.FileTransferTraceMgr;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.kmp.kmppudding.net.RequestError;
import com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.FileTransferService;
import com.aliyun.wuying.sdlog.Log;

import filetransfer.model.ClipboardConfig;
import filetransfer.model.FileInfo;
import filetransfer.model.FileList;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Held as a process-wide singleton, and two monitors are in use. FileTransferManager.class guards
 * task submission, deletion, client building and several senders, while handleTransferMessage is
 * synchronized on the instance. Holding one monitor therefore does not block code guarded by the
 * other.
 */
public class FileTransferManager {
    /**
     * Written only inside getInstance's synchronized block; volatile makes the reference published
     * there visible to threads that read the field directly.
     */
    public static volatile FileTransferManager instance;

    public AppCompatActivity activity;

    /**
     * Outgoing channel for the JSON protocol messages (onError) and for UI events (trackEvent,
     * showMessage, setEnabled, dismiss). sendInitRequest, sendDownloadRequest, sendUploadTaskList
     * and sendFileListEvent call it without a null check, so init must have stored it before they
     * run.
     */
    public GestureListener bridge;

    /**
     * Picks the UI path. When true, notifyTaskUpdate refreshes the transfer dialog and the
     * runnables close the batch once every task is finished. When false, updates go to listener on
     * the main thread and the runnables leave finished lists in place.
     */
    public boolean isSender;

    /**
     * Read by submitUploadTask to choose between ResumableUploadRunnable, which uploads in parts
     * and has a resume path, and UploadRunnable, which makes a single put.
     */
    public boolean resumableUpload;

    /**
     * Set to true by init. The OnStatusUploaded case of handleTransferEvent reads it to decide
     * between telling the peer to fetch the file and failing the task as a service error.
     */
    public boolean connected;

    public FragmentManager fragmentManager;

    /**
     * Per-batch state for collectFileInfo: the accepted files, the event map that will carry them,
     * and two flags that limit each size toast to once per batch. All four are reset when the
     * entry at index 0 arrives.
     */
    public List<Map<String, Object>> selectedFiles;
    public boolean sizeTooLargeReported;
    public boolean sizeZeroReported;
    public Map<String, Object> notifyParams;

    public String regionId;

    public boolean accelerated;

    public String remoteName;

    /**
     * Status codes exchanged with the host and the peer. reportTaskStatus sends them, and the
     * switch statements in the runnables compare task statuses against the same raw numbers.
     */
    public final int statusUploading = 0;
    public final int statusUploaded = 1;
    public final int statusFailed = 2;
    public final int statusCanceled = 3;
    public final int statusCompleted = 6;
    public final int statusPaused = 7;
    public final int statusTimeout = 8;
    public final int statusDownloadCanceled = 9;
    public final int statusDownloadFailed = 10;

    /**
     * Upload tasks, cast to UploadTask wherever their own fields are needed. The list is
     * copy-on-write so pool threads, the main thread and message handlers can iterate while
     * another thread adds or removes tasks; each loop sees a snapshot.
     */
    public final CopyOnWriteArrayList<UploadTaskHandle> uploadTasks = new CopyOnWriteArrayList<>();

    /**
     * Download tasks, cast to LegacyUploadTask wherever their own fields are needed. OnFilesReady
     * is refused while this list is non-empty, and OnFileDownload is refused while uploadTasks is
     * non-empty.
     */
    public final CopyOnWriteArrayList<UploadTaskHandle> downloadTasks = new CopyOnWriteArrayList<>();

    /**
     * Single thread that builds the first OSSClient and then, for a sender, opens the dialog and
     * starts uploads, keeping that work off the thread that delivered the message.
     */
    public final ExecutorService ossInitExecutor = Executors.newFixedThreadPool(1);

    /**
     * Shared client; null means none has been built yet. The Action 4 handlers use null to decide
     * whether to take credentials from the new tasks and build one. finishAllTasks and
     * cancelAllTasks set it back to null so the next batch builds a client with fresh credentials.
     * Downloads ignore it and build their own client in runDownload.
     */
    public OSSClient ossClient;

    /**
     * Public Downloads directory set by init. It is the destination of downloads, the checkpoint
     * directory for resumable downloads, the record directory for resumable uploads, and the
     * TargetPath sent in download start requests.
     */
    public File recordDir;

    public String ossEndpoint;
    public String accessKeyId;
    public String accessKeySecret;
    public String stsToken;
    /**
     * Compared with System.currentTimeMillis in createCredentialProvider, so a non-zero value is
     * an epoch time in milliseconds. Each client build reads these credential fields again, so
     * whichever message last wrote them decides the credentials.
     */
    public long expireTime = 0; // 为0时不自动刷新token
    public String remoteDeviceId;

    /**
     * handleTransferEvent parks OnFilesReady while this is -1, rejects it at 0 and proceeds at 1;
     * resetState puts it back to -1.
     */
    public int ossState = -1; // 剪切板通道状态，  -1：未获取，0：不可用，1：可用

    /**
     * Chooses which list hasPendingUploads, hasPendingTasks, onTaskTimeout and renewTimeout work
     * on. The value -1 matches neither branch, so those methods return false or do nothing.
     */
    public int transferMode = -1; // 0：上传模式， 1：下载模式

    /**
     * Set by the progress callbacks. OnStatusUploaded is ignored for any other task while this is
     * set, and ResumableUploadRunnable takes its resume path only for the task whose id matches.
     */
    public String currentTaskId; // 正在回调上传进度的任务的taskId

    public boolean privateCloud = false; // 是否用私有化cloud

    public String proxyEnabled; // 是否使用http代理

    public String proxyHost; // http代理的ip

    public String proxyPort; // http代理的端口
    public TransferListener listener;
    public DesktopUploadDialog transferFragment;
    public Handler mainHandler;
    /**
     * applyClipboardConfig and the OnGetClipboardConfig case replay it once through
     * handleTransferEvent and then set it to an empty string, which both treat as nothing pending.
     */
    public String pendingConfigMessage; // 获取到剪切板配置之前收到的待处理消息
    /**
     * Replies to the Action 4 request are matched to these entries by position. In a batched
     * reply, entry i is paired with filesJson entry i; single replies are counted against
     * filesJson.length().
     */
    public JSONArray filesJson; // 待处理的中转外联消息，未获取初始化分享返回的ak、sk就不能创建上传任务，先缓存起来，后续继续
    /**
     * Entries are appended once per Action 4 reply, and notifyGuestDownload scans them for a
     * task's target path. onFilesPicked, finishAllTasks and cancelAllTasks clear them so counting
     * starts over.
     */
    public List<Map<String, String>> targetPaths; // 初始化分享成功后返回的taskId和targetPath
    public String localDeviceName;
    public boolean shareEnabled; // 分享开关
    public String shareMode; // 分享模式
    /**
     * Set by registerFilePicker; openFilePicker launches only when it is non-null.
     */
    public ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * One dialog shared by all failures. notifyTransferError creates it on first use and returns
     * early while it is showing, so a burst of failures shows a single dialog.
     */
    public NoticeDialog failureDialog; // 客户端失败、服务端失败、磁盘满弹窗
    /**
     * Runs on one thread the 5-second checks armed by scheduleTimeoutCheck. The progress handlers
     * cancel and remove a task's entry in timeoutFutures when the peer answers in time.
     */
    public ScheduledExecutorService timeoutScheduler = Executors.newScheduledThreadPool(1); // 超时检测调度器
    public ConcurrentHashMap<String, ScheduledFuture<?>> timeoutFutures = new ConcurrentHashMap<>(); // 存储每个任务相关的超时检测Future
    /**
     * Pool size used by init and by the submit methods when they recreate a pool that has been
     * shut down.
     */
    public int threadCount = 1;
    /**
     * Runs the upload and download runnables. Runnables keep their thread while they wait on the
     * peer, so with threadCount 1 a waiting task holds back every task queued after it.
     */
    public ExecutorService transferExecutor;

    public FileTransferManager() {
    }

    /**
     * Always synchronizes and creates the instance once. The empty constructor leaves all
     * configuration to init, setUserInfo and setProxyInfo.
     */
    public static FileTransferManager getInstance() {
        synchronized (FileTransferManager.class) {
            if (instance == null) {
                instance = new FileTransferManager();
            }
        }
        return instance;
    }

    /**
     * Prepares the manager for a host screen. A previous executor is retired with shutdown, so
     * tasks already queued there still run, and a fresh pool of threadCount threads takes new
     * submissions.
     */
    public void init(AppCompatActivity h2Activity, boolean isTransmitter, boolean resumableUpload, int threadCount,
                     FragmentManager fragmentManager, GestureListener callback) {
        this.activity = h2Activity;
        this.isSender = isTransmitter;
        this.resumableUpload = resumableUpload;
        this.fragmentManager = fragmentManager;
        this.bridge = callback;
        this.threadCount = threadCount;
        // PreferenceStore is given the application context, not the activity.
        PreferenceStore.getInstance().init(activity.getApplicationContext());
        this.connected = true;
        this.mainHandler = new Handler(Looper.getMainLooper());
        if (transferExecutor != null) {
            transferExecutor.shutdown();
        }
        transferExecutor = Executors.newFixedThreadPool(threadCount);

        // 初始化目录
        recordDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Log.i("WyFileTransfer", "init: recordDir: " + recordDir.getPath());
        // A failed mkdirs is only logged; init still completes.
        if (!recordDir.exists()) {
            if (!recordDir.mkdirs()) {
                Log.e("WyFileTransfer", "Failed to create record directory!");
            }
        }
    }

    /**
     * These values are copied into every outgoing message, into each task's trace key and into
     * token refreshes, so they must be set before transfers start.
     */
    public void setUserInfo(String remoteDeviceId, String localDeviceName, String regionId, String remoteName, boolean acceleratedParam) {
        this.remoteDeviceId = remoteDeviceId;
        this.localDeviceName = localDeviceName;
        this.regionId = regionId;
        this.remoteName = remoteName;
        this.accelerated = acceleratedParam;
    }

    /**
     * proxyEnabled is a string, and only the exact value "true" turns the proxy on. With the proxy
     * on, proxyPort is parsed with Integer.parseInt each time a client is built, so a non-numeric
     * port throws at that point.
     */
    public void setProxyInfo(String proxyEnabled, String proxyHost, String proxyPort, boolean privateCloud) {
        Log.i("WyFileTransfer", "setProxyInfo: " + proxyEnabled + " " + proxyHost + " " + proxyPort);
        this.proxyEnabled = proxyEnabled;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.privateCloud = privateCloud;
    }

    /**
     * ActivityResult launchers must be registered before the activity reaches the started state,
     * so this call belongs in the activity's setup. Each result is delivered to onFilesPicked.
     */
    public void registerFilePicker(AppCompatActivity activity) {
        // 用于处理file的启动
        filePickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onFilesPicked);
    }


    /**
     * Recreates the dialog in the current transferMode; while transferMode is still -1, the dialog
     * is built with -1.
     */
    public void restartTransfer() {
        createFragment(transferMode);
    }

    /**
     * Stores the share flags that canShare checks, then sends an Action 10 init request whose
     * reply leads to a clipboard-config fetch.
     */
    public void updateShareConfig(boolean enabled, String mode) {
        this.shareEnabled = enabled;
        this.shareMode = mode;
        sendInitRequest();
    }

    /**
     * Acts only while ossClient is null. The build is queued on ossInitExecutor, so this returns
     * at once and ossClient is set later on that thread.
     */
    public final void initOssClientAsync() {
        if (ossClient == null) {
            synchronized (FileTransferManager.class) {
                Log.i("WyFileTransfer", "initOss ossConfig: " + ossEndpoint);
                ossInitExecutor.submit(this::createFragmentSetup);
            }
        }
    }

    /**
     * Builds ossClient from the current credential fields and proxy settings. For a sender it then
     * switches to upload mode, recreates the dialog and starts every unfinished upload; for a
     * non-sender nothing starts here.
     */
    private void createFragmentSetup() {
        ArrayList<String> arrayList;
        OSSCredentialProvider credentialProvider = createCredentialProvider();
        ClientConfiguration conf = new ClientConfiguration();
        if ("true".equals(proxyEnabled)) {
            conf.setProxyHost(proxyHost);
            conf.setProxyPort(Integer.parseInt(proxyPort));
        }
        // The OSS SDK retries a failed request once; failures left after that reach the runnables
        // as exceptions or onFailure callbacks.
        conf.setMaxErrorRetry(1);
        // For a private-cloud endpoint, the endpoint is put on the SDK's custom CNAME exclude list
        // and requests go through an OkHttpClient built from the same proxy settings.
        if (this.privateCloud) {
            // 私有化环境
            Log.i("WyFileTransfer", "private cloud");
            OkHttpClient httpClient = HttpClientFactory.createHttpClient(proxyEnabled, proxyHost, proxyPort);
            arrayList = new ArrayList<>();
            arrayList.add(ossEndpoint);
            conf.setCustomCnameExcludeList(arrayList);
            // 使用自定义的HttpClient
            conf.setOkHttpClient(httpClient);
        }
        // The activity serves as the SDK's Context.
        ossClient = new OSSClient(activity, ossEndpoint, credentialProvider, conf);
        Log.i("WyFileTransfer", "initOss success!");

        if (isSender) {
            transferMode = 0;
            createFragment(0);
            startTasks(0, uploadTasks);
        }

    }

    /**
     * Same configuration as createFragmentSetup, but the client is returned and not stored in
     * ossClient. Each download therefore gets its own client built from the credentials
     * runDownload has just copied into the fields. The class lock is reentrant, so runDownload,
     * which already holds it, can call this.
     */
    public final OSSClient createOssClient() {
        synchronized (FileTransferManager.class) {
            Log.i("WyFileTransfer", "initOss ossConfig: " + ossEndpoint);
            OSSCredentialProvider credentialProvider = createCredentialProvider();
            ClientConfiguration conf = new ClientConfiguration();
            if ("true".equals(this.proxyEnabled)) {
                conf.setProxyHost(this.proxyHost);
                conf.setProxyPort(Integer.parseInt(this.proxyPort));
            }
            if (this.privateCloud) {
                // 私有化环境
                Log.i("WyFileTransfer", "private cloud");
                OkHttpClient httpClient = HttpClientFactory.createHttpClient(this.proxyEnabled, this.proxyHost, this.proxyPort);
                List<String> arrayList = new ArrayList<>();
                arrayList.add(ossEndpoint);
                conf.setCustomCnameExcludeList(arrayList);
                // 使用自定义的HttpClient
                conf.setOkHttpClient(httpClient);
            }
            conf.setMaxErrorRetry(1);
            OSSClient client = new OSSClient(activity, ossEndpoint, credentialProvider, conf);
            Log.i("WyFileTransfer", "initOss success!");
            return client;
        }
    }

    /**
     * Like createOssClient, but it also replaces ossClient. ResumableUploadRunnable calls it when
     * ossClient is null, for example after finishAllTasks or cancelAllTasks cleared it.
     */
    public final OSSClient createNewOssClient() {
        Log.i("WyFileTransfer", "getNewOss ossConfig: " + ossEndpoint);
        OSSCredentialProvider credentialProvider = createCredentialProvider();
        ClientConfiguration conf = new ClientConfiguration();
        if ("true".equals(this.proxyEnabled)) {
            conf.setProxyHost(this.proxyHost);
            conf.setProxyPort(Integer.parseInt(this.proxyPort));
        }
        conf.setMaxErrorRetry(1);
        if (this.privateCloud) {
            // 私有化环境
            Log.i("WyFileTransfer", "private cloud");
            OkHttpClient httpClient = HttpClientFactory.createHttpClient(this.proxyEnabled, this.proxyHost, this.proxyPort);
            List<String> arrayList = new ArrayList<>();
            arrayList.add(ossEndpoint);
            conf.setCustomCnameExcludeList(arrayList);
            // 使用自定义的HttpClient
            conf.setOkHttpClient(httpClient);
        }
        ossClient = new OSSClient(activity, ossEndpoint, credentialProvider, conf);
        Log.i("WyFileTransfer", "getNewOss success!");
        return ossClient;
    }

    /**
     * A non-zero expireTime gives a provider that refreshes STS credentials on demand. Zero gives
     * a fixed provider holding the key, secret and token as they are at this moment, so later
     * changes to the fields do not reach it.
     */
    public final OSSCredentialProvider createCredentialProvider() {
        OSSCredentialProvider credentialProvider;
        if (expireTime != 0) {
            Log.i("WyFileTransfer", "create credential provider: auto refresh token");
            credentialProvider = new OSSFederationCredentialProvider() {
                // The SDK calls getFederationToken whenever it needs credentials; a refresh
                // happens only near expiry, otherwise the cached fields are returned.
                @Override
                public OSSFederationToken getFederationToken() {
                    try {
                        long timestamp = System.currentTimeMillis(); //单位：毫秒
                        // Example: with expireTime 4 minutes ahead, the gap of 240000 ms is within
                        // 300000, so a new token is fetched; at 10 minutes ahead it is not. The
                        // refresh uses the first upload task's id, or the first download task's id
                        // when there are no uploads. runBlocking holds the SDK's calling thread
                        // until the suspending refreshToken call returns its JSON text.
                        if (expireTime <= timestamp || expireTime - timestamp <= 5 * 60 * 1000) {
                            //小于5分钟更换时间
                            String taskId = (uploadTasks.isEmpty() ? downloadTasks : uploadTasks).get(0).getTaskId();
                            // 获取STS token
                            String result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                                    (coroutineScope, continuation) -> requestStsToken(taskId, coroutineScope, continuation));

                            Log.i("WyFileTransfer", "getTransferFileOssUploadConfig received");
                            JSONObject stsJsonObj = new JSONObject(result);
                            // The fields change only when all three keys are present. ExpireTime
                            // is then read with getLong; if it is missing, the call throws into
                            // the catch after the other three fields have already been
                            // overwritten.
                            if (stsJsonObj.has("AccessKeyId") && stsJsonObj.has("AccessKeySecret") && stsJsonObj.has("StsToken")) {
                                accessKeyId = stsJsonObj.getString("AccessKeyId");
                                accessKeySecret = stsJsonObj.getString("AccessKeySecret");
                                stsToken = stsJsonObj.getString("StsToken");
                                expireTime = stsJsonObj.getLong("ExpireTime");
                            }
                        }
                        // Returns the cached fields both after a refresh and when none was needed.
                        return new OSSFederationToken(accessKeyId, accessKeySecret, stsToken, expireTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Any exception ends here with null, including get(0) on two empty task lists
                    // and a reply that cannot be parsed.
                    return null;
                }

                // Adapter that lets the suspending refreshToken call serve as runBlocking's
                // coroutine body; it asks for an STS token for this device, region and task.
                private Object requestStsToken(String taskId, CoroutineScope coroutineScope, Continuation<? super String> continuation) {
                    return FileTransferService.INSTANCE.refreshToken(regionId, remoteDeviceId, taskId, accelerated, "STS", continuation);
                }


            };
        } else {
            Log.i("WyFileTransfer", "create credential provider: can not auto refresh token");
            credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, stsToken);
        }
        return credentialProvider;
    }

    /**
     * Copies listener into a local first, so a concurrent reset to null cannot land between the
     * check and the call. notifyTaskUpdate posts this to the main thread.
     */
    private void dispatchProgress(int type, UploadTaskHandle task) {
        TransferListener l = listener;
        if (l != null) {
            l.onProgressChanged(type, task);
        }
    }

    /**
     * Status counterpart of dispatchProgress, with the same local copy of listener.
     */
    private void dispatchStatus(int type, UploadTaskHandle task) {
        TransferListener l = listener;
        if (l != null) {
            l.onStatusChanged(type, task);
        }
    }

    /**
     * Entry point for JSON events from the host, dispatched on the "event" field. A null or empty
     * argument is ignored, and JSON errors are logged.
     */
    public void handleTransferEvent(String args) {
        if (args == null || args.isEmpty()) {
            Log.e("WyFileTransfer", "upload error: ossConfig is null");
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(args);
            String event = jsonObj.optString("event");
            Log.i("WyFileTransfer", "doTransfer event:" + event);
            switch (event) {
                case "OnFilesReady":
                    // canShare shows its own dialog when it refuses.
                    if (!canShare()) {
                        return;
                    }
                    // An upload batch is refused with a toast while any download is listed.
                    if (!downloadTasks.isEmpty()) {
                        showToast2(Intl.INSTANCE.getString("file.transfer.not.support.upload"));
                        return;
                    }
                    // While the config has not been fetched, the whole message is parked and an
                    // Action 10 request is sent; applyClipboardConfig replays the message once the
                    // reply has set ossState.
                    if (ossState == -1) {
                        // 剪切板配置还未获取时，先保存消息事件，等配置返回的时候再处理
                        pendingConfigMessage = args;
                        sendInitRequest();
                    } else if (ossState == 0) {
                        showDialog(Intl.INSTANCE.getString("file.share.failed"),
                                Intl.INSTANCE.getString("file.share.failed.content"),
                                Intl.INSTANCE.getString("got.it"));
                    } else {
                        // The files are kept so that replies to the Action 4 list sent next can be
                        // matched back to them.
                        filesJson = jsonObj.optJSONArray("files");
                        Log.i("WyFileTransfer", "OnFilesReady files size: " + filesJson.length());
                        sendUploadTaskList();
                    }
                    break;
                case "OnFilePrepareFailed":
                    showShareError(jsonObj.optString("code"), jsonObj.optString("message"));
                    break;
                // Each file becomes a LegacyUploadTask tagged with remoteDeviceId and is appended
                // to downloadTasks; the event is refused while uploads exist.
                case "OnFileDownload":
                    if (!uploadTasks.isEmpty()) {
                        showToast2(Intl.INSTANCE.getString("file.transfer.not.support.download"));
                        return;
                    }
                    JSONArray transferFiles = jsonObj.optJSONArray("files");
                    CopyOnWriteArrayList<UploadTaskHandle> transferTasks = new CopyOnWriteArrayList<>();
                    if (transferFiles != null) {
                        for (int i = 0; i < transferFiles.length(); i++) {
                            LegacyUploadTask task = new LegacyUploadTask();
                            task.parseTaskInfo(transferFiles.getJSONObject(i));
                            task.setTraceKey(remoteDeviceId);
                            transferTasks.add(task);
                        }
                    }
                    downloadTasks.addAll(transferTasks);
                    FileTransferTraceMgr.traceSuccess(
                            FileTransferTraceMgr.FunctionEvent.ClientDownload, remoteDeviceId);

                    // When the dialog is already open, only the new tasks start and are added as
                    // rows. Otherwise the mode switches to download, a new dialog is built, and
                    // every unfinished task in downloadTasks is submitted, older ones included.
                    if (transferFragment != null && transferFragment.isDialogShowing()) {
                        startTasks(1, transferTasks);
                        transferFragment.addItems(transferTasks);
                    } else {
                        transferMode = 1;
                        createFragment(1);
                        startTasks(1, downloadTasks);
                    }
                    break;
                // Fills one download task's OSS settings from the host and copies its credentials
                // into the shared fields; an unknown task id is ignored.
                case "OnGetDownloadInfo": {
                    JSONObject downloadConfig = jsonObj.optJSONObject("config");
                    LegacyUploadTask downloadTask = findDownloadTask(downloadConfig.optString("TaskId"));
                    if (downloadTask == null) {
                        return;
                    }
                    JSONObject downloadOssFile = downloadConfig.optJSONObject("OssConfig");
                    downloadTask.getOssConfig().setFilePath(downloadOssFile.optString("FilePath"));
                    downloadTask.getOssConfig().setOssPolicy(downloadOssFile.optString("OssPolicy"));
                    downloadTask.getOssConfig().setOssSignature(downloadOssFile.optString("OssSignature"));
                    downloadTask.getOssConfig().setAccessKeyId(downloadOssFile.optString("AccessKeyId"));
                    downloadTask.getOssConfig().setEndpoint(downloadOssFile.optString("Endpoint").replace(downloadOssFile.optString("BucketName") + ".", "https://"));
                    downloadTask.getOssConfig().setBucketName(downloadOssFile.optString("BucketName"));
                    downloadTask.getOssConfig().setAccessKeySecret(downloadOssFile.optString("AccessKeySecret"));
                    downloadTask.getOssConfig().setStsToken(downloadOssFile.optString("StsToken"));
                    ossEndpoint = downloadTask.getOssConfig().getEndpoint();
                    accessKeyId = downloadTask.getOssConfig().getAccessKeyId();
                    accessKeySecret = downloadTask.getOssConfig().getAccessKeySecret();
                    stsToken = downloadTask.getOssConfig().getStsToken();
                    expireTime = downloadTask.getOssConfig().getExpireTime();
                    downloadTask.synced = true;
                    break;
                }
                // Same handling as applyClipboardConfig, done inline from a JSON flag that
                // defaults to false.
                case "OnGetClipboardConfig":
                    Log.w("[FileTransfer]", "should not receive OnGetClipboardConfig message!");
                    boolean enableOssTransfer = jsonObj.optBoolean("enableOssTransfer", false);
                    ossState = enableOssTransfer ? 1 : 0;
                    if (bridge != null) {
                        bridge.setEnabled(enableOssTransfer);
                    }
                    // 检测待处理消息
                    if (pendingConfigMessage != null && !pendingConfigMessage.isEmpty()) {
                        handleTransferEvent(pendingConfigMessage);
                        pendingConfigMessage = "";
                    }
                    break;
                // Only the first entry's TaskId and Status are used. resumeTransfer stores the
                // status where the waiting loops in the runnables poll for it.
                case "OnGetFileList":
                    JSONObject fileInforJson = jsonObj.optJSONArray("files").optJSONObject(0);
                    resumeTransfer(fileInforJson.optString("TaskId"), fileInforJson.optInt("Status"));
                    break;
                // Marks the end of the local OSS phase of an upload. If another task is currently
                // reporting progress, the message is ignored; otherwise a connected manager tells
                // the peer to fetch the file and a disconnected one fails the task. For a download
                // id, it sets started, which DownloadRunnable's wait loops poll.
                case "OnStatusUploaded":
                    UploadTask uploadTask = findUploadTask(jsonObj.optString("taskId"));
                    if (uploadTask != null) {
                        if (currentTaskId != null && !currentTaskId.equals(jsonObj.optString("taskId"))) {
                            return;
                        }
                        if (connected) {
                            notifyGuestDownload(uploadTask);
                        } else {
                            Log.e("WyFileTransfer", "onDownloadFailure: connected false");
                            uploadTask.setUploadId("service");
                            uploadTask.setProgress(0);
                            notifyTransferError("service");
                            notifyTaskUpdate(0, uploadTask.getTaskId(), null);
                        }

                    } else {
                        LegacyUploadTask downloadTask = findDownloadTask(jsonObj.optString("taskId"));
                        if (downloadTask != null) {
                            Log.i("WyFileTransfer", "OnStatusUploaded " + jsonObj.optString("taskId"));
                            downloadTask.started = true;
                        }
                    }
                    break;
                default:
            }
        } catch (JSONException e) {
            Log.e("WyFileTransfer", "doTransfer args error :" + e.getMessage());
        }
    }

    /**
     * Entry point for messages from the peer. A taskList is handled entry by entry according to
     * Action: 2 goes to collectFileInfo with its position, 4 hands the whole list to
     * handleUploadTaskList and stops, and anything else goes to handleTransferMessage. Without a
     * taskList, the object itself is the message.
     */
    public void onReceiveStringData(String arg) {
        try {
            JSONObject jsonObj = new JSONObject(arg);
            JSONArray taskList = jsonObj.optJSONArray("taskList");
            if (taskList != null && taskList.length() > 0) {
                for (int i = 0; i < taskList.length(); i++) {
                    // Entries arrive as JSON strings and are parsed a second time.
                    JSONObject tasksJson = new JSONObject(taskList.optString(i));
                    if (2 == tasksJson.optInt("Action")) {
                        collectFileInfo(tasksJson, i, taskList.length());
                    } else if (4 == tasksJson.optInt("Action")) {
                        handleUploadTaskList(taskList);
                        return;
                    } else {
                        handleTransferMessage(tasksJson);
                    }
                }
            } else {
                handleTransferMessage(jsonObj);
            }
        } catch (Exception e) {
            // Any exception is logged here and ends processing of the remaining entries, including
            // the RuntimeException that handleUploadTaskList wraps around JSON errors.
            Log.e("WyFileTransfer", "receiveStringData error: " + e.getMessage());
        }
    }

    /**
     * Requests a cloud-to-local transfer with Action 2 and blank file fields; the local DeviceId
     * is the device's ANDROID_ID. It is refused while the dialog is showing in upload mode.
     */
    @SuppressLint("HardwareIds")
    public void sendDownloadRequest() {
        if (transferFragment != null && transferFragment.isDialogShowing() && transferFragment.getMode() == 0) {
            showToast2(Intl.INSTANCE.getString("file.transfer.not.support.download"));
            return;
        }
        Map<String, Object> args = new HashMap<>();
        Map<String, String> sourceInfo = new HashMap<>();
        Map<String, String> targetInfo = new HashMap<>();
        Map<String, Object> fileInfo = new HashMap<>();

        sourceInfo.put("From", "Cloud");
        sourceInfo.put("Path", "");
        sourceInfo.put("DeviceId", remoteDeviceId);
        sourceInfo.put("Name", remoteName);
        targetInfo.put("From", "Local");
        targetInfo.put("Path", "");
        targetInfo.put("Name", localDeviceName);
        targetInfo.put("DeviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));

        fileInfo.put("Status", 0);
        fileInfo.put("StartTime", "");
        fileInfo.put("TaskId", "");
        fileInfo.put("FileMD5", null);
        fileInfo.put("FileSize", "");
        fileInfo.put("FileType", "");
        fileInfo.put("FileName", "");
        fileInfo.put("TargetPath", "");
        fileInfo.put("EndTime", null);
        fileInfo.put("SourcePath", "");
        args.put("ClientVersion", "7.5.1");
        args.put("Action", 2);
        args.put("SourceInfo", sourceInfo);
        args.put("TargetInfo", targetInfo);
        args.put("FileInfo", fileInfo);
        args.put("RegionId", regionId);
        args.put("SpanId", "");
        JSONObject message = new JSONObject(args);
        bridge.onError(message.toString());
    }


    /**
     * True when the current mode's list has a task that is not finished and for which hasUploadId
     * is false. This class calls setUploadId with a failure kind such as "client" or "service" on
     * errors, and with null before a retry. With transferMode -1 the result is false.
     */
    public boolean hasPendingUploads() {
        boolean hasUsableTask = false;
        if (transferMode == 0) {
            for (UploadTaskHandle task : uploadTasks) {
                UploadTask uploadTask = (UploadTask) task;
                if (!uploadTask.isFinished() && !uploadTask.hasUploadId()) {
                    hasUsableTask = true;
                }
            }
        } else if (transferMode == 1) {
            for (UploadTaskHandle task : downloadTasks) {
                LegacyUploadTask downloadTask = (LegacyUploadTask) task;
                if (!downloadTask.isFinished() && !downloadTask.hasUploadId()) {
                    hasUsableTask = true;
                }
            }
        }
        return hasUsableTask;
    }

    /**
     * True when the current mode's list is non-empty, whatever state its tasks are in.
     */
    public boolean hasPendingTasks() {
        boolean hasUsableTask = false;
        if (transferMode == 0) {
            hasUsableTask = !uploadTasks.isEmpty();
        } else if (transferMode == 1) {
            hasUsableTask = !downloadTasks.isEmpty();
        }
        return hasUsableTask;
    }

    /**
     * Submits every unfinished task of one kind. If the bridge reports it is not visible,
     * stopAllTasks first marks unfinished tasks as client failures and shuts down the pool. The
     * submit methods then build a new pool, and UploadRunnable and DownloadRunnable return at once
     * when hasUploadId is true.
     */
    public final void startTasks(int type, CopyOnWriteArrayList<UploadTaskHandle> tasks) {
        if (tasks.isEmpty()) {
            Log.i("WyFileTransfer", "upload error! no data");
            return;
        }
        if (bridge != null && !bridge.isVisible()) {
            stopAllTasks();
        }
        if (type == 0) {
            for (int i = 0; i < tasks.size(); i++) {
                UploadTask task;
                task = (UploadTask) (tasks.get(i));
                if (!task.isFinished()) {
                    submitUploadTask(task);
                }
            }
        } else {
            for (int i = 0; i < tasks.size(); i++) {
                LegacyUploadTask task;
                task = (LegacyUploadTask) (tasks.get(i));
                if (!task.isFinished()) {
                    submitDownloadTask(task);
                }
            }
        }
    }

    /**
     * Recreates the pool if shutdown or shutdownNow retired it, and stores the Future on the task
     * so cancelAllTasks can cancel it with interruption.
     */
    public void submitUploadTask(UploadTask task) {
        synchronized (FileTransferManager.class) {
            if (transferExecutor == null || transferExecutor.isShutdown()) {
                transferExecutor = Executors.newFixedThreadPool(threadCount);
            }
            if (resumableUpload) {
                task.setPendingFuture(transferExecutor.submit(new ResumableUploadRunnable(task)));
            } else {
                task.setPendingFuture(transferExecutor.submit(new UploadRunnable(task)));
            }
        }
    }

    /**
     * Download counterpart of submitUploadTask; it always uses DownloadRunnable.
     */
    public void submitDownloadTask(LegacyUploadTask task) {
        synchronized (FileTransferManager.class) {
            Log.i("WyFileTransfer", "putDownloadTaskInThread");
            if (transferExecutor == null || transferExecutor.isShutdown()) {
                transferExecutor = Executors.newFixedThreadPool(threadCount);
            }
            task.setPendingFuture(transferExecutor.submit(new DownloadRunnable(task)));
        }
    }

    /**
     * Refreshes the row before the resubmitted runnable changes it. The same task object is
     * reused, so whatever state it holds carries into the new run.
     */
    public void retryDownloadTask(LegacyUploadTask task) {
        notifyTaskUpdate(1, task.getTaskId(), null);
        submitDownloadTask(task);
    }

    public void retryUploadTask(UploadTask task) {
        notifyTaskUpdate(0, task.getTaskId(), null);
        submitUploadTask(task);
    }

    /**
     * Cancels one task from the UI under the class lock. A finished task is left alone and no
     * toast appears. A matched unfinished task has its canceled status reported, the peer is told
     * to stop when it is already involved, and the task is removed. The toast also appears when no
     * task matches the id.
     */
    public void deleteTask(int type, String taskId) {
        Log.i("WyFileTransfer", "deleteTask: " + taskId);
        synchronized (FileTransferManager.class) {
            if (type == 0) {
                UploadTask uploadTargetTask = findUploadTask(taskId);
                if (uploadTargetTask != null) {
                    if (uploadTargetTask.isFinished()) {
                        return;
                    }
                    // 客户端取消上传
                    reportTaskStatus(taskId, statusCanceled);
                    // From 80 onward the local upload is done and the peer is fetching the file,
                    // so the peer receives an Action 12 stop message.
                    if (uploadTargetTask.getProgress() >= 80) {
                        sendUploadTaskInfo(uploadTargetTask);
                    }
                    uploadTasks.remove(uploadTargetTask);
                    // When the list becomes empty, a sender's dialog is hidden. When the remaining
                    // tasks are all finished, the batch is closed as a success. Otherwise only
                    // this row is removed.
                    if (uploadTasks.isEmpty()) {
                        if (isSender) { // 最后一个任务被取消时隐藏弹窗
                            hideTransferFragment();
                        }
                    } else if (isAllTransmitCompleted(type)) {
                        finishAllTasks(type);
                    } else {
                        removeFragmentTask(taskId);
                    }
                }
            } else {
                LegacyUploadTask downTargetTask = findDownloadTask(taskId);
                if (downTargetTask != null) {
                    if (downTargetTask.isFinished()) {
                        return;
                    }
                    reportTaskStatus(taskId, statusDownloadCanceled);
                    // Below 20 the task is still in the peer's preparation phase, so the peer is
                    // told to stop; from 20 the local OSS download is running.
                    if (downTargetTask.getProgress() < 20) {
                        sendDownloadTaskInfo(downTargetTask);
                    }
                    downloadTasks.remove(downTargetTask);
                    if (downloadTasks.isEmpty()) {
                        if (isSender) {
                            hideTransferFragment();
                        }
                    } else if (isAllTransmitCompleted(type)) {
                        finishAllTasks(type);
                    } else {
                        removeFragmentTask(taskId);
                    }
                }
            }
            showToast2(Intl.INSTANCE.getString("upload.canceled"));
        }
    }

    /**
     * Hides the dialog at once and runs cancelAllTasks on a new thread, so the caller does not
     * wait for the jobs and futures to be cancelled.
     */
    public void deleteAllTasks() {
        Log.i("WyFileTransfer", "deleteAllTask");
        hideTransferFragment();
        new Thread(this::cancelAllTasks).start();
    }

    /**
     * Refused while the dialog shows downloads. Otherwise a NoticeDialog2 is shown on the main
     * thread, and its choice is passed to openFilePicker as the gallery flag.
     */
    public void openFileSelector() {
        if (transferFragment != null && transferFragment.isDialogShowing() && transferFragment.getMode() == 1) {
            showToast2(Intl.INSTANCE.getString("file.transfer.not.support.upload"));
            return;
        }
        NoticeDialog2 dialog = new NoticeDialog2();
        dialog.setListener(this::openFilePicker);
        mainHandler.post(() -> showFileTaskDialog(dialog));
    }

    /**
     * Ends every transfer after a disconnect. Pending timeout checks are cancelled, and each
     * unfinished task is marked as a client failure and refreshed. The shared pool is then shut
     * down with shutdownNow, which interrupts worker threads; the runnables' sleep loops treat
     * that interruption as a service failure.
     */
    public void stopAllTasks() {
        Log.e("WyFileTransfer", "disconnected: stop task");
        if (downloadTasks != null && !downloadTasks.isEmpty()) {
            for (int i = 0; i < downloadTasks.size(); i++) {
                LegacyUploadTask task = (LegacyUploadTask) downloadTasks.get(i);
                ScheduledFuture<?> timeoutFuture = timeoutFutures.get(task.getTaskId());
                if (timeoutFuture != null && !timeoutFuture.isDone()) {
                    timeoutFuture.cancel(false);
                    timeoutFutures.remove(task.getTaskId());
                }
                if (!task.isFinished()) {
                    task.setUploadId("client");
                    notifyTaskUpdate(1, task.getTaskId(), null);
                    notifyTransferError("client");
                }
            }
            if (transferExecutor != null) {
                transferExecutor.shutdownNow();
            }
        }
        if (uploadTasks != null && !uploadTasks.isEmpty()) {
            for (int i = 0; i < uploadTasks.size(); i++) {
                UploadTask task = (UploadTask) uploadTasks.get(i);
                ScheduledFuture<?> timeoutFuture = timeoutFutures.get(task.getTaskId());
                if (timeoutFuture != null && !timeoutFuture.isDone()) {
                    timeoutFuture.cancel(false);
                    timeoutFutures.remove(task.getTaskId());
                }
                if (!task.isFinished()) {
                    task.setUploadId("client");
                    notifyTaskUpdate(0, task.getTaskId(), null);
                    notifyTransferError("client");
                }
            }
            if (transferExecutor != null) {
                transferExecutor.shutdownNow();
            }
        }
    }

    /**
     * The next OnFilesReady then fetches the clipboard config again.
     */
    public void resetState() {
        ossState = -1;
    }

    public CopyOnWriteArrayList<UploadTaskHandle> getUploadTaskList() {
        return uploadTasks;
    }

    public CopyOnWriteArrayList<UploadTaskHandle> getDownloadTaskList() {
        return downloadTasks;
    }

    /**
     * The upload list is searched first, then the download list; an unknown id is ignored. The
     * stored status is read by the runnables' polling loops.
     */
    public final void resumeTransfer(String taskId, int status) {
        Log.i("WyFileTransfer", "resumeTransfer taskId:" + taskId + " status:" + status);
        UploadTask uploadTask = findUploadTask(taskId);
        LegacyUploadTask downloadTask;
        if (uploadTask != null) {
            uploadTask.setStatus(status);
        } else {
            downloadTask = findDownloadTask(taskId);
            if (downloadTask != null) {
                downloadTask.setStatus(status);
            }
        }
    }

    //通知客户端OSS任务状态相关
    public final void reportTaskStatus(String taskId, int status) {
        // Sends {"taskId", "status"} through bridge.showMessage under the class lock; the second
        // null check repeats the first inside the lock.
        if (bridge != null) {
            synchronized (FileTransferManager.class) {
                Map<String, Object> arg = new HashMap<>();
                arg.put("taskId", taskId);
                arg.put("status", status);
                JSONObject message = new JSONObject(arg);
                if (bridge != null) {
                    bridge.showMessage(message.toString());
                }
            }
        }
    }

    /**
     * Action 10 init request from this device to remoteDeviceId with an empty task. The peer's
     * Action 10 reply reaches handleTransferMessage, which then fetches the clipboard config.
     */
    @SuppressLint("HardwareIds")
    public final void sendInitRequest() {
        Map<String, Object> args = new HashMap<>();
        Map<String, String> sourceInfo = new HashMap<>();
        Map<String, String> targetInfo = new HashMap<>();
        Map<String, Object> fileInfo = new HashMap<>();

        sourceInfo.put("From", "Local");
        sourceInfo.put("Path", "");
        sourceInfo.put("DeviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        sourceInfo.put("Name", null);
        targetInfo.put("From", "Cloud");
        targetInfo.put("Path", "");
        targetInfo.put("Name", "");
        targetInfo.put("DeviceId", remoteDeviceId);
        fileInfo.put("TaskId", "");
        fileInfo.put("FileName", null);
        fileInfo.put("FileSize", null);
        fileInfo.put("SourcePath", null);
        fileInfo.put("TargetPath", null);
        fileInfo.put("FileType", null);
        fileInfo.put("FileMD5", null);
        fileInfo.put("TaskType", null);
        fileInfo.put("StartTime", null);
        fileInfo.put("EndTime", null);
        fileInfo.put("Extend", null);
        fileInfo.put("Status", 0);
        args.put("MsgId", "");
        args.put("Action", 10);
        args.put("ClientVersion", "7.5.1");
        args.put("ServerVersion", null);
        args.put("Completed", false);
        args.put("Progress", 0.0);
        args.put("Speed", 0);
        args.put("Success", false);
        args.put("ErrorCode", 0);
        args.put("ErrorMsg", "");
        args.put("TraceId", "");
        args.put("SpanId", "");
        args.put("RegionId", regionId);
        args.put("SourceInfo", sourceInfo);
        args.put("TargetInfo", targetInfo);
        args.put("FileInfo", fileInfo);

        JSONObject message = new JSONObject(args);
        bridge.onError(message.toString());
    }

    /**
     * The order of checks matters. A disabled share fails first, and a null shareMode then passes
     * with no further checks. "off" and "write" each fail with their own dialog text, and any
     * other mode passes.
     */
    public final boolean canShare() {
        if (!shareEnabled) {
            showDialog(Intl.INSTANCE.getString("file.share.failed"),
                    Intl.INSTANCE.getString("file.share.failed.content"),
                    Intl.INSTANCE.getString("got.it"));
            return false;
        }
        if (shareMode == null) {
            return true;
        }
        if ("off".equals(shareMode)) {
            showDialog(Intl.INSTANCE.getString("upload.failed"),
                    Intl.INSTANCE.getString("upload.failed.detail.content"),
                    Intl.INSTANCE.getString("got.it"));
            return false;
        }
        if ("write".equals(shareMode)) {
            showDialog(Intl.INSTANCE.getString("upload.failed"),
                    Intl.INSTANCE.getString("upload.failed.detail.content1"),
                    Intl.INSTANCE.getString("got.it"));
            return false;
        }
        return true;
    }

    /**
     * Sends one Action 4 entry per file in filesJson, all inside a single taskList array. Each
     * file is parsed into a throwaway UploadTask only to read its taskId and file path. On a JSON
     * error the stack trace is printed and nothing is sent.
     */
    @SuppressLint("HardwareIds")
    public final void sendUploadTaskList() {
        try {
            Map<String, Object> args = new HashMap<>();
            List<String> taskList = new ArrayList<>();
            if (filesJson != null) {
                for (int i = 0; i < filesJson.length(); i++) {
                    UploadTask task = new UploadTask();
                    task.parseTaskInfo(filesJson.getJSONObject(i));
                    Map<String, Object> map = new HashMap<>();
                    Map<String, String> sourceInfo = new HashMap<>();
                    Map<String, String> targetInfo = new HashMap<>();
                    Map<String, Object> fileInfo = new HashMap<>();
                    sourceInfo.put("From", "Local");
                    sourceInfo.put("Path", "");
                    sourceInfo.put("DeviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                    sourceInfo.put("Name", null);
                    targetInfo.put("From", "Cloud");
                    targetInfo.put("Path", "");
                    targetInfo.put("Name", "");
                    targetInfo.put("DeviceId", remoteDeviceId);
                    fileInfo.put("TaskId", task.getTaskId());
                    fileInfo.put("FileName", task.getFilePath());
                    fileInfo.put("FileSize", null);
                    fileInfo.put("SourcePath", null);
                    fileInfo.put("TargetPath", null);
                    fileInfo.put("FileType", null);
                    fileInfo.put("FileMD5", null);
                    fileInfo.put("TaskType", null);
                    fileInfo.put("StartTime", null);
                    fileInfo.put("EndTime", null);
                    fileInfo.put("Extend", null);
                    fileInfo.put("Status", 0);
                    map.put("MsgId", "");
                    map.put("Action", 4);
                    map.put("ClientVersion", "7.5.1");
                    map.put("ServerVersion", null);
                    map.put("Completed", false);
                    map.put("Progress", 0.0);
                    map.put("Speed", 0);
                    map.put("Success", false);
                    map.put("ErrorCode", 0);
                    map.put("ErrorMsg", "");
                    map.put("TraceId", "");
                    map.put("SpanId", "");
                    map.put("RegionId", regionId);
                    map.put("SourceInfo", sourceInfo);
                    map.put("TargetInfo", targetInfo);
                    map.put("FileInfo", fileInfo);
                    // Entries are added as strings, matching how onReceiveStringData reads
                    // taskList entries with optString before parsing them.
                    taskList.add(new JSONObject(map).toString());
                }
            }
            args.put("taskList", taskList);
            JSONObject message = new JSONObject(args);
            bridge.onError(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a batch of Action 4 replies. Reply i adds a target path and, together with filesJson
     * entry i, a new UploadTask. If filesJson has fewer entries, getJSONObject throws, and the
     * wrapped RuntimeException reaches onReceiveStringData's catch.
     */
    public final void handleUploadTaskList(JSONArray taskList) {
        Log.i("WyFileTransfer", "parseDate Action: 4 --parse upload data");
        try {
            CopyOnWriteArrayList<UploadTaskHandle> transferTasks = new CopyOnWriteArrayList<>();
            for (int i = 0; i < taskList.length(); i++) {
                JSONObject jsonObject = new JSONObject(taskList.optString(i));
                JSONObject targetInfo = jsonObject.optJSONObject("TargetInfo");
                JSONObject fileInfo = jsonObject.optJSONObject("FileInfo");
                if (targetPaths == null) {
                    targetPaths = new ArrayList<>();
                }
                Map<String, String> targetMap = new HashMap<>();
                targetMap.put("taskId", fileInfo.optString("TaskId"));
                targetMap.put("targetPath", targetInfo.optString("Path"));
                targetPaths.add(targetMap);
                if (filesJson != null && filesJson.getJSONObject(i) != null) {
                    UploadTask task = new UploadTask();
                    task.parseTaskInfo(filesJson.getJSONObject(i));
                    task.setTraceKey(remoteDeviceId);
                    transferTasks.add(task);
                }
            }

            uploadTasks.addAll(transferTasks);
            Log.i("WyFileTransfer", "init shared files size: " + uploadTasks.size() + " this size: " + transferTasks.size());
            // For the first batch, the credentials of the first new task fill the shared fields
            // and the client is built asynchronously; createFragmentSetup then starts the uploads
            // for a sender. Later batches join an open dialog or open a new one in upload mode.
            if (ossClient == null) {
                UploadTask task = (UploadTask) (transferTasks.get(0));
                ossEndpoint = task.getOssConfig().getEndpoint();
                accessKeyId = task.getOssConfig().getAccessKeyId();
                accessKeySecret = task.getOssConfig().getAccessKeySecret();
                stsToken = task.getOssConfig().getStsToken();
                expireTime = task.getOssConfig().getExpireTime();
                initOssClientAsync();
            } else if (transferFragment != null && transferFragment.isDialogShowing()) {
                startTasks(0, transferTasks);
                transferFragment.addItems(transferTasks);
            } else {
                transferMode = 0;
                createFragment(0);
                startTasks(0, uploadTasks);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized on the instance, so peer messages are handled one at a time. Action picks the
     * branch, and every exception, including parse errors, is logged.
     */
    public final synchronized void handleTransferMessage(JSONObject jsonObject) {
        try {
            Log.i("WyFileTransfer", "parseDate Action: " + jsonObject.optInt("Action"));
            // Action 10 is the init reply. On Success, a ServerVersion above 1 tells the config
            // fetch to wait before download: "2" gives true, while "1" or a missing value gives
            // false. A non-numeric value throws into the catch, so no fetch is made.
            if (10 == jsonObject.optInt("Action")) {
                boolean needWaitBeforeDownload = false;
                if (jsonObject.optBoolean("Success", false)) {
                    int serverVer = Integer.parseInt(jsonObject.optString("ServerVersion", "0"));
                    needWaitBeforeDownload = serverVer > 1;
                }
                FileTransferTraceMgr.traceSuccess(
                        FileTransferTraceMgr.FunctionEvent.InitFileTransfer, remoteDeviceId);
                FileTransferService.INSTANCE.getClipboardConfig(regionId, accelerated, needWaitBeforeDownload, null,
                        new ResponseHandler(this), RequestErrorHandler.instance);

            } else if (1 == jsonObject.optInt("Action")) {
                String taskId = jsonObject.optJSONObject("FileInfo").optString("TaskId");
                LegacyUploadTask task = findDownloadTask(taskId);
                if (task == null) {
                    Log.e("WyFileTransfer", "receiveStringData download not find task : taskId-->" + taskId);
                    return;
                }
                if (jsonObject.optBoolean("Success")) {
                    if (task.isFinished()) {
                        return;
                    }
                    ScheduledFuture<?> timeoutFuture = timeoutFutures.get(taskId);
                    if (timeoutFuture != null && !timeoutFuture.isDone()) {
                        timeoutFuture.cancel(false);
                        timeoutFutures.remove(taskId);
                        Log.i("WyFileTransfer", "Cancelled timeout detection for task: " + taskId);
                    }
                    // The peer's Progress is scaled into 0–20 and truncated by the int cast: 0.5
                    // shows as 10 and 0.49 as 9.
                    double progress = jsonObject.optDouble("Progress") * 20;
                    Log.i("WyFileTransfer", "onReceiveStringData UPLOAD_FILE_FROM_OSS taskId: " + taskId + ", isImageUploaded:" + task.started + ", progress:" + progress);
                    task.setProgress((int) progress);
                    notifyTaskUpdate(1, taskId, null);
                    if (jsonObject.optBoolean("Completed")) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("event", "OnGetDownloadInfo");
                        params.put("taskId", taskId);
                        bridge.trackEvent("FileShareEvent", params);
                    }
                } else {
                    // A failure reply marks the task as a service failure and resets its progress.
                    Log.e("WyFileTransfer", "onReceiveStringData DOWNLOAD_FILE_FROM_OSS error: " + jsonObject);
                    FileTransferTraceMgr.traceSuccessDetails(
                            FileTransferTraceMgr.FunctionEvent.FileTransferFailed,
                            "GuestDownloadFailed", remoteDeviceId + "_" + taskId);
                    task.setUploadId("service");
                    task.setProgress(0);
                    notifyTransferError("service");
                    notifyTaskUpdate(1, taskId, null);
                }
            } else if (4 == jsonObject.optInt("Action")) {
                JSONObject targetInfo = jsonObject.optJSONObject("TargetInfo");
                JSONObject fileInfo = jsonObject.optJSONObject("FileInfo");
                if (targetPaths == null) {
                    targetPaths = new ArrayList<>();
                }
                Map<String, String> targetMap = new HashMap<>();
                targetMap.put("taskId", fileInfo.optString("TaskId"));
                targetMap.put("targetPath", targetInfo.optString("Path"));
                targetPaths.add(targetMap);
                if (targetPaths.size() < filesJson.length()) {
                    Log.i("WyFileTransfer", "init shared file index: " + targetPaths.size());
                    return;
                }

                CopyOnWriteArrayList<UploadTaskHandle> transferTasks = new CopyOnWriteArrayList<>();
                if (filesJson != null) {
                    for (int i = 0; i < filesJson.length(); i++) {
                        UploadTask task = new UploadTask();
                        task.parseTaskInfo(filesJson.getJSONObject(i));
                        task.setTraceKey(remoteDeviceId);
                        transferTasks.add(task);
                    }
                }

                uploadTasks.addAll(transferTasks);
                Log.i("WyFileTransfer", "init shared files size: " + uploadTasks.size() + " this size: " + transferTasks.size());
                if (ossClient == null) {
                    UploadTask task = (UploadTask) (transferTasks.get(0));
                    ossEndpoint = task.getOssConfig().getEndpoint();
                    accessKeyId = task.getOssConfig().getAccessKeyId();
                    accessKeySecret = task.getOssConfig().getAccessKeySecret();
                    stsToken = task.getOssConfig().getStsToken();
                    expireTime = task.getOssConfig().getExpireTime();
                    initOssClientAsync();
                } else if (transferFragment != null && transferFragment.isDialogShowing()) {
                    startTasks(0, transferTasks);
                    transferFragment.addItems(transferTasks);
                } else {
                    transferMode = 0;
                    createFragment(0);
                    startTasks(0, uploadTasks);
                }
            } else {
                // The remaining actions all name their task in FileInfo.TaskId. Action 0 reports
                // the peer fetching an uploaded file: Progress maps into 80–100, so 0.25 shows as
                // 85. Completed finishes the task, which also ends the upload runnable's wait
                // loop.
                String taskId = jsonObject.optJSONObject("FileInfo").optString("TaskId");
                if (jsonObject.optInt("Action") == 0) {
                    UploadTask task = findUploadTask(taskId);
                    if (task == null) {
                        Log.e("WyFileTransfer", "receiveStringData upload not find task : taskId-->" + taskId);
                        return;
                    }
                    if (jsonObject.optBoolean("Success")) {
                        if (task.isFinished()) {
                            Log.i("WyFileTransfer", "receiveStringData upload task is completed: " + taskId);
                            return;
                        }
                        ScheduledFuture<?> timeoutFuture = timeoutFutures.get(taskId);
                        if (timeoutFuture != null && !timeoutFuture.isDone()) {
                            timeoutFuture.cancel(false);
                            timeoutFutures.remove(taskId);
                            Log.i("WyFileTransfer", "Cancelled timeout detection for task: " + taskId);
                        }
                        double progress = 80 + jsonObject.optDouble("Progress") * 20;
                        Log.i("WyFileTransfer", "onReceiveStringData DOWNLOAD_FILE_FROM_OSS taskId: " + taskId + ", isTaskCompleted:" + task.isFinished() + ", progress:" + progress);
                        task.setProgress((int) progress);
                        if (jsonObject.optBoolean("Completed")) {
                            FileTransferTraceMgr.traceSuccess(
                                    FileTransferTraceMgr.FunctionEvent.ClientUploadSuccess,
                                    remoteDeviceId + "_" + taskId);
                            FileTransferTraceMgr.traceSuccess(
                                    FileTransferTraceMgr.FunctionEvent.FileTransferSuccess,
                                    remoteDeviceId + "_" + taskId);
                            task.setFinished(true);
                        }
                        notifyTaskUpdate(0, taskId, null);
                    } else {
                        // The timeout is removed and cancelled. ErrorCode 2 is reported as a full
                        // disk; anything else is reported as a service failure.
                        ScheduledFuture<?> timeoutFuture = timeoutFutures.remove(taskId);
                        if (timeoutFuture != null) timeoutFuture.cancel(false);
                        Log.e("WyFileTransfer", "onReceiveStringData DOWNLOAD_FILE_FROM_OSS error: " + jsonObject);
                        FileTransferTraceMgr.traceSuccessDetails(
                                FileTransferTraceMgr.FunctionEvent.FileTransferFailed,
                                "GuestUploadFailed", remoteDeviceId + "_" + taskId);
                        if (jsonObject.optInt("ErrorCode") == 2) {
                            task.setUploadId("diskInsufficient");
                            notifyTransferError("diskInsufficient");
                        } else {
                            task.setUploadId("service");
                            notifyTransferError("service");
                        }
                        task.setProgress(0);
                        notifyTaskUpdate(0, taskId, null);
                    }
                } else if (12 == jsonObject.optInt("Action")) {
                    LegacyUploadTask task = findDownloadTask(taskId);
                    if (task == null) {
                        Log.e("WyFileTransfer", "receiveStringData download not find task : taskId-->" + taskId);
                        return;
                    }
                    if (task.isFinished()) {
                        return;
                    }
                    if (task.hasUploadId()) {
                        return;
                    }
                    if (jsonObject.optBoolean("Success")) {
                        task.stopped = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("WyFileTransfer", "parseDate error: " + e.getMessage());
        }
    }

    /**
     * Builds one OnFileDownload event from the Action 2 entries of a taskList; index is the
     * entry's position and count the list length. Files of 5,000,000,000 bytes or more, or of 0
     * bytes or less, are skipped, with one toast per kind per batch; an empty FileSize skips both
     * checks. The event goes out at the last index if anything was kept: with 3 entries and the
     * second too large, it lists 2 files.
     */
    public final void collectFileInfo(JSONObject jsonObject, int index, int count) {
        if (index == 0) {
            sizeTooLargeReported = false;
            sizeZeroReported = false;
            notifyParams =
                    new HashMap<String, Object>();
            selectedFiles =
                    new ArrayList<Map<String, Object>>();
            notifyParams.put("event",
                    "OnFileDownload");
        }

        JSONObject fileInfoEle = jsonObject.optJSONObject("FileInfo");

        if (!fileInfoEle.optString("FileSize").isEmpty()) {
            // A non-numeric FileSize throws NumberFormatException, which onReceiveStringData
            // catches, ending the batch without an event.
            if (Long.parseLong(fileInfoEle.optString("FileSize")) >=
                    Long.parseLong("5000000000")) {
                if (!sizeTooLargeReported) {
                    sizeTooLargeReported = true;
                    showToast2(Intl.INSTANCE
                            .getString("file.transfer.invalid.size"));
                }
                notifyCollectedFilesIfLast(index, count);
                return;
            }

            if (Long.parseLong(fileInfoEle.optString("FileSize")) <=
                    Long.parseLong("0")) {
                if (!sizeZeroReported) {
                    sizeZeroReported = true;
                    showToast2(
                            Intl.INSTANCE.getString("file.transfer.not.support.invalid.size.zero"));
                }
                notifyCollectedFilesIfLast(index, count);
                return;
            }
        }
        Map<String, Object> gestureFileInfo =
                new HashMap<String, Object>();
        gestureFileInfo.put("TaskId", "");
        gestureFileInfo.put("FileSize", fileInfoEle.optString("FileSize"));
        gestureFileInfo.put("FileName", fileInfoEle.optString("FileName"));
        gestureFileInfo.put("FileType", fileInfoEle.optString("FileType"));
        gestureFileInfo.put("SourcePath", fileInfoEle.optString("SourcePath"));
        gestureFileInfo.put("TargetPath", fileInfoEle.optString("TargetPath"));
        gestureFileInfo.put("Status", 0);
        selectedFiles.add(gestureFileInfo);

        if (index == count - 1 && !selectedFiles.isEmpty()) {
            notifyParams.put("files",
                    selectedFiles);

            notifyListener("FileShareEvent",
                    notifyParams);
        }
    }

    /**
     * Lets a skipped final entry still send the files gathered before it; nothing is sent when
     * every entry was skipped.
     */
    private void notifyCollectedFilesIfLast(int index, int count) {
        if (index == count - 1 && !selectedFiles.isEmpty()) {
            notifyParams.put("files", selectedFiles);
            notifyListener("FileShareEvent", notifyParams);
        }
    }

    /**
     * Emits an OnGetFileList event for the task; the OnGetFileList case of handleTransferEvent
     * passes a Status back to resumeTransfer.
     */
    public final void sendFileListEvent(String taskId) {
        Map<String, Object> args = new HashMap<>();
        args.put("event", "OnGetFileList");
        args.put("taskId", taskId);
        bridge.trackEvent("FileShareEvent", args);
    }

    /**
     * Sends the Action 1 request asking the cloud side to start a download, naming the OSS file
     * path and recordDir as the target. It then arms a 5-second check that fails the task unless
     * an Action 1 success reply cancels the check first.
     */
    @SuppressLint("HardwareIds")
    public final void sendStartUploadToImage(LegacyUploadTask task) {
        Map<String, Object> args = new HashMap<>();
        Map<String, String> sourceInfo = new HashMap<>();
        Map<String, String> targetInfo = new HashMap<>();
        Map<String, Object> fileInfo = new HashMap<>();
        sourceInfo.put("From", "Cloud");
        sourceInfo.put("Path", "");
        sourceInfo.put("DeviceId", task.getSourceInfo().getDeviceId());
        sourceInfo.put("Name", task.getSourceInfo().getName());
        targetInfo.put("From", "Local");
        targetInfo.put("Path", "");
        targetInfo.put("Name", task.getTargetInfo().getName());
        targetInfo.put("DeviceId", task.getTargetInfo().getDeviceId());
        fileInfo.put("TaskId", task.getTaskId());
        fileInfo.put("FileName", task.getFileInfo().getName());
        fileInfo.put("FileSize", task.getFileInfo().getSize());
        fileInfo.put("SourcePath", task.getSourceInfo().getPath());
        fileInfo.put("TargetPath", recordDir.getPath());
        fileInfo.put("FileType", task.getFileInfo().getType());
        fileInfo.put("FileMD5", "");
        fileInfo.put("TaskType", "DOWNLOAD");
        Date currentDate = new Date();
        fileInfo.put("StartTime", "");
        fileInfo.put("EndTime", "");
        fileInfo.put("Extend", "");
        fileInfo.put("Status", statusDownloadFailed);
        fileInfo.put("OssFilePath", task.getOssConfig().getFilePath());
        args.put("MsgId", "");
        args.put("Action", 1);
        args.put("ClientVersion", null);
        args.put("ServerVersion", null);
        args.put("Completed", false);
        args.put("Progress", 0.0);
        args.put("Speed", 0);
        args.put("Success", false);
        args.put("ErrorCode", 0);
        args.put("ErrorMsg", "");
        args.put("TraceId", "");
        args.put("SpanId", "");
        args.put("RegionId", task.getRegionId());
        args.put("SourceInfo", sourceInfo);
        args.put("TargetInfo", targetInfo);
        args.put("FileInfo", fileInfo);
        JSONObject message = new JSONObject(args);
        Log.i("WyFileTransfer", "sendStartUploadToImage： " + task.getFileInfo().getName());
        bridge.onError(message.toString());
        scheduleTimeoutCheck(task.getTaskId(), false);
    }

    /**
     * Action 12 stop message for an upload, carrying only the task id and the source and target
     * identities. deleteTask and cancelAllTasks send it once the peer is involved.
     */
    public final void sendUploadTaskInfo(UploadTask task) {
        Map<String, Object> args = new HashMap<>();
        Map<String, Object> sourceInfo = new HashMap<>();
        Map<String, Object> targetInfo = new HashMap<>();
        Map<String, Object> fileInfo = new HashMap<>();
        sourceInfo.put("From", task.getSourceInfo().getFrom());
        sourceInfo.put("Path", null);
        sourceInfo.put("DeviceId", task.getSourceInfo().getDeviceId());
        sourceInfo.put("Name", task.getSourceInfo().getName());
        targetInfo.put("From", task.getTargetInfo().getFrom());
        targetInfo.put("Path", null);
        targetInfo.put("Name", task.getTargetInfo().getName());
        targetInfo.put("DeviceId", task.getTargetInfo().getDeviceId());
        fileInfo.put("TaskId", task.getTaskId());
        fileInfo.put("FileName", null);
        fileInfo.put("FileSize", null);
        fileInfo.put("Status", 0);
        fileInfo.put("SourcePath", null);
        fileInfo.put("TargetPath", null);
        fileInfo.put("FileType", null);
        fileInfo.put("FileMD5", null);
        fileInfo.put("TaskType", null);
        fileInfo.put("StartTime", null);
        fileInfo.put("EndTime", null);
        args.put("MsgId", "");
        args.put("Action", 12);
        args.put("Completed", false);
        args.put("Progress", 0);
        args.put("Speed", 0);
        args.put("Success", false);
        args.put("ErrorCode", 0);
        args.put("ErrorMessage", "");
        args.put("TraceId", "");
        args.put("RegionId", task.getRegionId());
        args.put("SpanId", "");
        args.put("SourceInfo", sourceInfo);
        args.put("TargetInfo", targetInfo);
        args.put("FileInfo", fileInfo);
        JSONObject object = new JSONObject(args);
        Log.e("WyFileTransfer", "sendString: " + object);
        if (bridge != null) {
            bridge.onError(object.toString());
        }
    }

    /**
     * Download counterpart of sendUploadTaskInfo; it adds TaskType DOWNLOAD and an empty
     * OssFilePath.
     */
    public final void sendDownloadTaskInfo(LegacyUploadTask task) {
        Map<String, Object> args = new HashMap<>();
        Map<String, Object> sourceInfo = new HashMap<>();
        Map<String, Object> targetInfo = new HashMap<>();
        Map<String, Object> fileInfo = new HashMap<>();
        sourceInfo.put("From", task.getSourceInfo().getFrom());
        sourceInfo.put("Path", null);
        sourceInfo.put("DeviceId", task.getSourceInfo().getDeviceId());
        sourceInfo.put("Name", task.getSourceInfo().getName());
        targetInfo.put("From", task.getTargetInfo().getFrom());
        targetInfo.put("Path", null);
        targetInfo.put("Name", task.getTargetInfo().getName());
        targetInfo.put("DeviceId", task.getTargetInfo().getDeviceId());
        fileInfo.put("TaskId", task.getTaskId());
        fileInfo.put("FileName", null);
        fileInfo.put("FileSize", null);
        fileInfo.put("Status", 0);
        fileInfo.put("SourcePath", null);
        fileInfo.put("TargetPath", null);
        fileInfo.put("FileType", null);
        fileInfo.put("FileMD5", null);
        fileInfo.put("TaskType", "DOWNLOAD");
        fileInfo.put("StartTime", null);
        fileInfo.put("EndTime", null);
        fileInfo.put("OssFilePath", null);
        args.put("MsgId", "");
        args.put("Action", 12);
        args.put("Completed", false);
        args.put("Progress", 0);
        args.put("Speed", 0);
        args.put("Success", false);
        args.put("ErrorCode", 0);
        args.put("ErrorMessage", "");
        args.put("TraceId", "");
        args.put("RegionId", task.getRegionId());
        args.put("SpanId", "");
        args.put("SourceInfo", sourceInfo);
        args.put("TargetInfo", targetInfo);
        args.put("FileInfo", fileInfo);
        JSONObject object = new JSONObject(args);
        Log.e("WyFileTransfer", "sendString: " + object);
        if (bridge != null) {
            bridge.onError(object.toString());
        }
    }

    // 任务列表非空且全部完成时返回true
    public final boolean isAllTransmitCompleted(int type) {
        // The scan stops at the first unfinished task.
        boolean isAllCompleted = false;
        if (type == 0) {
            if (!uploadTasks.isEmpty()) {
                isAllCompleted = true;
                for (UploadTaskHandle task : uploadTasks) {
                    UploadTask uploadTask = (UploadTask) task;
                    if (!uploadTask.isFinished()) {
                        isAllCompleted = false;
                        break;
                    }
                }
            }
        } else {
            if (!downloadTasks.isEmpty()) {
                isAllCompleted = true;
                for (UploadTaskHandle task : downloadTasks) {
                    LegacyUploadTask downloadTask = (LegacyUploadTask) task;
                    if (!downloadTask.isFinished()) {
                        isAllCompleted = false;
                        break;
                    }
                }
            }
        }
        Log.d("WyFileTransfer", "checkAllCompleted allCompleted: " + isAllCompleted);
        return isAllCompleted;
    }

    /**
     * For a sender, the whole dialog is refreshed if it is showing, whatever type and taskId say.
     * Otherwise the task is looked up now and posted to the listener on the main thread, as a
     * progress change only for action "change_progress". Every caller here passes null, so
     * listeners receive status changes, and a task no longer listed arrives as null.
     */
    public final void notifyTaskUpdate(int type, String taskId, String action) {
        synchronized (FileTransferManager.class) {
            if (isSender) {
                if (transferFragment != null) {
                    if (transferFragment.isDialogShowing()) {
                        transferFragment.refreshItems();
                    }
                }
            } else {
                UploadTaskHandle task;
                if (type == 0) {
                    task = findUploadTask(taskId);
                } else {
                    task = findDownloadTask(taskId);
                }
                if ("change_progress".equals(action)) {
                    mainHandler.post(() -> dispatchProgress(type, task));
                } else {
                    mainHandler.post(() -> dispatchStatus(type, task));
                }
            }
        }
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    public final UploadTask findUploadTask(String taskId) {
        for (UploadTaskHandle task : uploadTasks) {
            UploadTask item = (UploadTask) task;
            if (item.getTaskId().equals(taskId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Download counterpart of findUploadTask.
     */
    public final LegacyUploadTask findDownloadTask(String taskId) {
        for (UploadTaskHandle task : downloadTasks) {
            LegacyUploadTask item = (LegacyUploadTask) task;
            if (item.getTaskId().equals(taskId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Closes a batch when either list still holds tasks. It hides the dialog and drops the client
     * so the next batch rebuilds it. It then clears both lists and targetPaths, shows a success
     * dialog worded by type, and dismisses the bridge. The runnables call it from pool threads;
     * the dialog is posted to the main thread.
     */
    public final void finishAllTasks(int type) {
        if (!uploadTasks.isEmpty() || !downloadTasks.isEmpty()) {
            hideTransferFragment();
            ossClient = null;
            if (targetPaths != null) {
                targetPaths.clear();
            }
            uploadTasks.clear();
            downloadTasks.clear();
            String message;
            message = type == 0 ? Intl.INSTANCE.getString("upload.sucessed.content") : Intl.INSTANCE.getString("download.sucessed.content");
            showDialog(Intl.INSTANCE.getString("upload.sucessed.title"), message, Intl.INSTANCE.getString("got.it"));

            if (bridge != null) {
                bridge.dismiss();
            }
        }
    }

    /**
     * true picks photos and videos with ACTION_PICK; false opens any document type. Both allow
     * multiple selection. If launching throws, ACTION_GET_CONTENT is tried once, without the
     * multiple-selection extra.
     */
    public final void openFilePicker(boolean openGallery) {
        Intent intent;
        if (openGallery) {
            Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK);
            choosePhotoIntent.setType("image/* video/*");
            choosePhotoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            intent = Intent.createChooser(choosePhotoIntent, "选择视频或者图片");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        if (filePickerLauncher != null) {
            try {
                filePickerLauncher.launch(intent);
            } catch (Exception e) {
                Log.e("WyFileTransfer", "openFileManager: ACTION_GET_CONTENT" + e.getMessage());
                Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT); // 强制文件选择器
                intent2.setType("*/*");
                intent2.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    filePickerLauncher.launch(intent2);
                } catch (Exception e2) {
                    Log.e("WyFileTransfer", "openFileManager: " + e2.getMessage());
                }
            }
        } else {
            Log.e("WyFileTransfer", "openFileManager: invalid fileLauncher!!");
        }
    }

    /**
     * Turns a picker result into one OnNewFilesSelected event. targetPaths is cleared so the
     * Action 4 replies for the new batch are counted from zero. More than 10 files rejects the
     * whole selection, as does any file of 5,000,000,000 bytes or more or of 0 bytes or less: with
     * 3 files and the second empty, only a toast appears.
     */
    public final void onFilesPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                if (targetPaths != null) {
                    targetPaths.clear();
                }
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // 处理多个文件的情况
                    int count = clipData.getItemCount();
                    // The count limit is checked before any file size is read.
                    if (count > 10) {
                        showToast2(Intl.INSTANCE.getString("file.transfer.invalid.max.file.num"));
                        return;
                    }
                    Map<String, Object> params = new HashMap<>();
                    List<Map<String, Object>> selectedFiles = new ArrayList<>();
                    params.put("event", "OnNewFilesSelected");
                    params.put("scene", "TRANSFER");
                    for (int i = 0; i < count; i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        // A size that cannot be read comes back as -1 and is rejected with the
                        // zero-size toast.
                        long fileSize = getFileSize(activity, uri);
                        if (fileSize >= Long.parseLong("5000000000")) {
                            showToast2(Intl.INSTANCE.getString("file.transfer.invalid.size"));
                            return;
                        }
                        if (fileSize <= Long.parseLong("0")) {
                            showToast2(Intl.INSTANCE.getString("file.transfer.not.support.invalid.size.zero"));
                            return;
                        }
                        Map<String, Object> fileInfo = new HashMap<>();
                        fileInfo.put("uri", uri.toString());
                        fileInfo.put("name", getFileName(activity, uri));
                        fileInfo.put("size", fileSize);
                        fileInfo.put("type", getMimeCategory(activity, uri));
                        selectedFiles.add(fileInfo);
                    }
                    params.put("files", selectedFiles);
                    notifyListener("FileShareEvent", params);
                } else {
                    // 处理单个文件的情况
                    Uri uri = data.getData();
                    if (uri != null) {
                        long fileSize = getFileSize(activity, uri);
                        if (fileSize >= Long.parseLong("5000000000")) {
                            showToast2(Intl.INSTANCE.getString("file.transfer.invalid.size"));
                            return;
                        }
                        if (fileSize <= Long.parseLong("0")) {
                            showToast2(Intl.INSTANCE.getString("file.transfer.not.support.invalid.size.zero"));
                            return;
                        }
                        Map<String, Object> params = new HashMap<>();
                        List<Map<String, Object>> selectedFiles = new ArrayList<>();
                        params.put("event", "OnNewFilesSelected");
                        params.put("scene", "TRANSFER");
                        Map<String, Object> fileInfo = new HashMap<>();
                        fileInfo.put("uri", uri.toString());
                        fileInfo.put("name", getFileName(activity, uri));
                        fileInfo.put("size", fileSize);
                        fileInfo.put("type", getMimeCategory(activity, uri));
                        selectedFiles.add(fileInfo);
                        params.put("files", selectedFiles);
                        notifyListener("FileShareEvent", params);
                    }
                }
            }
        }
    }

    /**
     * Content URIs use the provider's DISPLAY_NAME, and file URIs the text after the last slash.
     * Other schemes, a missing column and query errors give an empty string.
     */
    public final String getFileName(Context context, Uri uri) {
        String result = "";
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (idx >= 0) {
                                result = cursor.getString(idx);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.e("WyFileTransfer", "getUriFileName exception " + e.getMessage());
            }
        } else if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) {
                result = path.substring(path.lastIndexOf('/') + 1);
            } else {
                result = uri.getLastPathSegment();
            }
        }
        return result;
    }

    // 根据MIME类型区分图片、视频和普通文件
    public final String getMimeCategory(Context context, Uri uri) {
        // Only the image/ and video/ prefixes are told apart; an unknown or null type gives
        // "file".
        ContentResolver cr = context.getContentResolver();
        String mime = cr.getType(uri);
        if (mime != null) {
            if (mime.startsWith("image/")) return "image";
            if (mime.startsWith("video/")) return "video";
        }
        return "file";
    }

    /**
     * 获取文件大小（字节为单位），查询失败时返回-1
     */
    public final long getFileSize(Context context, Uri uri) {
        // A query failure is logged and leaves size at -1, which onFilesPicked rejects as a
        // zero-size file.
        Cursor cursor = null;
        long size = -1;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        } catch (Exception e) {
            Log.e("WyFileTransfer", "sharing file size error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    /**
     * Runs on the main thread through mainHandler.
     */
    private void showFileTaskDialog(NoticeDialog2 dialog) {
        dialog.showNotice(bridge, fragmentManager);
    }

    private void showTransferFragment() {
        transferFragment.showForHost(bridge, fragmentManager);
    }

    /**
     * Dismisses any current dialog, then builds a new one in the given mode and posts its display
     * to the main thread.
     */
    public final void createFragment(int mode) {
        if (transferFragment != null) {
            transferFragment.dismiss();
            transferFragment = null;
        }

        transferFragment = new DesktopUploadDialog(mode);
        mainHandler.post(this::showTransferFragment);
    }

    /**
     * Reached only through hideTransferFragment's post, so dismissNow runs on the main thread.
     */
    private void dismissFragment() {
        if (transferFragment != null) {
            transferFragment.dismissNow();
            transferFragment = null;
        }
    }

    /**
     * Sends the Action 0 message telling the peer that an uploaded file is ready. The target path
     * comes from targetPaths, where the last entry for this task wins, and falls back to the
     * task's own target path when none is found or it is empty.
     */
    @SuppressLint("SimpleDateFormat")
    public final void notifyGuestDownload(UploadTask task) {
        if (bridge != null) {
            synchronized (FileTransferManager.class) {
                Log.i("WyFileTransfer", "notifyGuestDownload task: " + task.getTaskId());
                String targetPath = "";
                for (int i = 0; i < targetPaths.size(); i++) {
                    if (targetPaths.get(i).get("taskId").equals(task.getTaskId())) {
                        targetPath = targetPaths.get(i).get("targetPath");
                        Log.i("WyFileTransfer", "targetPath: " + targetPaths.get(i).get("targetPath"));
                    }
                }
                Map<String, Object> args = new HashMap<>();
                Map<String, String> sourceInfo = new HashMap<>();
                Map<String, String> targetInfo = new HashMap<>();
                Map<String, Object> fileInfo = new HashMap<>();
                sourceInfo.put("From", task.getSourceInfo().getFrom());
                sourceInfo.put("Path", task.getSourceInfo().getPath());
                sourceInfo.put("DeviceId", task.getSourceInfo().getDeviceId());
                sourceInfo.put("Name", task.getSourceInfo().getName());
                targetInfo.put("From", task.getTargetInfo().getFrom());
                targetInfo.put("Path",
                        (targetPath == null || targetPath.isEmpty()) ? task.getTargetInfo().getPath() : targetPath);
                targetInfo.put("Name", task.getTargetInfo().getName());
                targetInfo.put("DeviceId", task.getTargetInfo().getDeviceId());
                fileInfo.put("TaskId", task.getTaskId());
                fileInfo.put("FileName", task.getFileInfo().getName());
                fileInfo.put("FileSize", task.getFileInfo().getSize());
                fileInfo.put("Status", statusUploaded);
                fileInfo.put("SourcePath", task.getSourceInfo().getPath());
                fileInfo.put("TargetPath",
                        (targetPath == null || targetPath.isEmpty()) ? task.getTargetInfo().getPath() : targetPath);
                fileInfo.put("FileType", task.getFileInfo().getType());
                fileInfo.put("FileMD5", null);
                fileInfo.put("TaskType", "UPLOADED");
                Date currentDate = new Date();
                fileInfo.put("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate));
                fileInfo.put("EndTime", null);
                args.put("Action", 0);
                fileInfo.put("ErrorCode", 0);
                fileInfo.put("ErrorMessage", "");
                fileInfo.put("MsgId", "");
                fileInfo.put("Speed", 0);
                fileInfo.put("Progress", 0.0);
                fileInfo.put("Completed", false);
                fileInfo.put("Success", false);
                args.put("SourceInfo", sourceInfo);
                args.put("TargetInfo", targetInfo);
                args.put("FileInfo", fileInfo);
                args.put("RegionId", task.getRegionId());
                args.put("SpanId", "");
                JSONObject message = new JSONObject(args);
                // The check is armed before sending, so a reply that arrives at once finds a
                // future to cancel.
                scheduleTimeoutCheck(task.getTaskId(), false);
                bridge.onError(message.toString());
            }
        }
    }

    /**
     * Arms a 5-second check for a task and maps it under taskId, replacing any earlier mapping
     * without cancelling it. When it fires, it removes its entry and then either resends through
     * renewTimeout or fails the task. renewTimeout resends through notifyGuestDownload, which arms
     * a plain check, so a resumed upload gets one resend and then fails if the peer stays silent
     * for another 5 seconds.
     */
    public final void scheduleTimeoutCheck(String taskId, boolean isRenew) {
        ScheduledFuture<?> timeoutFuture = timeoutScheduler.schedule(() -> {
            timeoutFutures.remove(taskId);
            if (isRenew) {
                renewTimeout(taskId);
            } else {
                onTaskTimeout(taskId);
            }
        }, 5, TimeUnit.SECONDS);
        timeoutFutures.put(taskId, timeoutFuture);
        Log.i("WyFileTransfer", "Started timeout detection for task: " + taskId);
    }

    /**
     * Fails the task in the current mode's list as a service error, resets its progress and
     * refreshes it, unless the task has already finished.
     */
    public final void onTaskTimeout(String taskId) {
        Log.i("WyFileTransfer", "Timeout occurred for task: " + taskId);
        if (transferMode == 0) {
            UploadTask task = findUploadTask(taskId);
            if (task != null && !task.isFinished()) {
                task.setUploadId("service");
                task.setProgress(0);
                notifyTransferError("service");
                notifyTaskUpdate(0, taskId, null);
                if (bridge != null) {
                    Log.i("WyFileTransfer", "Notified timeout for task: " + taskId);
                }
            }
        } else if (transferMode == 1) {
            LegacyUploadTask task = findDownloadTask(taskId);
            if (task != null && !task.isFinished()) {
                task.setUploadId("service");
                task.setProgress(0);
                notifyTransferError("service");
                notifyTaskUpdate(1, taskId, null);
                if (bridge != null) {
                    Log.i("WyFileTransfer", "Notified timeout for task: " + taskId);
                }
            }
        }
    }

    public final void renewTimeout(String taskId) {
        // 超时后重新通知接收端
        Log.i("WyFileTransfer", "renew timeout, resend msg,task: " + taskId);
        // Only upload mode resends, and only for a task that is unfinished and for which
        // hasUploadId is false.
        if (transferMode == 0) {
            UploadTask task = findUploadTask(taskId);
            if (task != null && !task.isFinished() && !task.hasUploadId()) {
                notifyGuestDownload(task);
            }
        }
    }

    /**
     * Cancels every unfinished task using the same thresholds as deleteTask. Uploads below 80 and
     * downloads at 20 or above have their OSS job and Future cancelled locally; the others, which
     * the peer is handling, get an Action 12 stop message instead. Each task is flagged cancelled,
     * which ends the runnables' wait loops. The lists are then cleared and the client is dropped.
     */
    private void cancelAllTasks() {
        if (!uploadTasks.isEmpty()) {
            for (UploadTaskHandle item : uploadTasks) {
                UploadTask task = (UploadTask) item;
                if (!task.isFinished()) {
                    if (task.getProgress() < 80) {
                        if (task.getJob() != null) {
                            task.getJob().cancel();
                            task.setJob(null);
                        }
                        if (task.getPendingFuture() != null) {
                            if (!task.getPendingFuture().isDone()) {
                                task.getPendingFuture().cancel(true);
                            }
                            task.setPendingFuture(null);
                        }
                    } else {
                        sendUploadTaskInfo(task);
                    }
                    task.setCancelled(true);
                }
            }
            uploadTasks.clear();
            targetPaths.clear();
        }
        if (!downloadTasks.isEmpty()) {
            for (UploadTaskHandle item : downloadTasks) {
                LegacyUploadTask task = (LegacyUploadTask) item;
                if (!task.isFinished()) {
                    if (task.getProgress() >= 20) {
                        if (task.getJob() != null) {
                            task.getJob().cancel();
                            task.setJob(null);
                        }
                        if (task.getPendingFuture() != null) {
                            if (!task.getPendingFuture().isDone()) {
                                task.getPendingFuture().cancel(true);
                            }
                            task.setPendingFuture(null);
                        }
                    } else {
                        sendDownloadTaskInfo(task);
                    }
                    task.setCancelled(true);
                }
            }
            downloadTasks.clear();
        }

        if (ossClient != null) {
            ossClient = null;
        }
    }

    /**
     * Only a sender's dialog has rows to remove, and the dialog must exist at this point.
     */
    public final void removeFragmentTask(String taskId) {
        if (isSender) {
            transferFragment.removeItem(taskId);
        }
    }

    /**
     * A dialog that has been added is dismissed on the main thread; one never added is simply
     * forgotten.
     */
    public final void hideTransferFragment() {
        if (transferFragment != null) {
            if (transferFragment.isAdded()) {
                mainHandler.post(this::dismissFragment);
            } else {
                transferFragment = null;
            }
        }
    }

    /**
     * The dialog is shown first and its texts are set afterwards.
     */
    private void showAlertDialog(String title, String message, String btn) {
        final NoticeDialog dialog = new NoticeDialog();
        dialog.showWithHost(bridge, fragmentManager);
        dialog.setSecondaryHidden(true);
        dialog.setTitleText(title);
        dialog.setContentText(message);
        dialog.setPrimaryButtonText(btn);
    }

    /**
     * Posts to the main thread so pool threads can call it.
     */
    public final void showDialog(String title, String message, String btn) {
        mainHandler.post(() -> showAlertDialog(title, message, btn));
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the main thread so worker threads can show toasts.
     */
    public final void showToast2(String message) {
        mainHandler.post(() -> showToast(message));
    }

    /**
     * Maps the failure kind to dialog text; "client" and unknown kinds share the same text.
     */
    private void showUploadFailedDialog(String type) {
        failureDialog
                .showWithHost(bridge, fragmentManager);
        failureDialog.setSecondaryHidden(true);
        failureDialog
                .setTitleText(Intl.INSTANCE.getString("upload.failed"));
        String content;
        if (type.equals("client")) {
            content = Intl.INSTANCE.getString("upload.failed.detail.content2");
        } else if (type.equals("service")) {
            content = Intl.INSTANCE.getString("upload.failed.detail.content3");
        } else if (type.equals("diskInsufficient")) {
            content = Intl.INSTANCE.getString("file.transfer.error.disk.full");
        } else {
            content = Intl.INSTANCE.getString("upload.failed.detail.content2");
        }
        failureDialog
                .setContentText(content);

        failureDialog
                .setPrimaryButtonText(Intl.INSTANCE.getString("got.it"));
    }

    /**
     * No dialog appears while the transfer dialog is showing or while the shared failure dialog is
     * already up. Otherwise the shared dialog is created if needed and shown on the main thread.
     */
    public final void notifyTransferError(String type) {
        if (transferFragment != null) {
            if (transferFragment.isDialogShowing()) {
                return;
            }
        }
        if (failureDialog != null) {
            if (failureDialog.isDialogShowing()) {
                return;
            }
        } else {
            failureDialog = new NoticeDialog();
        }
        mainHandler.post(() -> showUploadFailedDialog(type));
    }

    /**
     * Applies to senders only. A non-empty message is shown as it is. For an empty one, the code
     * picks the text: "Unknown" shows nothing, "Client.Permission" a localized text,
     * "TasksExceedLimit" the code itself, and anything else an empty body.
     */
    public final void showShareError(String code, String message) {
        if (!isSender) {
            return;
        }
        String content = message;
        String title = Intl.INSTANCE.getString("file.share.failed");
        if (message.isEmpty()) {
            switch (code) {
                case "Unknown":
                    return;
                case "Client.Permission":
                    content = Intl.INSTANCE.getString("file.share.failed.no.permission");
                    break;
                case "TasksExceedLimit":
                    content = "TasksExceedLimit";
                    break;
                default:
                    content = "";
                    break;
            }
        }
        showDialog(title, content, Intl.INSTANCE.getString("got.it"));
    }

    public final void notifyListener(String event, Map<String, Object> params) {
        // The event is dropped silently when no bridge is set.
        if (bridge != null) {
            bridge.trackEvent(event, params);
        }
    }

    /**
     * 传输进度与状态监听接口
     */
    public interface TransferListener {
        /**
         * Called on the main thread through mainHandler for non-sender hosts. The task is null
         * when it was no longer listed at lookup time.
         */
        void onProgressChanged(int type, UploadTaskHandle task);

        void onStatusChanged(int type, UploadTaskHandle task);
    }

    // 查询服务端的任务信息，用于恢复任务状态
    public final void reportTaskType(String taskId, String type) {
        // Asks the service for up to 200 TRANSFER-scene files of the given type; the callback is
        // built with this task's id and type.
        FileTransferService.INSTANCE.describeTransferFiles(regionId, remoteDeviceId, type, null, null, 200, "TRANSFER", null, new DescribeTransferCallback(this, taskId, type), RequestErrorLogger.instance);
    }

    public final void applyClipboardConfig(ClipboardConfig config) {
        // Sets ossState from the config and enables or disables the bridge to match, then replays
        // a parked OnFilesReady message.
        int state = ossState = config.getEnableOssTransfer().booleanValue() ? 1 : 0;
        if (bridge != null) {
            bridge.setEnabled(state != 0);
        }
        if (pendingConfigMessage != null && !pendingConfigMessage.isEmpty()) {
            handleTransferEvent(pendingConfigMessage);
            pendingConfigMessage = "";
        }
    }

    /**
     * Kotlin-facing wrapper that returns null where Unit is expected.
     */
    private Unit handleClipboardConfig(ClipboardConfig config) {
        Log.e("WyFileTransfer", "get clipboard config success: " + config.getEnableOssTransfer());
        applyClipboardConfig(config);
        return null;
    }

    public Unit onClipboardConfigLoaded(ClipboardConfig config) {
        handleClipboardConfig(config);
        return null;
    }

    /**
     * Errors are only logged, so ossState stays -1 and a parked message remains parked.
     */
    public static Unit onClipboardConfigError(RequestError error) {
        Log.e("WyFileTransfer", "get clipboard config error: " + error.toString());
        return null;
    }

    /**
     * Finds the server entry for taskId and copies its status to the matching task. "UPLOAD" looks
     * in uploadTasks and any other type in downloadTasks. An upload entry with no local task
     * continues the scan, and the first status applied ends it.
     */
    private Unit applyTaskInfo(String taskId, String type, FileList fileList) {
        if (fileList != null && fileList.getFiles() != null && !fileList.getFiles().isEmpty()) {
            for (FileInfo fileInfo : fileList.getFiles()) {
                if (fileInfo.getTaskId().equals(taskId)) {
                    int status = fileInfo.getStatus();
                    Log.i("WyFileTransfer", "getTaskInfo status: " + status);
                    if (type.equals("UPLOAD")) {
                        UploadTask uploadTask = findUploadTask(taskId);
                        if (uploadTask != null) {
                            uploadTask.setStatus(status);
                            return null;
                        }
                        continue;
                    }
                    LegacyUploadTask downloadTask = findDownloadTask(taskId);
                    if (downloadTask != null) {
                        downloadTask.setStatus(status);
                        return null;
                    }
                }
            }
            return null;
        }
        return null;
    }

    public Unit onTaskInfoLoaded(String taskId, String type, FileList fileList) {
        applyTaskInfo(taskId, type, fileList);
        return null;
    }

    /**
     * Errors are ignored, so a task waiting for this status keeps polling.
     */
    public static Unit onTaskInfoError(RequestError error) {
        return null;
    }

    /**
     * Uploads one file in parts through the OSS resumable API, with recordDir as the request's
     * record directory. run first chooses between a plain upload and the resume path.
     */
    public class ResumableUploadRunnable implements Runnable {
        public boolean paused = false;
        public final UploadTask task;
        public final String localPath;

        public ResumableUploadRunnable(UploadTask task) {
            this.task = task;
            this.localPath = recordDir.getAbsolutePath();
        }

        /**
         * Uses the shared client or builds one, reports the uploading status and blocks in
         * resumableUpload. After success it reports uploaded, then keeps the pool thread in a 300
         * ms sleep loop until the task is cancelled, finished by the peer's Action 0 reply, or
         * failed by a timeout. Client and service exceptions mark the matching failure and report
         * statusFailed; any other exception marks a service failure without reporting a status.
         */
        public final void uploadToOss() {
            OSSClient client = ossClient != null ? ossClient : createNewOssClient();
            try {
                reportTaskStatus(task.getTaskId(), statusUploading);
                Uri uri = Uri.parse(task.getFileInfo().getUri());
                ResumableUploadRequest request = new ResumableUploadRequest(task.getOssConfig().getBucketName(), task.getOssConfig().getFilePath(), uri, localPath);
                // Parts already uploaded are kept when the request is cancelled.
                request.setDeleteUploadOnCancelling(Boolean.FALSE);
                request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                    // The local upload fills 0–80: 50 MB of 200 MB gives 80*50/200 = 20, computed
                    // in long before dividing. Updates stop once hasUploadId is true, and the UI
                    // is notified only when the integer value changes. This callback also records
                    // which task is currently reporting progress.
                    @Override
                    public synchronized void onProgress(ResumableUploadRequest uploadRequest, long currentSize, long totalSize) {
                        if (task.hasUploadId()) {
                            return;
                        }
                        currentTaskId = task.getTaskId();
                        int progress = (int) (80 * currentSize / totalSize);
                        task.uploadedBytes = currentSize;
                        task.setTotalBytes(totalSize);
                        if (progress != task.getProgress()) {
                            task.setProgress(progress);
                            notifyTaskUpdate(0, task.getTaskId(), null);
                        }
                    }
                });
                FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.ClientUpload, remoteDeviceId + "_" + task.getTaskId());
                try {
                    client.resumableUpload(request);
                    Log.i("WyFileTransfer", "UploadRunnable onSuccess: " + task.getTaskId());
                    reportTaskStatus(task.getTaskId(), statusUploaded);
                    while (!task.isCancelled() && !task.isFinished() && !task.hasUploadId()) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            task.setUploadId("service");
                            task.setProgress(0);
                            notifyTransferError("service");
                            notifyTaskUpdate(0, task.getTaskId(), null);
                            break;
                        }
                    }
                } catch (ClientException e) {
                    Log.e("WyFileTransfer", "UploadRunnable onFailure ClientException: " + e.getMessage() + " taskId: " + task.getTaskId());
                    FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.ClientUploadFailed, remoteDeviceId + "_" + task.getTaskId());
                    FileTransferTraceMgr.traceSuccessDetails(FileTransferTraceMgr.FunctionEvent.FileTransferFailed, "ClientUploadFailed", remoteDeviceId + "_" + task.getTaskId());
                    task.setUploadId("client");
                    notifyTransferError("client");
                    task.setProgress(0);
                    notifyTaskUpdate(0, task.getTaskId(), null);
                    reportTaskStatus(task.getTaskId(), statusFailed);
                } catch (ServiceException e) {
                    Log.e("WyFileTransfer", "UploadRunnable onFailure ServiceException " + e.getMessage() + " taskId: " + task.getTaskId());
                    Log.e("WyFileTransfer", "ErrorCode=" + e.getErrorCode());
                    Log.e("WyFileTransfer", "RequestId=" + e.getRequestId());
                    Log.e("WyFileTransfer", "HostId=" + e.getHostId());
                    Log.e("WyFileTransfer", "RawMessage=" + e.getRawMessage());
                    FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.ClientUploadFailed, remoteDeviceId + "_" + task.getTaskId());
                    FileTransferTraceMgr.traceSuccessDetails(FileTransferTraceMgr.FunctionEvent.FileTransferFailed, "ClientUploadFailed", remoteDeviceId + "_" + task.getTaskId());
                    task.setUploadId("service");
                    notifyTransferError("service");
                    task.setProgress(0);
                    notifyTaskUpdate(0, task.getTaskId(), null);
                    reportTaskStatus(task.getTaskId(), statusFailed);
                }
                Log.i("WyFileTransfer", "UploadRunnable run waitUntilFinished");
            } catch (Exception e) {
                Log.e("WyFileTransfer", "UploadRunnable exception " + e.getMessage());
                task.setUploadId("service");
                task.setProgress(0);
                notifyTransferError("service");
                notifyTaskUpdate(0, task.getTaskId(), null);
            }

        }

        /**
         * The resume path applies when the status is still -1 and this task was the last to report
         * progress. It emits OnGetFileList and polls every 300 ms until resumeTransfer sets a
         * status. Statuses 0, 2, 3 and 10 upload again. Statuses 1, 7, 8 and 9 are treated as a
         * finished local upload, so it arms a renewing timeout and waits for the peer. Status 6
         * marks the task finished at 100. Any other task goes straight to uploadToOss.
         */
        @Override
        public void run() {
            Log.i("WyFileTransfer", "Resumable uploadRunnable run start");
            if (task.getStatus() == -1 && task.getTaskId().equals(currentTaskId)) {
                sendFileListEvent(task.getTaskId());
                while (!task.isCancelled() && !task.isFinished() && !task.hasUploadId()) {
                    if (task.getStatus() != -1) {
                        switch (task.getStatus()) {
                            case 0:
                            case 2:
                            case 3:
                            case 10:
                                task.setUploadToken(null);
                                task.setUploadId(null);
                                notifyTaskUpdate(0, task.getTaskId(), null);
                                uploadToOss();
                                break;
                            case 1:
                            case 7:
                            case 8:
                            case 9: {
                                task.setUploadToken(null);
                                task.setUploadId(null);
                                notifyTaskUpdate(0, task.getTaskId(), null);
                                ScheduledFuture<?> timeoutFuture = timeoutFutures.get(task.getTaskId());
                                if (timeoutFuture != null && !timeoutFuture.isDone()) {
                                    timeoutFuture.cancel(false);
                                    timeoutFutures.remove(task.getTaskId());
                                    Log.i("WyFileTransfer", "Cancel the timeout mechanism for the task during retry: " + task.getTaskId());
                                }
                                scheduleTimeoutCheck(task.getTaskId(), true);
                                while (!task.isCancelled() && !task.isFinished() && !task.hasUploadId()) {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        task.setUploadId("service");
                                        task.setProgress(0);
                                        notifyTransferError("service");
                                        notifyTaskUpdate(0, task.getTaskId(), null);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6:
                                task.setUploadToken(null);
                                task.setUploadId(null);
                                task.setProgress(100);
                                FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.ClientUploadSuccess, remoteDeviceId + "_" + task.getTaskId());
                                FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.FileTransferSuccess, remoteDeviceId + "_" + task.getTaskId());
                                task.setFinished(true);
                                notifyTaskUpdate(0, task.getTaskId(), null);
                                break;
                            default:
                        }
                        // The break after the switch leaves the polling loop once any status has
                        // been handled, including values that match no case.
                        break;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        task.setUploadId("service");
                        task.setProgress(0);
                        notifyTransferError("service");
                        notifyTaskUpdate(0, task.getTaskId(), null);
                        break;
                    }
                }
            } else {
                uploadToOss();
            }

            // A sender closes the batch once every upload is finished; any runnable that ends
            // after that point does this.
            if (isAllTransmitCompleted(0) && isSender) {
                finishAllTasks(0);
                uploadTasks.clear();
            }
            Log.i("WyFileTransfer", "UploadRunnable run end");
        }


    }

    /**
     * Uploads a whole file with one asynchronous put and waits for it. The OSSAsyncTask is stored
     * on the task so cancelAllTasks can cancel it. Progress, the wait after upload and failure
     * marking follow the same rules as the resumable path.
     */
    public class UploadRunnable implements Runnable {
        /**
         * Written by the SDK's completion callback and read after waitUntilFinished returns.
         */
        public boolean uploadSucceeded = false;
        public final UploadTask task;

        public UploadRunnable(UploadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            OSSClient client = ossClient;
            try {
                Log.i("WyFileTransfer", "UploadRunnable run start");
                // Nothing is uploaded when hasUploadId is true.
                if (task.hasUploadId()) {
                    return;
                }
                reportTaskStatus(task.getTaskId(), statusUploading);
                Uri uri = Uri.parse(task.getFileInfo().getUri());
                PutObjectRequest request = new PutObjectRequest(task.getOssConfig().getBucketName(), task.getOssConfig().getFilePath(), uri);
                request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public synchronized void onProgress(PutObjectRequest putRequest, long currentSize, long totalSize) {
                        currentTaskId = task.getTaskId();
                        int progress = (int) (80 * currentSize / totalSize);
                        task.uploadedBytes = currentSize;
                        task.setTotalBytes(totalSize);
                        if (progress != task.getProgress()) {
                            task.setProgress(progress);
                            notifyTaskUpdate(0, task.getTaskId(), null);
                        }
                    }
                });
                FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.ClientUpload, remoteDeviceId + "_" + task.getTaskId());
                OSSAsyncTask<PutObjectResult> asyncTask = client.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    // A client exception takes precedence when both are given. The progress is
                    // reset and statusFailed is reported either way.
                    @Override
                    public void onFailure(PutObjectRequest putRequest, ClientException e, ServiceException serviceException) {
                        Log.e("WyFileTransfer", "UploadRunnable onFailure: " + task.getTaskId());
                        FileTransferTraceMgr.traceSuccess(FileTransferTraceMgr.FunctionEvent.ClientUploadFailed, remoteDeviceId + "_" + task.getTaskId());
                        FileTransferTraceMgr.traceSuccessDetails(FileTransferTraceMgr.FunctionEvent.FileTransferFailed, "ClientUploadFailed", remoteDeviceId + "_" + task.getTaskId());
                        uploadSucceeded = false;
                        if (e != null) {
                            task.setUploadId("client");
                            notifyTransferError("client");
                        } else if (serviceException != null) {
                            task.setUploadId("service");
                            notifyTransferError("service");
                        }
                        task.setProgress(0);
                        notifyTaskUpdate(0, task.getTaskId(), null);
                        reportTaskStatus(task.getTaskId(), statusFailed);
                        Log.i("WyFileTransfer", "UploadRunnable onFailure isPause -> " + task.paused);
                        if (e != null) {
                            Log.e("WyFileTransfer", "UploadRunnable ClientException " + e.getMessage());
                        }
                        if (serviceException != null) {
                            Log.e("WyFileTransfer", "UploadRunnable ServiceException " + serviceException.getMessage());
                            Log.e("WyFileTransfer", "ErrorCode=" + serviceException.getErrorCode());
                            Log.e("WyFileTransfer", "RequestId=" + serviceException.getRequestId());
                            Log.e("WyFileTransfer", "HostId=" + serviceException.getHostId());
                            Log.e("WyFileTransfer", "RawMessage=" + serviceException.getRawMessage());
                        }
                    }

                    @Override
                    public void onSuccess(PutObjectRequest putRequest, PutObjectResult result) {
                        Log.i("WyFileTransfer", "UploadRunnable onSuccess: " + task.getTaskId());
                        uploadSucceeded = true;
                    }
                });
                task.setJob(asyncTask);
                // Blocks the pool thread until the put ends, so the uploadSucceeded check below
                // sees the callback's result.
                asyncTask.waitUntilFinished();
                Log.i("WyFileTransfer", "UploadRunnable run waitUntilFinished");
                if (uploadSucceeded) {
                    task.setJob(null);
                    reportTaskStatus(task.getTaskId(), statusUploaded);
                    while (!task.isCancelled() && !task.isFinished() && !task.hasUploadId()) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            task.setUploadId("service");
                            task.setProgress(0);
                            notifyTransferError("service");
                            notifyTaskUpdate(0, task.getTaskId(), null);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("WyFileTransfer", "UploadRunnable exception " + e.getMessage());
                task.setUploadId("service");
                task.setProgress(0);
                notifyTransferError("service");
                notifyTaskUpdate(0, task.getTaskId(), null);
            } finally {
                // The job is cleared on every exit, and a sender closes the batch when all uploads
                // are finished.
                task.setJob(null);
                if (isAllTransmitCompleted(0) && isSender) {
                    finishAllTasks(0);
                    uploadTasks.clear();
                }
                Log.i("WyFileTransfer", "UploadRunnable run end");
            }
        }
    }

    /**
     * Runs one download through its phases. A task with unknown status that already has a start
     * progress first asks the service for its status; the loop then polls every 300 ms until a
     * status arrives. Status 0 arms a 5-second timeout and waits for the peer's OnStatusUploaded
     * to set started. Statuses 2, 3 and 10 send a start request first and wait in the same way.
     * Statuses 1, 7, 8 and 9 download at once, and 6 marks the task finished.
     */
    public class DownloadRunnable implements Runnable {
        public boolean downloadSucceeded = false;
        public final LegacyUploadTask task;

        public DownloadRunnable(LegacyUploadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task.hasUploadId()) {
                return;
            }

            Log.i("WyFileTransfer", "DownloadRunnable run start");
            if (task.getStatus() == -1 && task.getStartProgress() != 0) {
                reportTaskType(task.getTaskId(), "DOWNLOAD");
            }
            while (!task.isCancelled() && !task.isFinished() && !task.hasUploadId()) {
                if (task.getStatus() != -1) {
                    // break statusSwitch leaves the switch after runDownload, and the break that
                    // follows ends the outer loop. Otherwise the waits end on cancellation or when
                    // hasUploadId becomes true; a set uploadId is then shown as a failure dialog
                    // before the method returns.
                    statusSwitch:
                    switch (task.getStatus()) {
                        case 0: {
                            task.setUploadToken(null);
                            task.setUploadId(null);
                            notifyTaskUpdate(1, task.getTaskId(), null);
                            ScheduledFuture<?> timeoutFuture = timeoutFutures.get(task.getTaskId());
                            if (timeoutFuture != null && !timeoutFuture.isDone()) {
                                timeoutFuture.cancel(false);
                                timeoutFutures.remove(task.getTaskId());
                                Log.i("WyFileTransfer", "Cancel the timeout mechanism for the task during retry: " + task.getTaskId());
                            }
                            scheduleTimeoutCheck(task.getTaskId(), false);
                            while (!task.isCancelled() && !task.hasUploadId()) {
                                if (task.started) {
                                    notifyTaskUpdate(1, task.getTaskId(), null);
                                    runDownload();
                                    break statusSwitch;
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    task.setUploadId("service");
                                    notifyTransferError("service");
                                    notifyTaskUpdate(1, task.getTaskId(), null);
                                    return;
                                }
                            }
                            if (task.hasUploadId()) {
                                notifyTransferError(task.getUploadId());
                            }
                            return;
                        }
                        case 1:
                        case 7:
                        case 8:
                        case 9:
                            runDownload();
                            break;
                        case 2:
                        case 3:
                        case 10:
                            task.setUploadToken(null);
                            task.setUploadId(null);
                            notifyTaskUpdate(1, task.getTaskId(), null);
                            sendStartUploadToImage(task);
                            while (!task.isCancelled() && !task.hasUploadId()) {
                                if (task.started) {
                                    notifyTaskUpdate(1, task.getTaskId(), null);
                                    runDownload();
                                    break statusSwitch;
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    task.setUploadId("service");
                                    notifyTransferError("service");
                                    notifyTaskUpdate(1, task.getTaskId(), null);
                                    return;
                                }
                            }
                            if (task.hasUploadId()) {
                                notifyTransferError(task.getUploadId());
                            }
                            return;
                        case 6:
                            task.setUploadToken(null);
                            task.setUploadId(null);
                            task.setProgress(100);
                            FileTransferTraceMgr.traceSuccess(
                                    FileTransferTraceMgr.FunctionEvent.ClientDownloadSuccess,
                                    remoteDeviceId + "_" + task.getTaskId());
                            FileTransferTraceMgr.traceSuccess(
                                    FileTransferTraceMgr.FunctionEvent.FileTransferSuccess,
                                    remoteDeviceId + "_" + task.getTaskId());
                            task.setFinished(true);
                            notifyTaskUpdate(1, task.getTaskId(), null);
                            break;
                        default:
                    }
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    task.setUploadId("service");
                    task.setProgress(0);
                    notifyTransferError("service");
                    notifyTaskUpdate(1, task.getTaskId(), null);
                    break;
                }
            }
        }

        /**
         * Copies this task's credentials into the shared fields and builds a client from them
         * under the class lock, so another download doing the same cannot mix its values in. The
         * file lands in recordDir in 256 KiB parts, with checkpoints kept in the same directory.
         * On success it reports status 6 and shows the save path. SDK exceptions go to
         * onDownloadFailure, and other exceptions mark a service failure.
         */
        public final void runDownload() {
            Log.i("WyFileTransfer", "DownloadRunnable oss start download");
            OSSClient client;
            synchronized (FileTransferManager.class) {
                ossEndpoint = task.getOssConfig().getEndpoint();
                accessKeyId = task.getOssConfig().getAccessKeyId();
                accessKeySecret = task.getOssConfig().getAccessKeySecret();
                stsToken = task.getOssConfig().getStsToken();
                expireTime = task.getOssConfig().getExpireTime();
                client = createOssClient();
            }
            try {
                File outFile = resolveDownloadFile(task.getFilePath());
                ResumableDownloadRequest request = new ResumableDownloadRequest(task.getOssConfig().getBucketName(), task.getOssConfig().getFilePath(), outFile.getPath());
                request.setPartSize(262144L);
                request.setEnableCheckPoint(Boolean.TRUE);
                request.setCheckPointFilePath(recordDir.getPath());
                request.setProgressCallback(new OSSProgressCallback() {
                    // The download fills 20–100 after the peer's 0–20 phase: half the bytes gives
                    // 80*1/2+20 = 60, and all of them give 100.
                    @Override
                    public void onProgress(Object downloadRequest, long currentSize, long totalSize) {
                        if (task.hasUploadId()) {
                            return;
                        }
                        int progress = (int) (80 * currentSize / totalSize) + 20;
                        task.uploadedBytes = currentSize;
                        task.setTotalBytes(totalSize);
                        if (progress != task.getProgress()) {
                            task.setProgress(progress);
                            notifyTaskUpdate(1, task.getTaskId(), null);
                        }
                    }
                });
                try {
                    Log.i("WyFileTransfer", "DownloadRunnable oss start download" + task.getTaskId());
                    client.syncResumableDownload(request);
                    downloadSucceeded = true;
                    reportTaskStatus(task.getTaskId(), statusCompleted);
                    String f = Intl.INSTANCE.getString("file.transfer.save.file.path");
                    // The localized text's "%d" placeholder is replaced with the directory path by
                    // plain string replacement.
                    f = f.replace("%d", recordDir.getAbsolutePath());
                    Log.i("WyFileTransfer", "taskId :" + task.getTaskId() + "  save file path :" + f);
                    FileTransferTraceMgr.traceSuccess(
                            FileTransferTraceMgr.FunctionEvent.ClientDownloadSuccess,
                            remoteDeviceId + "_" + task.getTaskId());
                    showToast2(f);
                } catch (ClientException e) {
                    onDownloadFailure(e, null);
                } catch (ServiceException e) {
                    onDownloadFailure(null, e);
                } catch (Exception e) {
                    Log.e("WyFileTransfer", "DownloadRunnable download error: " + e.getMessage());
                    task.setUploadId("service");
                    notifyTransferError("service");
                    notifyTaskUpdate(1, task.getTaskId(), null);
                }

                if (downloadSucceeded) {
                    FileTransferTraceMgr.traceSuccess(
                            FileTransferTraceMgr.FunctionEvent.FileTransferSuccess,
                            remoteDeviceId + "_" + task.getTaskId());
                    task.setFinished(true);
                }
                Log.i("WyFileTransfer", "DownloadRunnable run waitUntilFinished");
            } catch (Exception e) {
                task.setUploadId("service");
                notifyTransferError("service");
                notifyTaskUpdate(1, task.getTaskId(), null);
                Log.e("WyFileTransfer", "DownloadRunnable exception " + e.getMessage());
            } finally {
                // A sender closes the batch once every download is finished.
                if (isAllTransmitCompleted(1) && isSender) {
                    finishAllTasks(1);

                    downloadTasks.clear();
                }
                Log.i("WyFileTransfer", "DownloadRunnable run end");
            }
        }

        /**
         * Keeps the output inside recordDir: the canonical path must start with the directory's
         * canonical path plus a separator. "sub/a.txt" passes, while "../a.txt" resolves outside
         * and throws IOException, which runDownload's outer catch turns into a service failure.
         */
        private File resolveDownloadFile(String fileName) throws IOException {
            String basePath = recordDir.getCanonicalPath();
            File outFile = new File(recordDir, fileName);
            if (!outFile.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IOException("Invalid download file name: " + fileName);
            }
            return outFile;
        }

        /**
         * Acts only while the task is still listed, so a task already removed by deleteTask or
         * cancelAllTasks fails without a dialog. It marks a client or service failure by exception
         * kind and reports status 8, the value of statusTimeout.
         */
        public final void onDownloadFailure(ClientException clientExcepition, ServiceException serviceException) {
            boolean isExist = false;
            for (UploadTaskHandle task : downloadTasks) {
                if (task.getTaskId().equals(this.task.getTaskId())) {
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                FileTransferTraceMgr.traceSuccess(
                        FileTransferTraceMgr.FunctionEvent.ClientDownloadFailed,
                        remoteDeviceId + "_" + task.getTaskId());
                FileTransferTraceMgr.traceSuccessDetails(
                        FileTransferTraceMgr.FunctionEvent.FileTransferFailed,
                        "ClientDownloadFailed", remoteDeviceId + "_" + task.getTaskId());
                downloadSucceeded = false;
                if (clientExcepition != null) {
                    task.setUploadId("client");
                    // 提示网络问题
                    notifyTransferError("client");
                } else if (serviceException != null) {
                    task.setUploadId("service");
                    notifyTransferError("service");
                }
                notifyTaskUpdate(1, task.getTaskId(), null);
                reportTaskStatus(task.getTaskId(), 8);
                Log.i("WyFileTransfer", "DownloadRunnable onFailure isPause -> " + task.isPaused());
                if (clientExcepition != null) {
                    Log.e("WyFileTransfer", "DownloadRunnable ClientException " + task.getTaskId() + ": " + clientExcepition.getMessage());
                }
                if (serviceException != null) {
                    Log.e("WyFileTransfer", "DownloadRunnable ServiceException " + task.getTaskId() + ": " + serviceException.getMessage());
                    Log.e("WyFileTransfer", "ErrorCode=" + serviceException.getErrorCode());
                    Log.e("WyFileTransfer", "RequestId=" + serviceException.getRequestId());
                    Log.e("WyFileTransfer", "HostId=" + serviceException.getHostId());
                    Log.e("WyFileTransfer", "RawMessage=" + serviceException.getRawMessage());
                }
            }
        }
    }
}
