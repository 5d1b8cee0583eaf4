/*
 * Rewrites the host of outgoing Ktor requests from ServiceConfig.endpointMap, keyed by the first
 * label of the original host. The form field Action selects a per-API endpoint when one is
 * configured for it. Otherwise the service-wide endpoint is chosen by region profile and by a vpc
 * marker in the host, and a [regionId] placeholder is filled from the form. Any exception is
 * logged and the request still proceeds.
 */
package com.aliyun.wuying.kmp.kmppudding.net.plugins

import app.cloud.support.KmpLog
import app.sdk.client.shared.common.net.plugins.EndpointPluginConfig
import com.aliyun.wuying.kmp.kmppudding.net.ServiceConfig
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.forms.FormDataContent
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol

/**
 * Actions that keep their original host on a cn-shenzhen appstream-center request when the
 * service-wide endpoint points at cn-shanghai.
 */
val loginTokenMethods = listOf(
    "GetLoginToken",
    "RefreshLoginToken",
    "FindIdpListByLoginIdentifier"
)

val endpointPlugin = createClientPlugin("EndpointPlugin", ::EndpointPluginConfig) {
    onRequest { requestBuilder, _ ->
        try {
            val regx = Regex("^([^.]+)") // 匹配第一个点号之前的部分
            val url = requestBuilder.url.host
            var body = requestBuilder.url.parameters
            var baseRequest: Parameters? = null
            if (requestBuilder.body is FormDataContent) {
                baseRequest = (requestBuilder.body as FormDataContent).formData
            }

            // For host "appstream-center.cn-shenzhen.example.com" the key is "appstream-center";
            // no match or a key missing from endpointMap leaves the request untouched.
            val serviceKey = regx.find(url)?.value?.replace("//", "");
            val config = ServiceConfig
            if (serviceKey != null && config.endpointMap.containsKey(serviceKey)) {
                // Action is read only from a form body, so a query-only request uses an empty
                // action and falls to the service-wide branch.
                var action = baseRequest?.get("Action") ?: ""
                var newPath = config.endpointMap[serviceKey];
                var newEndpoint: String? = null

                if (newPath?.apis?.containsKey(action) == true) {
                    // The Shenzhen endpoint wins only for hosts containing cn-shenzhen, then the
                    // VPC endpoint for hosts containing vpc, else the default.
                    val shenzhenEndpoint = if (url.contains("cn-shenzhen")) newPath?.apis?.get(action)?.shenzhenEndpoint else null
                    newEndpoint = when {
                        shenzhenEndpoint != null -> shenzhenEndpoint
                        url.contains("vpc") -> newPath?.apis?.get(action)?.vpcEndpoint
                        else -> newPath?.apis?.get(action)?.defaultEndpoint
                    }
                } else {
                    // International endpoints apply when ProfileRegion is ap_southeast_1 in either
                    // the query string or the form body.
                    newEndpoint = if (body["ProfileRegion"] == "ap_southeast_1" || baseRequest?.get("ProfileRegion") == "ap_southeast_1") {
                        if (url.contains("vpc")) newPath?.intlVpcEndpoint else newPath?.intlEndpoint
                    } else {
                        if (url.contains("vpc")) newPath?.vpcEndpoint else newPath?.defaultEndpoint
                    }
                    if (loginTokenMethods.contains(action) && url.contains("cn-shenzhen") && serviceKey == "appstream-center" && newEndpoint?.contains("cn-shanghai") == true) {
                        return@onRequest
                    }

                    if (newEndpoint?.contains("[regionId]") == true) {
                        val regionId = baseRequest?.get("RegionId")
                        if (regionId != null) {
                            // Without a RegionId form field the placeholder stays in the endpoint
                            // as is.
                            newEndpoint = newEndpoint.replace("[regionId]", regionId)
                        }
                    }
                }

                // Only scheme and host change; the path and query parameters stay as already
                // built.
                if (newEndpoint != null) {
                    val urlNew = URLBuilder(newEndpoint);
                    requestBuilder.url.protocol = URLProtocol.HTTPS
                    requestBuilder.url.host = urlNew.host
                }
            }
        } catch (e:Exception) {
            KmpLog.warn("EndpointPlugin replace path error : $e")
        }
    }
}
