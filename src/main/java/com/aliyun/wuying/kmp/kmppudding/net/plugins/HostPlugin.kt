/*
 * Redirects requests whose host is a key in ServiceConfig.hostMap to the mapped host, and sends
 * that mapped value as the Host header unless one is already set.
 */
package com.aliyun.wuying.kmp.kmppudding.net.plugins

import app.sdk.client.shared.common.net.plugins.HostPluginConfig
import com.aliyun.wuying.kmp.kmppudding.net.ServiceConfig
import io.ktor.client.plugins.api.createClientPlugin

val hostPlugin = createClientPlugin("HostPlugin", ::HostPluginConfig) {
    onRequest { requestBuilder, _ ->
        val config = ServiceConfig
        if (config.hostMap.isEmpty()) return@onRequest

        if (config.hostMap.containsKey(requestBuilder.url.host)) {
            val host = config.hostMap[requestBuilder.url.host]!!
            // A Host header the caller already set is kept, so an explicit value takes precedence.
            if (requestBuilder.headers["host"] == null) {
                requestBuilder.headers.append("host", host)
            }
            requestBuilder.url.host = host
        }
    }
}
