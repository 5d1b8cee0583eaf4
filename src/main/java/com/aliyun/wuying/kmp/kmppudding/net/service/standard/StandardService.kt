/*
 * Fetches the detail of one desktop by id and region through a callback-based request, and decodes
 * the first entry of the reply's Data array into DesktopItemStandard. Results reach the caller
 * only through onSuccess or onFailure, because the function returns nothing.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.standard

import app.cloud.desktop.serializer.DesktopItemStandard
import com.aliyun.wuying.kmp.kmppudding.net.RequestError
import com.aliyun.wuying.kmp.kmppudding.net.ServiceBase
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object StandardService {
    fun describeTabDesktopsDetail(
        desktopId: String,
        regionId: String,
        onSuccess: (DesktopItemStandard) -> Unit,
        onFailure: (RequestError) -> Unit
    ) {
        val params = mutableMapOf(
            "Action" to "DescribeTabDesktopsDetail",
            "DesktopId.1" to desktopId,
            "Region" to regionId,
        )
        ServiceBase.personalRequest(
            params,
            traceId = null,
            spanId = null,
            onSuccess = onSuccess,
            onFailure = onFailure,
            jsonParse = {
                getAppJson().run {
                    val desktopItem: DesktopItemStandard =
                        decodeFromString<JsonElement>(it).jsonObject["Data"]!!.jsonArray[0].run {
                            decodeFromJsonElement<DesktopItemStandard>(this)
                        }
                    return@run desktopItem
                }
            }
        )
    }
}
