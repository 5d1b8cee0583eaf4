package cloud.zenvenix

import app.cloud.support.Logger
import cloud.zenvenix.net.ProxyPreference

import io.ktor.client.engine.HttpClientEngine

import kotlin.Pair

interface Platform {
    val logger: Logger
    fun createHttpEngine(isTestEnv: Boolean, proxyPreference: ProxyPreference?): HttpClientEngine
    /**
     * Callers destructure this as a millisecond timestamp and the same time as a UTC string.
     */
    val serverTime: Pair<Long, String>
    val osRelease: String
    val appId: String
    val platformType: String
    val cachePath: String?
    val systemLanguage: String
    val sdkVersion: String
}
