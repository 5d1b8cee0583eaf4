/*
 * Stand-in for the cloud desktop's side of the file-sharing channel: takes the strings the phone
 * sends (receive) and answers through toPhone as the desktop's agent does, moving real files
 * between the object store stand-in and a folder that stands for the desktop's disk.
 *   Action 10 (init)     -> Action 10 Success with ServerVersion.
 *   taskList of Action 4 -> taskList of Action 4 with each task's TargetInfo.Path (the desktop folder).
 *   Action 0 (uploaded)  -> copies object <DeviceId>/<TaskId> into the folder: Action 0 progress,
 *                           Completed; ErrorCode 2 when the folder's capacity is exceeded, 3 when the
 *                           object is missing.
 *   Action 2 (list)      -> taskList of Action 2, one per file in the folder.
 *   Action 1 (send)      -> copies SourcePath to object OssFilePath: Action 1 progress, Completed;
 *                           Success false when the file is missing.
 *   Action 12 (cancel)   -> stops that task's copy, Action 12 Success.
 * Answers go out on one background thread, in order, as the channel delivers them. plug() puts it
 * on the engine stand-in's Lync channel of that name (the session's file-sharing channel). Each
 * task's outcome goes to {@link #tasks} (the cloud API's task list): an upload the desktop stored
 * is completed (6), a file it put in object storage uploaded (1), a failure 2, a cancel 3.
 */
package transfer;

import com.aliyun.wuying.aspsdk.aspengine.NativeEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class DesktopPeer {
    public final File disk;
    public final CopyOnWriteArrayList<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Free bytes on the desktop's disk. */
    public volatile long capacity = Long.MAX_VALUE;
    private final ObjectStoreStandIn store;
    private final String bucket;
    private final Consumer<String> toPhone;
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Where the desktop reports its tasks' states; nowhere unless set. */
    public volatile TaskReport tasks = (taskId, type, fileName, size, status) -> { };

    public interface TaskReport {
        void update(String taskId, String type, String fileName, long size, int status);
    }

    public DesktopPeer(File disk, ObjectStoreStandIn store, String bucket, Consumer<String> toPhone) {
        this.disk = disk;
        this.store = store;
        this.bucket = bucket;
        this.toPhone = toPhone;
        disk.mkdirs();
    }

    /** A peer answering on the engine's Lync channel of that name, as the desktop's agent does. */
    public static DesktopPeer plug(String channel, File disk, ObjectStoreStandIn store, String bucket) {
        AtomicReference<NativeEngine> engine = new AtomicReference<>();
        DesktopPeer peer = new DesktopPeer(disk, store, bucket,
                answer -> engine.get().fromPeer(channel, answer.getBytes(StandardCharsets.UTF_8)));
        NativeEngine.setPeer(channel, (e, name, data) -> {
            engine.set(e);
            peer.receive(new String(data, StandardCharsets.UTF_8));
        });
        return peer;
    }

    /** The phone's message, as the channel carries it. */
    public void receive(String message) {
        worker.execute(() -> {
            try {
                handle(new JSONObject(message));
            } catch (Exception e) {
                throw new IllegalStateException("desktop peer: " + message, e);
            }
        });
    }

    /** Waits until every message received so far has been answered. */
    public void drain() throws Exception {
        worker.submit(() -> { }).get();
    }

    private void handle(JSONObject msg) throws Exception {
        received.add(msg);
        JSONArray list = msg.optJSONArray("taskList");
        if (list != null) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject task = new JSONObject(list.getString(i));
                JSONObject answer = reply(4, true, task.getJSONObject("FileInfo").getString("TaskId"));
                answer.put("TargetInfo", new JSONObject().put("Path", disk.getAbsolutePath()));
                out.put(answer.toString());
            }
            toPhone.accept(new JSONObject().put("taskList", out).toString());
            return;
        }
        int action = msg.getInt("Action");
        JSONObject fileInfo = msg.getJSONObject("FileInfo");
        String taskId = fileInfo.optString("TaskId");
        switch (action) {
            case 10:
                toPhone.accept(reply(10, true, "").put("ServerVersion", "2").toString());
                break;
            case 2: {
                JSONArray out = new JSONArray();
                File[] files = disk.listFiles(File::isFile);
                for (File f : files) {
                    JSONObject info = new JSONObject().put("FileName", f.getName())
                            .put("FileSize", Long.toString(f.length())).put("FileType", "file")
                            .put("SourcePath", f.getAbsolutePath()).put("TargetPath", "");
                    out.put(new JSONObject().put("Action", 2).put("FileInfo", info).toString());
                }
                toPhone.accept(new JSONObject().put("taskList", out).toString());
                break;
            }
            case 0: {
                File source = store.objectFile(bucket, msg.getJSONObject("TargetInfo").getString("DeviceId") + "/" + taskId);
                String dir = fileInfo.optString("TargetPath");
                File target = new File(dir.isEmpty() ? disk : new File(dir), fileInfo.getString("FileName"));
                if (!source.isFile()) {
                    tasks.update(taskId, "UPLOAD", target.getName(), 0, 2);
                    toPhone.accept(reply(0, false, taskId).put("ErrorCode", 3).toString());
                } else if (source.length() > capacity) {
                    tasks.update(taskId, "UPLOAD", target.getName(), source.length(), 2);
                    toPhone.accept(reply(0, false, taskId).put("ErrorCode", 2).toString());
                } else {
                    copy(0, taskId, source, target);
                }
                break;
            }
            case 1: {
                File source = new File(fileInfo.getString("SourcePath"));
                if (!source.isFile()) {
                    tasks.update(taskId, "DOWNLOAD", source.getName(), 0, 2);
                    toPhone.accept(reply(1, false, taskId).put("ErrorCode", 3).toString());
                } else {
                    copy(1, taskId, source, store.objectFile(bucket, fileInfo.getString("OssFilePath")));
                }
                break;
            }
            case 12:
                cancelled.add(taskId);
                tasks.update(taskId, null, null, 0, 3);
                toPhone.accept(reply(12, true, taskId).toString());
                break;
            default:
                toPhone.accept(reply(action, false, taskId).put("ErrorCode", 1).toString());
        }
    }

    /** Copies in 64 KiB steps, telling the phone the fraction moved after each step. */
    private void copy(int action, String taskId, File source, File target) throws Exception {
        target.getParentFile().mkdirs();
        long total = source.length();
        long moved = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancelled.contains(taskId)) {
                    return;
                }
                out.write(buf, 0, n);
                moved += n;
                if (moved < total) {
                    toPhone.accept(reply(action, true, taskId).put("Progress", (double) moved / total).toString());
                }
            }
        }
        tasks.update(taskId, action == 0 ? "UPLOAD" : "DOWNLOAD", (action == 0 ? target : source).getName(), total, action == 0 ? 6 : 1);
        toPhone.accept(reply(action, true, taskId).put("Progress", 1.0).put("Completed", true).toString());
    }

    private static JSONObject reply(int action, boolean success, String taskId) throws Exception {
        return new JSONObject().put("Action", action).put("Success", success).put("Completed", false)
                .put("Progress", 0.0).put("ErrorCode", 0).put("ErrorMsg", "")
                .put("FileInfo", new JSONObject().put("TaskId", taskId));
    }
}
