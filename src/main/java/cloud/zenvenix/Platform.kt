package cloud.zenvenix

import app.cloud.support.Logger
import cloud.zenvenix.net.ProxyPreference

import io.ktor.client.engine.HttpClientEngine

import kotlin.Pair

interface Platform {
    val logger: Logger
    fun createHttpEngine(useProxy: Boolean, proxyPreference: ProxyPreference?): HttpClientEngine
    /**
     * Callers destructure this as a millisecond timestamp and a page name.
     */
    val serverTime: Pair<Long, String>
    val userAgent: String
    val appId: String
    val locale: String
    val cachePath: String?
    val deviceId: String
    val sdkVersion: String
}
