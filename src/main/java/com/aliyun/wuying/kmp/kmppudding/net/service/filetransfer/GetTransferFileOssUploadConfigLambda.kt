/*
 * Parses a response body as a JSON tree and passes its "OssConfig" member to onSuccess, decoded to
 * OssConfig, or null when that member is absent.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

import filetransfer.model.OssConfig
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

class GetTransferFileOssUploadConfigLambda(
    private val onSuccess: (OssConfig?) -> Unit
) : (String) -> Unit {
    override fun invoke(response: String) {
        // jsonObject throws when the root is not a JSON object, and onSuccess is then not called.
        val jsonObject = getAppJson().decodeFromString<JsonElement>(response).jsonObject
        val ossConfig = jsonObject["OssConfig"]
        if (ossConfig != null) {
            onSuccess(getAppJson().decodeFromJsonElement<OssConfig>(ossConfig))
        } else {
            onSuccess(null)
        }
    }
}
