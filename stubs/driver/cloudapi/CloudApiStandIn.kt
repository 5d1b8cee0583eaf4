/*
 * Stand-in for the cloud API server (the ECD / personal-desktop / localization endpoints that the
 * Kotlin services call) and for the HTTP proxy on the way to it. Answers are computed from the
 * request's form parameters and the shipped data file cloudapi/desktops.json; transfer tasks are
 * those of this run: each is made when its upload config is issued and moved on as the desktop's
 * file peer reports it (task).
 *
 * - API: HTTPS on 127.0.0.1:<free port>, POST /<Action>, form-urlencoded; errors use the API's
 *   shape {RequestId, Code, Message} with a non-200 status.
 * - Proxy: 127.0.0.1:<free port>, answers CONNECT by tunnelling to the API (it plays the network
 *   path to every cloud host), and records each CONNECT target.
 * - Trust: the API's certificate is trusted through javax.net.ssl.trustStore = truststore.p12.
 */
package cloudapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class CloudApiStandIn(dataFile: File = File(DIR, "desktops.json")) : AutoCloseable {
    private val data: JsonObject = Json.parseToJsonElement(dataFile.readText()).jsonObject
    /** Regions whose hosts answer 503, initially from the data file. */
    val unavailableRegions: MutableSet<String> =
        data["unavailableRegions"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableSet()
    /** Each request as seen: Host header and form parameters. */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    /** Each CONNECT target the proxy was asked for. */
    val connectTargets = CopyOnWriteArrayList<String>()
    /** host:port of the object store the OSS endpoint points at (else the data file's Endpoint). */
    @Volatile var objectStore: String? = null
    /** The transfer tasks of this run, by TaskId, in the order they were made. */
    private val tasks = java.util.Collections.synchronizedMap(LinkedHashMap<String, JsonObject>())

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val proxy = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
    val apiPort: Int get() = server.address.port
    val proxyPort: Int get() = proxy.localPort

    init {
        val ks = KeyStore.getInstance("PKCS12")
        File(DIR, "standin.p12").inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASS)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { handle(it) }
        // one exchange per thread: a request that a cancelled caller left half-sent must not hold up the others
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "standin-api").apply { isDaemon = true } }
        server.start()
        Thread({ acceptProxy() }, "standin-proxy").apply { isDaemon = true }.start()
        System.setProperty("javax.net.ssl.trustStore", File(DIR, "truststore.p12").absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASS))
    }

    override fun close() {
        server.stop(0)
        proxy.close()
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host") ?: ""
        val form = ex.requestBody.readBytes().decodeToString().split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        requests.add(host to form)
        val action = ex.requestURI.path.trimStart('/')
        val (status, body) = when {
            unavailableRegions.any { host.contains(".$it.") } -> 503 to error("ServiceUnavailable", "region unavailable: $host")
            form["Action"] != action -> 400 to error("MissingParameter.Action", "Action is missing or differs from the path")
            form["LoginToken"].isNullOrEmpty() -> 400 to error("InvalidLoginToken", "LoginToken is empty")
            else -> answer(action, form)
        }
        val bytes = body.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(action: String, f: Map<String, String>): Pair<Int, JsonObject> {
        val desktops = data["desktops"]!!.jsonArray.map { it.jsonObject }
        fun desktop(id: String?, personal: Boolean) =
            desktops.firstOrNull { it["DesktopId"]!!.jsonPrimitive.content == id && it["Personal"]!!.jsonPrimitive.boolean == personal }
        fun notFound(id: String?) = 400 to error("InvalidDesktopId.NotFound", "The desktop $id does not exist.")
        fun detail(d: JsonObject) = JsonObject(d.filterKeys { it != "Personal" && it != "FotaVersion" && it != "Applications" } +
            ("FotaUpdate" to buildJsonObject { put("CurrentAppVersion", d["FotaVersion"]!!) }))
        return when (action) {
            "DescribeDesktops" -> desktop(f["DesktopId.1"], false)
                ?.takeIf { it["RegionId"]!!.jsonPrimitive.content == f["RegionId"] }
                ?.let { d -> 200 to ok { put("Desktops", JsonArray(listOf(detail(d)))) } } ?: notFound(f["DesktopId.1"])
            "DescribeTabDesktopsDetail" -> desktop(f["DesktopId.1"], true)
                ?.let { d -> 200 to ok { put("Data", JsonArray(listOf(detail(d)))) } } ?: notFound(f["DesktopId.1"])
            "StartApplications" -> {
                val d = desktop(f["DesktopId"], false) ?: return notFound(f["DesktopId"])
                val name = f["ApplicationName"]
                if (d["Applications"]!!.jsonArray.none { it.jsonPrimitive.content == name }) {
                    400 to error("InvalidApplication.NotFound", "Application $name is not installed on ${f["DesktopId"]}.")
                } else 200 to ok {
                    put("ApplicationName", name)
                    put("ApplicationParams", JsonArray(f.keys.filter { it.startsWith("ApplicationParams.") }.sorted().map { JsonPrimitive(f[it]) }))
                }
            }
            "GetClipboardConfig" -> data["clipboard"]!!.jsonObject[f["RegionId"]]
                ?.let { 200 to JsonObject(it.jsonObject + ok {}) } ?: (400 to error("InvalidRegionId.NotFound", "No config for region ${f["RegionId"]}."))
            "DescribeTransferFiles" -> {
                desktop(f["DesktopId"], false) ?: return notFound(f["DesktopId"])
                val statuses = f.filterKeys { it.startsWith("StatusList.") }.values.map { it.toInt() }
                val all = synchronized(tasks) { tasks.values.toList() }
                    .filter { it["DesktopId"]?.jsonPrimitive?.content == f["DesktopId"] }
                    .filter { statuses.isEmpty() || it["Status"]!!.jsonPrimitive.int in statuses }
                    .filter { f["TaskType"] == null || it["TaskType"]?.jsonPrimitive?.content == f["TaskType"] }
                val start = f["NextToken"]?.toIntOrNull() ?: 0
                val max = f["MaxResults"]?.toInt() ?: all.size
                val page = all.drop(start).take(max)
                200 to ok {
                    put("TaskList", JsonArray(page))
                    if (start + page.size < all.size) put("NextToken", (start + page.size).toString())
                }
            }
            "GetTransferFileOssUploadConfig" -> {
                desktop(f["DesktopId"], false) ?: return notFound(f["DesktopId"])
                val oss = data["oss"]!!.jsonObject
                val bucket = oss["Bucket"]!!.jsonPrimitive.content
                // STS keys as the client's credential refresh reads them; ExpireTime in epoch ms.
                val expire = System.currentTimeMillis() + oss["CredentialLifetimeSeconds"]!!.jsonPrimitive.int * 1000L
                val taskId = f["TaskId"] ?: ""
                // a new task waits for its file (Status 0); a refreshed config leaves the task as it is
                tasks.putIfAbsent(taskId, buildJsonObject {
                    put("DesktopId", f["DesktopId"]); put("TaskId", taskId); put("Status", 0)
                    put("OssFilePath", "${f["DesktopId"]}/$taskId")
                })
                200 to ok {
                    put("OssConfig", buildJsonObject {
                        put("Endpoint", "$bucket.${objectStore ?: oss["Endpoint"]!!.jsonPrimitive.content}")
                        put("BucketName", bucket)
                        put("FilePath", "${f["DesktopId"]}/${f["TaskId"]}")
                        put("AccessKeyId", "STS." + UUID.randomUUID().toString().take(8))
                        put("AccessKeySecret", UUID.randomUUID().toString())
                        put("StsToken", UUID.randomUUID().toString())
                        put("ExpireTime", expire)
                    })
                }
            }
            "GetErrorTranslations" -> data["translations"]!!.jsonObject[f["Language"]]
                ?.let { t -> 200 to ok { put("Translations", t) } } ?: (400 to error("InvalidLanguage", "Unsupported language ${f["Language"]}."))
            "DescribeClientDynamicConfig" -> {
                val keys = f.filterKeys { it.startsWith("ModelKeys.") }.values.toSet()
                200 to ok { put("Data", JsonArray(data["dynamicConfig"]!!.jsonArray.filter { it.jsonObject["ModelKey"]!!.jsonPrimitive.content in keys })) }
            }
            else -> 404 to error("InvalidAction.NotFound", "Specified api $action is not found.")
        }
    }

    /** The desktop's file peer reports a task: its type (UPLOAD, DOWNLOAD), file and status. */
    fun task(taskId: String, type: String?, fileName: String?, size: Long, status: Int) {
        synchronized(tasks) {
            val known = tasks[taskId] ?: buildJsonObject { put("TaskId", taskId) }
            tasks[taskId] = JsonObject(known + buildJsonObject {
                type?.let { put("TaskType", it) }
                fileName?.let { put("FileName", it); put("FileSize", size.toString()) }
                put("Status", status)
            })
        }
    }

    private fun ok(fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("RequestId", UUID.randomUUID().toString()); fill() }

    private fun error(code: String, message: String) =
        buildJsonObject { put("RequestId", UUID.randomUUID().toString()); put("Code", code); put("Message", message) }

    private fun acceptProxy() {
        while (!proxy.isClosed) {
            val client = try { proxy.accept() } catch (e: Exception) { return }
            Thread({ tunnel(client) }, "standin-tunnel").apply { isDaemon = true }.start()
        }
    }

    private fun tunnel(client: Socket) {
        client.use {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val b = input.read()
                if (b < 0) return
                head.append(b.toChar())
            }
            val requestLine = head.lineSequence().first().split(" ")
            if (requestLine[0] != "CONNECT") {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".encodeToByteArray())
                return
            }
            connectTargets.add(requestLine[1])
            Socket("127.0.0.1", apiPort).use { upstream ->
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".encodeToByteArray())
                val back = Thread { pipe(upstream.getInputStream(), client.getOutputStream()) }.apply { isDaemon = true; start() }
                pipe(input, upstream.getOutputStream())
                back.join(5000)
            }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        try {
            from.copyTo(to)
            to.flush()
        } catch (_: Exception) {
        }
    }

    companion object {
        val DIR = File("stubs/driver/cloudapi")
        private val PASS = "standin".toCharArray()

        /** Runs the stand-in until the process is stopped; prints the ports. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = CloudApiStandIn()
            println("cloud API stand-in: https://127.0.0.1:${s.apiPort}  proxy: 127.0.0.1:${s.proxyPort}")
            Thread.currentThread().join()
        }
    }
}
