package cloud

import android.app.Activity
import android.os.Looper
import android.util.Log
import app.cloud.support.KmpLog
import app.cloud.support.LoggerRegistry
import app.cloud.support.trackFunctionTrace
import app.cloud.support.trackUserPath
import app.input.FlutterPrefsReader
import app.input.SdkLogger
import app.input.TraceLogSink
import cloud.zenvenix.AppContextHolder
import cloud.zenvenix.CloudSdk
import cloud.zenvenix.net.Result
import cloud.zenvenix.net.api.session.model.SessionInfo
import cloudapi.CloudApiStandIn
import com.aliyun.wuying.kmp.kmppudding.intl.Intl
import com.aliyun.wuying.kmp.kmppudding.intl.NetLocalization
import com.aliyun.wuying.kmp.kmppudding.net.HttpUtils
import com.aliyun.wuying.kmp.kmppudding.net.RequestError
import com.aliyun.wuying.kmp.kmppudding.net.RequestErrorType
import com.aliyun.wuying.kmp.kmppudding.net.ServiceBase
import com.aliyun.wuying.kmp.kmppudding.net.ServiceConfig
import com.aliyun.wuying.kmp.kmppudding.presenter.CloudResourcePresenter
import com.aliyun.wuying.kmp.kmppudding.presenter.CloudResourceType
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import kotlin.io.encoding.Base64

/** The cloud API layer as StreamViewLauncher.start joins it, against the cloud API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class) // the cloud layer alone, without the app start
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CloudLayerTest {
    companion object {
        /**
         * Created on first use and shared by every test in the class, so its requests and
         * connectTargets lists keep growing from one test to the next.
         */
        val api by lazy { CloudApiStandIn() }
    }

    /** The secure store as the Dart side fills it; product-prefixed keys are held without the prefix. */
    private val secure = mutableMapOf<String, String>()
    /**
     * Supplies the application context given to the SDK and the cacheDir where test d writes the
     * translation cache.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        secure.clear()
        secure += mapOf(
            "ro.sd.loginToken" to "token-1", "ro.sd.sessionId" to "session-1", "Uuid" to "uuid-1",
            "proxy.enable" to "true", "proxy.type" to "http", "proxy.http.host" to "127.0.0.1",
            "proxy.http.port" to api.proxyPort.toString(), "apsarastack.ecdendpoint" to "127.0.0.1:${api.apiPort}",
        )
        CloudSdk.dispose()
        // as StreamViewLauncher.start installs the hooks
        AppContextHolder.context = activity.applicationContext
        CloudSdk.setLogger(SdkLogger())
        CloudSdk.setConfig(FlutterPrefsReader(activity))
        // Tries the full key first, then the part after the first dot: "x.Uuid" misses, then
        // "Uuid" hits. A key with no dot repeats the same lookup and falls back to null.
        CloudSdk.setSecure { key -> secure[key] ?: secure[key.substringAfter('.')] }
        CloudSdk.setTracer(TraceLogSink())
    }

    /**
     * Idles the main looper every 5 ms so callbacks posted there can run; throws
     * IllegalStateException "timed out" once 15 seconds pass.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * box[1] marks completion apart from the value in box[0], so a callback that delivers null
     * still ends the wait.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val box = arrayOfNulls<Any>(2)
        start { box[0] = it; box[1] = true }
        waitFor { box[1] != null }
        @Suppress("UNCHECKED_CAST") return box[0] as T
    }

    private fun initialise(region: String = "cn-hangzhou") {
        // The ticket is newline-separated key=value pairs, and the region sits in the PopUrl host:
        // "cn-hangzhou" gives ecd.cn-hangzhou.aliyuncs.com, which test a reads back as
        // ServiceConfig.region.
        val ticket = Base64.encode("PopUrl=https://ecd.$region.aliyuncs.com\nStreamType=1\nFotaVersion=\nUuid=u".encodeToByteArray())
        // Initialisation must report success with an empty message.
        assertEquals(true to "", await<Pair<Boolean, String>> { cb -> CloudSdk.initialize(ticket, false, false) { ok, msg -> cb(ok to msg) } })
        // a translation load left running by the previous test may have built the client before the proxy was read
        HttpUtils.resetClient()
    }

    @Test
    fun a_initialiseFromTicket() {
        initialise()
        assertEquals("cn-hangzhou", ServiceConfig.region)
        assertEquals("token-1" to "session-1", ServiceConfig.loginToken to ServiceConfig.sessionId)
        assertEquals("https://127.0.0.1:${api.apiPort}", ServiceConfig.endpoint)
        // A session callback with a new token replaces loginToken, while the null second field
        // leaves sessionId at "session-1".
        ServiceConfig.InitSuccessCallback { assertEquals("token-2", ServiceConfig.loginToken) }.invoke(SessionInfo("token-2", null))
        assertEquals("session-1", ServiceConfig.sessionId)
    }

    @Test
    fun b_describeAndBindDesktops() {
        initialise()
        val presenter = CloudResourcePresenter.createInstance()
        presenter.setCloudResourceInfo(CloudResourceType.DESKTOP, false, "ecd-office01", "cn-hangzhou", "ASP", null)
        assertEquals(true to null, await<Pair<Boolean, String?>> { cb -> presenter.init { ok, m -> cb(ok to m) } })
        assertEquals("Office" to "7.1.0", presenter.desktop!!.desktopName to presenter.desktop!!.fotaUpdate!!.currentAppVersion)
        assertTrue(presenter.isReady())

        presenter.setCloudResourceInfo(CloudResourceType.DESKTOP, true, "ecd-home01", "cn-shanghai", "ASP", null)
        assertEquals(true to null, await<Pair<Boolean, String?>> { cb -> presenter.init { ok, m -> cb(ok to m) } })
        assertEquals("Home", presenter.desktop!!.desktopName)
        assertTrue(api.connectTargets.last().endsWith(".cn-hangzhou.aliyuncs.com:443")) // the personal-desktop host

        val fresh = CloudResourcePresenter.createInstance()
        fresh.setCloudResourceInfo(CloudResourceType.DESKTOP, false, "ecd-none", "cn-hangzhou", "ASP", null)
        // A fresh presenter asked for an unknown desktop fails with the service's message and
        // never becomes ready.
        val (ok, message) = await<Pair<Boolean, String?>> { cb -> fresh.init { o, m -> cb(o to m) } }
        assertFalse(ok)
        assertEquals("The desktop ecd-none does not exist.", message)
        assertFalse(fresh.isReady())
    }

    @Test
    fun c_uiStringsInBothLanguages() {
        CloudSdk.setLanguage("en")
        assertEquals("Shut down PC-1?", Intl.getLocalized("shutdown.title", "PC-1"))
        CloudSdk.setLanguage("zh")
        assertEquals("确认要关机云电脑 PC-1 ?", Intl.getLocalized("shutdown.title", "PC-1"))
        // A missing key comes back unchanged instead of failing.
        assertEquals("no.such.key", Intl.getLocalized("no.such.key"))
    }

    @Test
    fun d_errorTranslationsFromServiceThenCache() {
        val key = "InvalidDesktopId.NotFound"
        // Preloads the zh_CN cache with one entry whose text differs from the service's, so the
        // later assertion shows which source answered.
        val cache = File(activity.cacheDir, "translation/language_from_net_zh_CN.json")
        cache.parentFile!!.mkdirs()
        cache.writeText("""{"$key": "缓存 %s"}""")
        // initialize loads the stored language before the config is parsed: served from the cache, so the
        // service load comes only from setLanguage, after set-up (the host's own "en" would make it a no-op)
        secure["language_code"] = "zh"
        initialise()
        CloudSdk.setLanguage("en")
        // translate returns null until the "en" load from the service finishes, so the test waits
        // for it first.
        waitFor { NetLocalization.translate(key, null, listOf("x")) != null }
        assertEquals("Cloud computer x does not exist", NetLocalization.translate(key, null, listOf("x")))
        assertTrue(api.requests.any { it.second["Action"] == "GetErrorTranslations" && it.second["Language"] == "en_US" })

        val before = api.requests.size
        // Switching back to zh is served from the cache file: the request count must not change.
        CloudSdk.setLanguage("zh")
        assertEquals("缓存 x", NetLocalization.translate(key, null, listOf("x")))
        assertEquals(before, api.requests.size)
    }

    @Test
    fun e_telemetryReachesHostTracer() {
        // Registers an app resource so the trace events carry resourceId "app-1" and fotaVersion
        // "7.0".
        CloudResourcePresenter.createInstance().setCloudResourceInfo(CloudResourceType.APP, null, "app-1", null, null, "7.0")
        ShadowLog.clear()
        trackFunctionTrace("Bind", false, "Timeout")
        trackUserPath("SmartButton", mapOf("stage" to "OnShow"))
        // Each KmpTrace log line is one JSON event, kept in the order it was emitted.
        val events = ShadowLog.getLogsForTag("KmpTrace").map { Json.parseToJsonElement(it.msg).jsonObject }
        assertEquals(listOf("KmpFunctionTrace", "UserPath"), events.map { it["event"]!!.jsonPrimitive.content })
        assertEquals(listOf("Bind", "false", "Timeout", "app-1", "7.0"),
            listOf("subs", "status", "reason", "resourceId", "fotaVersion").map { events[0][it]!!.jsonPrimitive.content })
        assertEquals("OnShow", events[1]["stage"]!!.jsonPrimitive.content)
    }

    @Test
    fun f_non200GivesServerErrorWithApiFields() {
        initialise()
        val error = await<RequestError> { cb ->
            ServiceBase.ecdRequest<String>(mapOf("Action" to "NoSuchAction"), onSuccess = {}, onFailure = cb) { it }
        }
        assertEquals(Triple(RequestErrorType.SERVER_ERROR, 404, "InvalidAction.NotFound"), Triple(error.type, error.httpCode, error.code))
    }

    @Test
    fun g_registeredApiFallsBackToOtherRegionOn5xx() {
        secure.remove("apsarastack.ecdendpoint")
        initialise()
        // Marks cn-shanghai unavailable for this one call only; it is removed again right after,
        // so later tests see every region.
        api.unavailableRegions += "cn-shanghai"
        val before = api.requests.size
        val result = runBlocking { ServiceBase.syncEcdRequest(mapOf("Action" to "DescribeUserResources"), version = "2021-02-20") { it } }
        api.unavailableRegions -= "cn-shanghai"
        // The host is the text before the port in each recorded target, e.g.
        // "ecd.cn-shanghai.aliyuncs.com:443" gives "ecd.cn-shanghai.aliyuncs.com".
        val hosts = api.requests.drop(before).filter { it.second["Action"] == "DescribeUserResources" }.map { it.first.substringBefore(':') }
        assertEquals(listOf("ecd.cn-shanghai.aliyuncs.com", "ecd.cn-hangzhou.aliyuncs.com"), hosts)
        assertEquals("InvalidAction.NotFound", ((result as Result.Failure).error).code)
    }

    @Test
    fun h_appResourceAnswersInit() {
        val presenter = CloudResourcePresenter.createInstance()
        presenter.setCloudResourceInfo(CloudResourceType.APP, null, "app-1", null, null, null)
        // An app resource completes init without initialise having been called.
        assertEquals(true to null, await<Pair<Boolean, String?>> { cb -> presenter.init { ok, m -> cb(ok to m) } })
        assertTrue(presenter.isReady())
    }

    @Test
    fun i_cancelledRequestEndsWithItsCaller() {
        initialise()
        var returned = false
        // The coroutine cancels itself before the call, so syncEcdRequest ends by cancellation and
        // the assignment after it never runs.
        runBlocking { launch { cancel(); ServiceBase.syncEcdRequest(mapOf("Action" to "DescribeUserResources"), version = "2021-02-20") { it }; returned = true } }
        assertFalse(returned)
    }

    @Test
    fun j_platformLoggerKeepsTheLevels() {
        // With the host logger removed, KmpLog writes to the platform log under "[KMPPudding]" and
        // keeps info and error as separate levels.
        LoggerRegistry.clearOverride() // no host logger: the platform's own
        ShadowLog.clear()
        KmpLog.info("level info")
        KmpLog.error("level error")
        assertEquals(listOf(Log.INFO, Log.ERROR),
            ShadowLog.getLogsForTag("[KMPPudding]").filter { it.msg.startsWith("level ") }.map { it.type })
    }
}
