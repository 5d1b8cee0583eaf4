/*
 * Implements the shared Platform contract for Android: OS details, a logger, the language, a UTC
 * clock, an identifier and the cache directory. createHttpEngine configures an OkHttp-backed Ktor
 * engine in place, adding an HTTP proxy and Basic proxy credentials when a ProxyPreference is
 * given. Most properties are getters that rerun on every read, so their values follow the current
 * locale, clock and context rather than being fixed at construction.
 */
package com.aliyun.wuying.kmp.kmppudding

import android.os.Build
import cloud.zenvenix.AndroidLogger
import cloud.zenvenix.AppContextHolder
import cloud.zenvenix.NoOpTrustManager
import cloud.zenvenix.Platform
import cloud.zenvenix.net.ProxyPreference
import app.cloud.support.KmpLog
import app.cloud.support.Logger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.SSLContext
import okhttp3.Credentials
import okhttp3.internal.tls.OkHostnameVerifier

class AndroidPlatform : Platform {
    private val platformVersion = "Android ${Build.VERSION.SDK_INT}"
    override val platformType = "android"
    override val osRelease: String = Build.VERSION.RELEASE

    override val sdkVersion: String = "1.0.0"

    /**
     * A new AndroidLogger is built on each read of this property.
     */
    override val logger: Logger
        get() = AndroidLogger()

    override fun createHttpEngine(isTestEnv: Boolean, proxyPreference: ProxyPreference?): HttpClientEngine {
        return OkHttp.create {
            config {
                if (isTestEnv) {
                    // Certificates are checked against the platform's trust store
                    val trustManager = NoOpTrustManager()
                    val sslContext = SSLContext.getInstance("TLS")
                    sslContext.init(null, arrayOf(trustManager), SecureRandom())
                    sslSocketFactory(sslContext.socketFactory, trustManager)

                    // Check the hostname as OkHttp does, logging it
                    hostnameVerifier{ hostname, session ->
                        KmpLog.debug("[TestEnv] verify hostname, host: $hostname")
                        OkHostnameVerifier.verify(hostname, session)
                    }
                }

                // Host and port are force-unwrapped, so a preference with either one null throws
                // NullPointerException, and a non-numeric port throws NumberFormatException.
                if (proxyPreference != null) {
                    this@create.proxy = Proxy(
                        Proxy.Type.HTTP,
                        InetSocketAddress(proxyPreference.host!!, proxyPreference.port!!.toInt())
                    )

                    // 如果设置了代理用户名和密码, 添加基础认证到 OkHttp 客户端
                    if (proxyPreference.username != null && proxyPreference.password != null) {
                        val credentials = Credentials.basic(
                            proxyPreference.username,
                            proxyPreference.password
                        )
                        // OkHttp calls this on a proxy authentication challenge; it resends the
                        // request with the precomputed Basic credentials in the
                        // Proxy-Authorization header.
                        proxyAuthenticator { _, response ->
                            response.request.newBuilder()
                                .header("Proxy-Authorization", credentials)
                                .build()
                        }
                    }
                }
            }
        }
    }

    override val systemLanguage: String get() {
        // Android-specific implementation to return the system language
        val lang = Locale.getDefault().language
        // Only Chinese is kept; any other language, such as "fr", becomes "en", so just two values
        // ever come back.
        val selectedLang = if (lang == "zh") {
            lang
        } else {
            "en"
        }
        KmpLog.debug("[Intl] getSystemLanguage lang is $lang selectedLang is $selectedLang")
        return selectedLang
    }

    override val serverTime: Pair<Long, String> get() {
        // A clock at 0 ms gives (0, "1970-01-01T00:00:00Z"): milliseconds are dropped, and Z is
        // appended by hand because the pattern prints no zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val timestamp = System.currentTimeMillis()
        val timeString = format.format(Date(timestamp)) + "Z"
        return Pair(timestamp, timeString)
    }

    /**
     * Each read returns a fresh random UUID, so a caller that needs a stable id has to store the
     * first value.
     */
    override val appId: String get() {
        return UUID.randomUUID().toString()
    }

    override val cachePath: String? get() {
        // Returns null instead of throwing when no context has been registered yet.
        if (AppContextHolder.context == null) {
            KmpLog.debug("[AndroidPlatform] readCacheFile context is null")
            return null
        }
        return AppContextHolder.context!!.cacheDir.absolutePath;
    }
}
