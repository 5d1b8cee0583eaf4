/*
 * Holds the process-wide settings for service calls in one singleton whose properties can only be
 * written from inside it. init runs in a background coroutine and reads, in order, the login token
 * and session id, the endpoint map, the proxy settings and the ticket. It then stores the vpc and
 * internationality flags and calls onResult with true on the main dispatcher, whatever the parse
 * steps found. Each parse step logs and returns when its input is missing, so earlier values stay
 * in place. refreshToken and InitSuccessCallback later overwrite the token and session id, and
 * reset clears the settings and the HTTP client.
 */
package com.aliyun.wuying.kmp.kmppudding.net

import cloud.zenvenix.net.ProxyPreference
import cloud.zenvenix.net.api.session.model.SessionInfo
import net.garrozo.EnvEntity
import app.cloud.support.ConfigRegistry
import app.cloud.support.KmpLog
import app.cloud.support.TicketInfo
import app.cloud.support.TicketParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random

object ServiceConfig {
    var ticket: TicketInfo? = null
        private set

    var vpc: Boolean = false
        private set

    var internationality: Boolean = false
        private set

    var proxy: ProxyPreference? = null
        private set

    var uuid: String = ""
        private set

    var channel: String = ""
        private set

    var loginToken: String = ""
        private set

    var sessionId: String = ""
        private set

    var region: String = ""
        private set

    var endpointMap: MutableMap<String, EnvEntity> = mutableMapOf()
        private set

    var hostMap: MutableMap<String, String> = mutableMapOf<String, String>()
        private set

    var endpoint: String = ""
        private set

    var product: String = ""
        private set

    /**
     * Caches the random id, so repeated reads of clientId return the same value while no
     * configured id is set.
     */
    private var generatedClientId: String = ""

    // 优先使用配置的 clientId，否则生成一个并缓存
    var clientId: String = ""
        get() {
            if (field.isNotEmpty()) {
                return field
            }
            if (generatedClientId.isNotEmpty()) {
                return generatedClientId
            }
            // Creates 16 random bytes, masks each to 0..255 and writes it as two lowercase hex
            // digits, which gives a 32-character id; for example, byte -1 becomes 255 and is
            // written "ff".
            generatedClientId = Random.nextBytes(16).joinToString("") {
                (it.toInt() and 0xff).toString(16).padStart(2, '0')
            }
            return generatedClientId
        }
        private set

    /**
     * Needs both the secure source and the config, then decodes endpointMap as a JSON object and
     * stores each value as an EnvEntity under its key.
     */
    private fun parseEnv() {
        if (ConfigRegistry.secure == null) {
            KmpLog.error("[Env] skip parse env, secure is null")
            return
        }

        val config = ConfigRegistry.config
        if (config == null) {
            KmpLog.error("[Env] skip parse env, config is null")
            return
        }

        val env = config.getValue("endpointMap")
        if (env.isNullOrEmpty()) {
            KmpLog.error("[Env] skip parse parse env, endpointMap is null")
            return
        }
        try {
            // Replaces the map before decoding, so an exception partway through the loop keeps
            // only the entries decoded before it.
            endpointMap = mutableMapOf()
            val jsonObject = getAppJson().decodeFromString<JsonElement>(env).jsonObject
            for ((key, value) in jsonObject) {
                this.endpointMap[key] = getAppJson().decodeFromJsonElement(value)
            }
            KmpLog.debug("[Env] parse env success, set endpoint map: $endpointMap")
        } catch (e: Exception) {
            KmpLog.warn("[Env] parse env failed, error: $e")
        }
    }

    private fun parseTicket(newTicket: String) {
        // If parsing throws, the assignment never happens, so ticket and region keep their earlier
        // values.
        try {
            this.ticket = TicketParser.parseTicket(newTicket)
            if (this.ticket!!.popUrl == null) {
                KmpLog.error("can not parse region id, popUrl is null")
            } else {
                // Sets region to "" when extraction returns null; when popUrl is null, region is
                // left as it was.
                this.region = TicketParser.extractRegion(this.ticket!!.popUrl!!) ?: ""
            }
            KmpLog.debug("parse ticket success, $ticket, region: $region")
        } catch (e: Exception) {
            KmpLog.warn("can not parse ticket, $e")
        }
    }


    /**
     * 刷新 token
     */
    fun refreshToken() {
        val secure = ConfigRegistry.secure
        if (secure == null) {
            KmpLog.warn("can not refresh token, secure is null")
            return
        }
        // Replaces the stored token only when the secure source returns a non-empty value that
        // differs from it; an empty value keeps the old token.
        val loginToken = secure.process("ro.sd.loginToken")
        if (loginToken.isNullOrEmpty()) {
            KmpLog.error("can not refresh token, loginToken is null")
            return
        }
        if (this.loginToken != loginToken) {
            this.loginToken = loginToken
            KmpLog.debug("refresh token success")
        }
    }

    /**
     * 设置 endpoint 地址
     */
    private fun setEndpoint(endpoint: String, product: String) {
        this.endpoint = endpoint
        this.product = product
    }

    /**
     * 重置配置
     */
    fun reset() {
        // Leaves clientId and the generated id untouched, so the same client id survives a reset.
        HttpUtils.resetClient()
        uuid = ""
        channel = ""
        loginToken = ""
        sessionId = ""
        region = ""
        ticket = null
        vpc = false
        internationality = false
        endpointMap = mutableMapOf()
        hostMap = mutableMapOf()
        proxy = null
        product = ""
        endpoint = ""
    }

    /**
     * 解析代理配置
     */
    private fun parseProxy() {
        val secure = ConfigRegistry.secure
        if (secure == null) {
            KmpLog.error("[Proxy] can not parse proxy, secure is null")
            return
        }

        // The VPC proxy takes precedence: when it is enabled, only host and port are read and the
        // general proxy branch below is skipped.
        val vpcProxyEnable = secure.process("wuying.vpc.proxy.enable") == "true"
        if (vpcProxyEnable) {
            val host = secure.process("wuying.proxy.http.host")
            val port = secure.process("wuying.proxy.http.port")
            if (host.isNullOrEmpty() || port.isNullOrEmpty()) {
                KmpLog.error("[Proxy] can not parse vpc proxy, host or port is null")
            } else {
                // When host or port is missing, proxy is not cleared and keeps any earlier value.
                this.proxy = ProxyPreference(host, port)
                KmpLog.error("[Proxy] parse vpc proxy success, ${this.proxy}")
            }
            return
        }

        val proxyEnable = secure.process("wuying.proxy.enable") == "true"
        if (proxyEnable) {
            val type = secure.process("wuying.proxy.type")
            // The type value is only checked for emptiness and is not used anywhere else.
            if (type.isNullOrEmpty()) {
                KmpLog.error("[Proxy] proxy type is null, do not enable proxy")
                return
            }

            val host = secure.process("wuying.proxy.http.host")
            val port = secure.process("wuying.proxy.http.port")
            val username = secure.process("wuying.proxy.http.username")
            val password = secure.process("wuying.proxy.http.password")
            if (host.isNullOrEmpty() || port.isNullOrEmpty()) {
                KmpLog.error("[Proxy] can not parse proxy, host or port is null")
                return
            }

            // Credentials are used only when both username and password are non-empty; otherwise a
            // host-and-port proxy is built.
            this.proxy = if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                ProxyPreference(host, port)
            } else {
                ProxyPreference(host, port, username, password)
            }
            KmpLog.debug("[Proxy] parse proxy success, ${this.proxy}")

            val center =
                secure.process("wuying.apsarastack.ecdendpoint") // 地址前添加 https://
            // Without a center endpoint, endpoint and product are both reset to "", even though
            // the proxy itself stays set.
            if (center.isNullOrEmpty()) {
                KmpLog.error("[Proxy] can not parse apsara stack, ecdEndpoint is null, do clear")
                this.setEndpoint("", "")
                return
            }
            val hosts = secure.process("wuying.apsarastack.hosts")
            val hostMap = mutableMapOf<String, String>()
            if (!hosts.isNullOrEmpty()) {
                try {
                    // Expects a JSON array of objects and maps each wyHostUrl to its wyHostIp. A
                    // missing field makes the cast throw, which the catch logs, and the entries
                    // added before it are kept.
                    getAppJson().decodeFromString<JsonElement>(hosts).jsonArray.forEach {
                        val jsonObject = it.jsonObject
                        hostMap[jsonObject["wyHostUrl"]?.jsonPrimitive?.content as String] =
                            jsonObject["wyHostIp"]?.jsonPrimitive?.content as String
                    }
                } catch (e: Exception) {
                    KmpLog.warn("can not parse apsara stack hosts, $e")
                }
            }
            this.setEndpoint("https://$center", "appstreaming")
            this.hostMap = hostMap
            KmpLog.debug("[Proxy] parse apsara stack success, center endpoint: $center, $hostMap")
            return
        }
        if (vpcProxyEnable.not() || proxyEnable.not()) {
            KmpLog.debug("[Proxy] skip parse proxy, vpc and apsara stack proxy are not enabled")
        }
    }

    /**
     * 解析服务配置
     */
    private fun parseServiceConfig() {
        // Stores nothing unless both the login token and the session id are non-empty; in that
        // case uuid, channel and clientId are also left unchanged.
        val secure = ConfigRegistry.secure
        if (secure == null) {
            KmpLog.warn("can not parse service config, secure is null")
            return
        }
        val loginToken = secure.process("ro.sd.loginToken")
        val sessionId = secure.process("ro.sd.sessionId")
        if (loginToken.isNullOrEmpty()) {
            KmpLog.error("can not parse service config, loginToken is null")
            return
        }
        if (sessionId.isNullOrEmpty()) {
            KmpLog.error("can not parse service config, sessionId is null")
            return
        }
        this.loginToken = loginToken
        this.sessionId = sessionId

        val uuid = secure.process("Uuid")
        // An empty Uuid keeps the previously stored uuid.
        if (!uuid.isNullOrEmpty()) {
            this.uuid = uuid
        }

        val config = ConfigRegistry.config
        if (config == null) {
            KmpLog.error("can not parse channel, config is null")
        } else {
            this.channel = config.getValue("ro.sd.product.channel") ?: ""
            // A missing config value sets clientId to "", so its getter falls back to the
            // generated random id.
            this.clientId = config.getValue("wuying.client.id") ?: ""
        }
        KmpLog.debug("parse service config finished")
    }

    fun init(
        ticket: String,
        vpc: Boolean,
        internationality: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        // GlobalScope.launch runs on Dispatchers.Default, so the parse steps run off the caller's
        // thread and init returns at once.
        GlobalScope.launch {
            this@ServiceConfig.parseServiceConfig()
            this@ServiceConfig.parseEnv()
            // parseProxy may overwrite endpoint, product and hostMap, so it must run after
            // anything else that sets them.
            this@ServiceConfig.parseProxy()
            this@ServiceConfig.parseTicket(ticket)
            // The flags are set only after all parsing, so onResult is the first point where every
            // value from init is in place.
            this@ServiceConfig.vpc = vpc
            this@ServiceConfig.internationality = internationality
            withContext(Dispatchers.Main) {
                onResult.invoke(true, "")
            }
        }
    }

    // 先保存返回的 loginToken 和 sessionId，再回调
    class InitSuccessCallback(private val onSuccess: (info: SessionInfo) -> Unit) : (SessionInfo) -> Unit {
        /**
         * A null token or session id leaves the stored value unchanged.
         */
        override fun invoke(it: SessionInfo) {
            it.loginToken?.let { loginToken ->
                ServiceConfig.loginToken = loginToken
            }
            it.sessionId?.let { sessionId ->
                ServiceConfig.sessionId = sessionId
            }
            // Called after the fields are written, so onSuccess already sees the new token and
            // session id.
            this.onSuccess(it)
        }
    }
}
