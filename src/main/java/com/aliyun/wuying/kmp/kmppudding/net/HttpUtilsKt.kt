/*
 * Holds the lenient shared JSON settings and builds each client. The engine depends on the proxy
 * and on whether ServiceConfig has endpoint overrides, and both plugins are installed.
 */
@file:JvmName("HttpUtilsKt")

package com.aliyun.wuying.kmp.kmppudding.net

import cloud.zenvenix.createPlatform
import app.cloud.support.KmpLog
import com.aliyun.wuying.kmp.kmppudding.net.plugins.endpointPlugin
import com.aliyun.wuying.kmp.kmppudding.net.plugins.hostPlugin
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

private val AppJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

internal fun getAppJson(): Json {
    return AppJson
}

internal fun createHttpClient(): HttpClient {
    // Any entry in endpointMap counts as a test environment.
    val isTestEnv = ServiceConfig.endpointMap.isNotEmpty()
    val proxy = ServiceConfig.proxy
    KmpLog.debug("[HTTP] createHttpClient, isTestEnv: $isTestEnv, proxy: $proxy")
    return HttpClient(createPlatform().createHttpEngine(isTestEnv, proxy)) {
        install(endpointPlugin)
        install(hostPlugin)
    }
}
