/*
 * Robolectric tests that run file transfer end to end through Player steps: setUp launches the
 * launcher, attaches the desktop's file peer, opens the stream screen and waits until the share
 * config is loaded. Helpers play Dart's side of the flow: pick exposes phone files through
 * DocsProvider and the content resolver, uploadTask builds a task JSON with object-storage config
 * taken from the cloud API, dartSends delivers events, and acknowledgeUploads answers the status
 * lines that dart() returns. waitFor polls the main looper with a deadline. The tests check
 * results in the peer's disk folder, in the requests Player.store and Player.api record, in toasts
 * and in the transfer dialogs.
 */
package app.filetransfer2

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import app.filetransfer.FileTransferHelper
import app.notice.DesktopUploadDialog
import app.notice.NoticeDialog
import app.prefs.FlutterPrefsCache
import app.stream.AppContext
import app.stream.dialog.ControlPanelDialog2
import com.aliyun.wuying.aspsdk.aspengine.NativeEngine
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity
import com.aliyun.wuying.enterprise.R
import com.aliyun.wuying.kmp.kmppudding.intl.Intl
import com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.FileTransferService
import com.idlefish.flutterboost.FlutterBoost
import filetransfer.model.FileList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import startdriver.Player
import transfer.DesktopPeer
import java.io.File
import java.nio.file.Files

/**
 * File transfer from the stream screen: a desktop session started from the Dart route, with the
 * desktop's file peer on the engine's file-sharing channel (start-driver step `peer file`), Dart's
 * FileShareEvent messages played as events, and the control panel's calls on the screen's
 * ControlCallback (FileTransferHelper).
 */
@RunWith(RobolectricTestRunner::class)
class FileTransferJobsTest {
    companion object {
        const val DESKTOP = "ecd-office01"
        /**
         * Maps a file name, which is the last segment of its content URI, to the file and the size
         * to report for it. The map is in the companion so that DocsProvider, which Robolectric
         * instantiates, can reach it.
         */
        val picked = mutableMapOf<String, Pair<File, Long>>()
    }

    /** Serves the picked files as a documents provider would: name, size, type, content. */
    class DocsProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            // getValue throws for a name that was never put into picked, so a query for an
            // unregistered URI fails.
            val (file, size) = picked.getValue(uri.lastPathSegment!!)
            // The cursor has just two columns, display name and size, and the size comes from the
            // map rather than from the file's real length.
            return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, size)) }
        }
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private lateinit var p: Player
    private lateinit var activity: StreamViewActivity
    private lateinit var mgr: FileTransferManager
    private lateinit var peer: DesktopPeer
    /**
     * A fresh temporary directory holds the phone-side files for each test instance.
     */
    private val tmp = Files.createTempDirectory("phone").toFile()

    @Before
    fun setUp() {
        p = Player(null)
        FlutterPrefsCache.getInstance().putString3("privacyAgreement", "true")
        // Clearing the singleton makes getInstance() further down build a new manager for this
        // test.
        FileTransferManager.instance = null
        p.step("launch launcher")
        // The file peer is attached before the stream screen opens, so the first message it
        // receives on connect can be checked later (Action 10).
        p.step("peer file")
        peer = p.filePeer
        p.step("route StreamViewActivity {\"clientType\":0,\"ticket\":\"" + Player.ticket("tok", "")
            + "\",\"desktopId\":\"$DESKTOP\",\"username\":\"phone\",\"regionId\":\"cn-hangzhou\",\"desktopName\":\"Office\"}")
        activity = p.top() as StreamViewActivity
        mgr = FileTransferManager.getInstance()
        // Registers the "docs.test" authority, which every URI built by pick and uploadTask uses.
        Robolectric.setupContentProvider(DocsProvider::class.java, "docs.test")
        waitFor("share config") { mgr.ossState == 1 } // on connect: Action 10, then GetClipboardConfig
    }

    private fun control() = AppContext.getInstance().inputController

    /** Dart's FileShareEvent message. */
    private fun dartSends(msg: JSONObject) = p.step("event FileShareEvent $msg")

    private fun dart() = FlutterBoost.instance().engine.dartExecutor.sentToDart()

    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is 20 s, and on timeout check() throws with the messages sent to Dart so
        // far. The final idle runs any work posted by the step that met the condition.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; to Dart: ${dart()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A file the picker offers: its row in the documents provider and its content stream. */
    private fun pick(f: File, size: Long = f.length()) = f.also {
        // Picking a second file with the same name replaces the earlier entry.
        picked[it.name] = it to size
        // The supplier opens a new stream on every request, so the same file can be read more than
        // once, for example on a retry.
        shadowOf(activity.application.contentResolver).registerInputStreamSupplier(Uri.parse("content://docs.test/${it.name}")) { it.inputStream() }
    }

    /**
     * Byte i is i*31 plus the name's length, truncated to a byte; for "a.bin" the bytes begin 5,
     * 36, 67. Files of equal size but different name lengths therefore differ in content.
     */
    private fun file(name: String, size: Int) = File(tmp, name).apply { writeBytes(ByteArray(size) { (it * 31 + name.length).toByte() }) }

    /** Dart's side of a picked file: the task JSON with the object-storage config the cloud API gives. */
    private fun uploadTask(taskId: String, f: File): JSONObject {
        // The cloud API answers with capitalised keys such as Endpoint and StsToken, and these are
        // copied into the lower-camel keys of Dart's task JSON.
        val oss = JSONObject(runBlocking { FileTransferService.refreshToken("cn-hangzhou", DESKTOP, taskId, false, "STS") }!!)
        return JSONObject().put("taskId", taskId).put("regionId", "cn-hangzhou")
            .put("file", JSONObject().put("name", f.name).put("uri", "content://docs.test/${f.name}").put("size", f.length()).put("type", "file"))
            .put("sourceInfo", JSONObject().put("From", "Local").put("Name", "phone"))
            .put("targetInfo", JSONObject().put("From", "Cloud").put("DeviceId", DESKTOP).put("Name", "Office"))
            .put("oss", JSONObject().put("endpoint", oss.getString("Endpoint")).put("bucketName", oss.getString("BucketName"))
                .put("filePath", oss.getString("FilePath")).put("accessKeyId", oss.getString("AccessKeyId"))
                .put("accessKeySecret", oss.getString("AccessKeySecret")).put("stsToken", oss.getString("StsToken")))
    }

    /** Plays Dart after each upload reached object storage (status 1): OnStatusUploaded. */
    private fun acknowledgeUploads(done: MutableSet<String>, from: Int = 0) {
        // from skips lines already handled, and done makes sure each task id receives only one
        // OnStatusUploaded even though its status line is found again on later scans.
        for (line in dart().drop(from)) {
            if (!line.contains("OnStatusChanged") || !line.contains("status=1")) continue
            // The id pattern allows letters, digits, underscores, dots and dashes, so ids like
            // "up-a.bin-0" match.
            val id = Regex("taskId=([\\w.-]+)").find(line)!!.groupValues[1]
            if (done.add(id)) dartSends(JSONObject().put("event", "OnStatusUploaded").put("taskId", id))
        }
    }

    private fun startUpload(vararg files: File) {
        // Task ids are "up-<name>-<index>"; for example, a.bin passed first becomes "up-a.bin-0".
        dartSends(JSONObject().put("event", "OnFilesReady")
            .put("files", JSONArray(files.mapIndexed { i, f -> uploadTask("up-${f.name}-$i", f) })))
    }

    /** DescribeTransferFiles as the manager's reportTaskType asks it: the desktop's tasks of a type, with their status. */
    private fun listed(type: String): Set<Pair<String?, Int?>> {
        var answer: FileList? = null
        // Asks for up to 200 entries; the failure callback sets an empty FileList so the wait
        // still ends.
        FileTransferService.describeTransferFiles("cn-hangzhou", DESKTOP, type, null, null, 200, "TRANSFER", null, { answer = it }, { answer = FileList() })
        waitFor("task list") { answer != null }
        // A null task list gives an empty set.
        return answer!!.taskList.orEmpty().map { it.taskId to it.status }.toSet()
    }

    private fun uploadDialog() = activity.supportFragmentManager.findFragmentByTag("DesktopUploadDialog") as DesktopUploadDialog

    private fun row(dialog: DesktopUploadDialog, position: Int): View {
        // The RecyclerView is measured and laid out at 1000 wide and at most 2000 tall so its rows
        // are bound. Without this, findViewHolderForAdapterPosition returns null and the !!
        // throws.
        dialog.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        dialog.recyclerView.layout(0, 0, 1000, 2000)
        return dialog.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Takes the most recently added NoticeDialog among the activity's fragments.
     */
    private fun lastNotice() = activity.supportFragmentManager.fragments.filterIsInstance<NoticeDialog>().last()

    @Test
    fun shareConfigOnConnectThenUploadTwoPickedFilesAndDownloadTwo() {
        assertTrue((control() as FileTransferHelper).connected) // upload enabled
        assertEquals(10, peer.received[0].getInt("Action"))
        assertEquals("true", Player.api.requests.last { it.second["Action"] == "GetClipboardConfig" }.second["SupportGuestOffline"]) // ServerVersion 2 > 1

        // 600,000 bytes in 256 KiB (262,144-byte) parts gives 262,144 + 262,144 + 75,712, which is
        // the three PUT requests counted further down.
        val a = file("a.bin", 600_000).let { pick(it) }
        val b = file("b.txt", 70_000).let { pick(it) }
        control().onDisconnected() // the control panel's upload
        waitFor("chooser") { activity.supportFragmentManager.findFragmentByTag("NoticeDialog") != null }
        // The chooser's negative button leads to the document picker, which is launched with
        // ACTION_OPEN_DOCUMENT.
        activity.supportFragmentManager.findFragmentByTag("NoticeDialog")!!.requireView().findViewById<View>(R.id.negativeButton)!!.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Both picks arrive as one ClipData: a.bin as the first item and b.txt added after it.
        val data = Intent().apply { clipData = ClipData.newRawUri("", Uri.parse("content://docs.test/a.bin")).apply { addItem(ClipData.Item(Uri.parse("content://docs.test/b.txt"))) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data)
        // Dart's last message must mention a.bin, and also size 70000, which is b.txt's size.
        assertTrue(dart().last().contains("OnNewFilesSelected") && dart().last().contains("name=a.bin") && dart().last().contains("size=70000"))

        startUpload(a, b)
        val tasks = mutableListOf<UploadTaskHandle>()
        val acked = mutableSetOf<String>()
        // Handles are collected as soon as they appear because finished tasks leave uploadTasks;
        // the wait ends when both tasks are acknowledged and the list is empty.
        waitFor("uploads") { tasks.addAll(mgr.uploadTasks.filter { it !in tasks }); acknowledgeUploads(acked); acked.size == 2 && mgr.uploadTasks.isEmpty() }
        assertEquals(listOf(100, 100), tasks.map { it.progress })
        assertTrue(a.readBytes().contentEquals(File(peer.disk, "a.bin").readBytes()))
        assertTrue(b.readBytes().contentEquals(File(peer.disk, "b.txt").readBytes()))
        // Each task must have reported status 0 and then status 1 to Dart.
        for (t in tasks) for (status in listOf(0, 1)) assertTrue(dart().any { it.contains("OnStatusChanged") && it.contains("taskId=${t.taskId}") && it.contains("status=$status") })
        assertEquals(3, Player.store.requests.count { it.startsWith("PUT transfer-bucket/$DESKTOP/${tasks[0].taskId}?partNumber") }) // 256 KiB parts
        assertEquals(Intl.getLocalized("upload.sucessed.content"), lastNotice().contentText.text.toString())

        // The uploaded copies are removed so the desktop's listing holds only report.pdf and
        // notes.txt.
        File(peer.disk, "a.bin").delete()
        File(peer.disk, "b.txt").delete()
        File(peer.disk, "report.pdf").writeBytes(ByteArray(300_000) { it.toByte() })
        File(peer.disk, "notes.txt").writeBytes("desktop notes".toByteArray())
        control().onPause() // the control panel's download
        waitFor("file list") { dart().any { it.contains("OnFileDownload") } }
        val listed = dart().first { it.contains("OnFileDownload") }
        assertTrue(listed.contains("FileName=report.pdf") && listed.contains("FileName=notes.txt"))
        // Sorted by name, notes.txt becomes "down-0" and report.pdf "down-1". Each uses a fresh
        // object-storage config, and source and target are swapped to Cloud to Local.
        val files = JSONArray(peer.disk.listFiles()!!.sortedBy { it.name }.mapIndexed { i, f ->
            uploadTask("down-$i", f).put("sourceInfo", JSONObject().put("From", "Cloud").put("Path", f.absolutePath).put("DeviceId", DESKTOP).put("Name", "Office"))
                .put("targetInfo", JSONObject().put("From", "Local").put("Name", "phone"))
        })
        dartSends(JSONObject().put("event", "OnFileDownload").put("files", files))
        // A snapshot is taken because the tasks leave downloadTasks when they finish, and their
        // progress is checked afterwards.
        val downloads = mgr.downloadTasks.toList()
        val answered = mutableSetOf<String>()
        waitFor("downloads") {
            for (line in dart().filter { it.contains("OnGetDownloadInfo") }) {
                val id = Regex("taskId=([\\w.-]+)").find(line)!!.groupValues[1]
                if (answered.add(id)) { // Dart: the object's download config, then "uploaded by the desktop"
                    // The index in the id selects the task's config, so "down-1" reads the entry
                    // for report.pdf.
                    val oss = files.getJSONObject(id.substringAfter("down-").toInt()).getJSONObject("oss")
                    dartSends(JSONObject().put("event", "OnGetDownloadInfo").put("config", JSONObject().put("TaskId", id)
                        .put("OssConfig", JSONObject().put("FilePath", oss.getString("filePath")).put("Endpoint", oss.getString("endpoint"))
                            .put("BucketName", oss.getString("bucketName")).put("AccessKeyId", oss.getString("accessKeyId"))
                            .put("AccessKeySecret", oss.getString("accessKeySecret")).put("StsToken", oss.getString("stsToken")))))
                    dartSends(JSONObject().put("event", "OnStatusUploaded").put("taskId", id))
                }
            }
            mgr.downloadTasks.isEmpty()
        }
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertTrue(File(dir, "report.pdf").readBytes().contentEquals(File(peer.disk, "report.pdf").readBytes()))
        assertEquals("desktop notes", File(dir, "notes.txt").readText())
        assertEquals(listOf(100, 100), downloads.map { it.progress })
        // The expected toast is the localized text with %d replaced by the Downloads path.
        assertEquals(Intl.getLocalized("file.transfer.save.file.path").replace("%d", dir.absolutePath), ShadowToast.getTextOfLatestToast())
        // the cloud API's task list: the desktop stored both uploads (6) and put both downloads of this test in object storage (1)
        assertEquals(tasks.map { it.taskId to 6 }.toSet(), listed("UPLOAD"))
        // Only ids this test answered are compared, since the listing may hold other download
        // tasks.
        assertEquals(setOf("down-0" to 1, "down-1" to 1), listed("DOWNLOAD").filterTo(HashSet()) { it.first in answered })
    }

    /** A file shared into the app (FileSharingActivity hands Dart its FileProvider URI) uploads to the desktop. */
    @Test
    fun sharedFileUploadsFromTheFileProvider() {
        // The argument is "name:size", and here it asks for a 70,000-byte shared.pdf.
        val uri = p.sharedFile("shared.pdf:70000")
        val task = uploadTask("up-shared", File(p.app().cacheDir, "shared/shared.pdf"))
        // The task's name and size come from the cached copy, while its uri is replaced with the
        // URI the sharing flow returned.
        task.getJSONObject("file").put("uri", uri.toString())
        dartSends(JSONObject().put("event", "OnFilesReady").put("files", JSONArray().put(task)))
        val acked = mutableSetOf<String>()
        waitFor("shared upload") { acknowledgeUploads(acked); acked.size == 1 && mgr.uploadTasks.isEmpty() }
        assertEquals(70_000L, File(peer.disk, "shared.pdf").length())
    }

    @Test
    fun pickerRefusesOversizeAndMoreThanTenFiles() {
        val small = file("s.bin", 10)
        pick(small)
        // huge.iso reports 5,000,000,000 bytes but has no stream registered, so the size check has
        // to refuse it before any read.
        picked["huge.iso"] = small to 5_000_000_000L
        // The number of Dart messages is recorded so the test can show at the end that neither
        // refused selection reached Dart.
        val sent = dart().size
        fun choose(vararg names: String) {
            mgr.openFilePicker(false)
            val pick = shadowOf(activity).nextStartedActivityForResult
            val clip = ClipData.newRawUri("", Uri.parse("content://docs.test/${names[0]}"))
            names.drop(1).forEach { clip.addItem(ClipData.Item(Uri.parse("content://docs.test/$it"))) }
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Eleven URIs, one over the ten-file limit.
        choose(*Array(11) { "s.bin" })
        assertEquals(Intl.getLocalized("file.transfer.invalid.max.file.num"), ShadowToast.getTextOfLatestToast())
        choose("s.bin", "huge.iso")
        assertEquals(Intl.getLocalized("file.transfer.invalid.size"), ShadowToast.getTextOfLatestToast())
        assertEquals(sent, dart().size)
    }

    @Test
    fun transferListCancelsOneAndRetriesAFailedOne() {
        val a = file("one.bin", 100_000).let { pick(it) }
        val b = file("two.bin", 100_000).let { pick(it) }
        peer.capacity = 0 // the desktop's disk is full
        startUpload(a, b)
        val acked = mutableSetOf<String>()
        // A set upload id marks the failed task, and the id carries the reason for the failure.
        waitFor("disk full") { acknowledgeUploads(acked); mgr.uploadTasks.firstOrNull()?.hasUploadId() == true }
        val failed = mgr.uploadTasks[0]
        assertEquals("diskInsufficient", failed.uploadId)

        control().onClose() // the control panel's transfer status
        waitFor("list") { mgr.transferFragment?.adapter != null }
        val dialog = uploadDialog()
        assertEquals(2, dialog.adapter.itemCount)
        // Tapping the first row's detail text opens a notice that shows the disk-full error.
        row(dialog, 0).findViewById<View>(R.id.detailText)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intl.getLocalized("file.transfer.error.disk.full"), lastNotice().contentText.text.toString())
        lastNotice().primaryButton.performClick()

        val second = mgr.uploadTasks[1]
        waitFor("second uploading") { mgr.currentTaskId == second.taskId } // last to report progress: the retry of the first skips Dart's file list
        row(dialog, 1).findViewById<View>(R.id.cancelIcon)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        lastNotice().primaryButton.performClick() // confirm the cancel
        // the toast follows the task's removal on the transfer thread
        waitFor("cancel") { mgr.uploadTasks.size == 1 && ShadowToast.getTextOfLatestToast() == Intl.getLocalized("upload.canceled") }
        // Status 3 reported for the second task is what the test reads as its cancellation.
        assertTrue(dart().any { it.contains("taskId=${second.taskId}") && it.contains("status=3") })

        // Capacity is restored so the retry can succeed. sent limits acknowledgeUploads to the
        // lines that come after the retry.
        peer.capacity = Long.MAX_VALUE
        acked.clear()
        val sent = dart().size
        row(uploadDialog(), 0).findViewById<View>(R.id.retryText)!!.performClick()
        // The retry is complete when the handle of the failed task reaches 100.
        waitFor("retried upload") { acknowledgeUploads(acked, sent); failed.progress == 100 }
        assertTrue(a.readBytes().contentEquals(File(peer.disk, "one.bin").readBytes()))
    }

    /** The desktop's disk-full answer ends the wait for an answer: past the 5-s timeout the task still says why it failed. */
    @Test
    fun diskFullAnswerOutlastsTheAnswerTimeout() {
        // 300,000 bytes of room is not enough for the 800,000-byte file.
        peer.capacity = 300_000
        startUpload(pick(file("big.bin", 800_000)))
        val acked = mutableSetOf<String>()
        waitFor("disk full") { acknowledgeUploads(acked); mgr.uploadTasks.firstOrNull()?.hasUploadId() == true }
        // Six seconds is past the five-second answer timeout, so the check below runs after that
        // timeout would have fired.
        Thread.sleep(6_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("diskInsufficient", mgr.uploadTasks[0].uploadId)
    }

    @Test
    fun retriedDownloadThatHadMadeProgressAsksTheCloudApiForItsStatus() {
        val f = File(peer.disk, "big.bin").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val task = uploadTask("down-r", f).put("sourceInfo", JSONObject().put("From", "Cloud").put("Path", f.absolutePath).put("DeviceId", DESKTOP).put("Name", "Office"))
            .put("targetInfo", JSONObject().put("From", "Local").put("Name", "phone"))
        dartSends(JSONObject().put("event", "OnFileDownload").put("files", JSONArray().put(task)))
        // The download handle is cast to LegacyUploadTask, which the test can later cancel
        // directly.
        val download = mgr.downloadTasks[0] as LegacyUploadTask
        waitFor("desktop's copy") { dart().any { it.contains("OnGetDownloadInfo") } } // its progress is the task's progress
        // the object is gone when the phone fetches it: the download fails
        Player.store.objectFile("transfer-bucket", task.getJSONObject("oss").getString("filePath")).delete()
        dartSends(JSONObject().put("event", "OnStatusUploaded").put("taskId", "down-r"))
        waitFor("download failed") { download.hasUploadId() }
        row(uploadDialog(), 0).findViewById<View>(R.id.retryText)!!.performClick()
        // The retry is expected to query DescribeTransferFiles with TaskType DOWNLOAD.
        waitFor("status asked") { Player.api.requests.any { it.second["Action"] == "DescribeTransferFiles" && it.second["TaskType"] == "DOWNLOAD" } }
        download.cancel() // ends the retry's wait for that status
    }

    /** Not a transfer: the cloud API stand-in that this class sets up first serves the desktop's description. */
    @Test
    fun trialDesktopsBillingFromTheCloudApiShowsTheCountdownInThePanel() {
        // The first stream screen is closed and given 300 ms to end before a second desktop is
        // opened.
        activity.finish()
        p.step("wait 300")
        // The policy must be in place before the route step and is cleared once billing has
        // arrived.
        NativeEngine.setPolicy("{\"hoverConfig\":{\"mobileClient\":{}}}") // the panel reads the desktop's policy
        p.step("route StreamViewActivity {\"clientType\":0,\"ticket\":\"" + Player.ticket("tok", "")
            + "\",\"desktopId\":\"ecd-home01\",\"username\":\"phone\",\"regionId\":\"cn-shanghai\",\"personal\":true}")
        val screen = p.top() as StreamViewActivity
        waitFor("billing") { screen.trialFlag != null }
        NativeEngine.setPolicy(null)
        // The request names the desktop in the indexed parameter "DesktopId.1".
        assertTrue(Player.api.requests.any { it.second["Action"] == "DescribeTabDesktopsDetail" && it.second["DesktopId.1"] == "ecd-home01" })
        screen.dragView.clickListener.onClick(screen.dragView) // the float view's tap opens the panel
        p.step("wait 200")
        // Exactly one control panel is expected, and single() fails if there are none or more than
        // one.
        val panel = screen.supportFragmentManager.fragments.filterIsInstance<ControlPanelDialog2>().single().dialog!!
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.rightPanel)!!.visibility) // the countdown
        assertEquals(View.GONE, panel.findViewById<View>(R.id.centerPanel)!!.visibility)
    }
}
