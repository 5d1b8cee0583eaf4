/*
 * Builds query maps for two cloud desktop API actions and passes each to ServiceBase.ecdRequest
 * with a region, the caller's callbacks and a lambda that parses the raw response string into the
 * success type. getDesktopInfo asks about one desktop and decodes the first entry of the
 * response's "Desktops" array into a DesktopItem. startApplications sends an application name with
 * numbered parameters and hands back the parsed JSON tree as is.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop

import app.cloud.desktop.serializer.DesktopItem
import com.aliyun.wuying.kmp.kmppudding.net.RequestError
import com.aliyun.wuying.kmp.kmppudding.net.ServiceBase
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object CloudDesktopService {

    /**
     * 查询云电脑
     *
     * @param desktopId    云电脑ID
     * @param protocolType 协议
     */
    fun getDesktopInfo(
        desktopId: String,
        regionId: String,
        protocolType: String?,
        maxResults: Int?,
        onSuccess: (DesktopItem) -> Unit, onFailure: (RequestError) -> Unit
    ) {
        // The id goes under the indexed key DesktopId.1, so the query names a single desktop;
        // MaxResults is fixed at 100.
        val req = mutableMapOf(
            "Action" to "DescribeDesktops",
            "DesktopId.1" to desktopId,
            "MaxResults" to 100,
            "NextToken" to "",
            "QueryFotaUpdate" to true
        )
        // ProtocolType is sent only when a protocol is given; with null the key is left out.
        protocolType?.let { req["ProtocolType"] = it }
        // If "Desktops" is absent the !! throws, and if the array is empty the [0] access throws.
        ServiceBase.ecdRequest(req, regionId, onSuccess = onSuccess, onFailure = onFailure) { json ->
            getAppJson().decodeFromJsonElement<DesktopItem>(
                getAppJson().decodeFromString<JsonElement>(json).jsonObject["Desktops"]!!.jsonArray[0]
            )
        }
    }

    /**
     * 启动应用
     *
     * @param applicationName   应用名称
     * @param applicationParams 启动应用的参数
     */
    fun startApplications(
        desktopId: String, regionId: String, applicationName: String, applicationParams: List<String>?,
        onSuccess: (JsonElement) -> Unit, onFailure: (RequestError) -> Unit
    ) {
        val req = mutableMapOf(
            "Action" to "StartApplications",
            "ApplicationName" to applicationName,
            "DesktopId" to desktopId
        )
        // Numbering starts at 1, so ["a","b"] yields ApplicationParams.1=a and
        // ApplicationParams.2=b; a null or empty list adds no keys.
        applicationParams?.forEachIndexed { idx, param ->
            req["ApplicationParams.${idx + 1}"] = param
        }
        ServiceBase.ecdRequest(req, regionId, onSuccess = onSuccess, onFailure = onFailure) { json ->
            getAppJson().decodeFromString<JsonElement>(json)
        }
    }
}
