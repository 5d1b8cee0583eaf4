@file:JvmName("HttpUtilsKt")

package com.aliyun.wuying.kmp.kmppudding.net

import cloud.zenvenix.createPlatform
import app.cloud.support.KmpLog
import com.aliyun.wuying.kmp.kmppudding.net.plugins.getEndpointPlugin
import com.aliyun.wuying.kmp.kmppudding.net.plugins.getHostPlugin
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

/**
 * Shared by every decode. ignoreUnknownKeys lets BaseResponse be read from any action's full body.
 */
private val AppJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

internal fun getAppJson(): Json {
    return AppJson
}

internal fun createHttpClient(): HttpClient {
    // A non-empty endpoint map is what marks a test environment.
    val isTestEnv = ServiceConfig.instance.endpointMap.isNotEmpty()
    val proxy = ServiceConfig.instance.proxy
    KmpLog.debug("[HTTP] createHttpClient, isTestEnv: $isTestEnv, proxy: $proxy")
    return HttpClient(createPlatform().createHttpEngine(isTestEnv, proxy)) {
        install(getEndpointPlugin())
        install(getHostPlugin())
    }
}
