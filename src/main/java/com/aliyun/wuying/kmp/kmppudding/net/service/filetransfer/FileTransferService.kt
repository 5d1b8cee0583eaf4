/*
 * Builds parameter maps for three file-transfer actions and hands them to ServiceBase, which makes
 * the call and runs the given parser on the response text. describeTransferFiles and
 * getClipboardConfig report through the caller's callbacks and decode the whole body into FileList
 * or ClipboardConfig. syncGetTransferFileOssUploadConfig suspends and returns a Result that
 * carries only the OssConfig member as JSON text, and refreshToken unwraps that Result into a
 * nullable string. Optional arguments go into the map only when they are present.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

import app.cloud.support.KmpLog
import cloud.zenvenix.net.Result
import filetransfer.model.ClipboardConfig
import filetransfer.model.FileList
import com.aliyun.wuying.kmp.kmppudding.net.RequestError
import com.aliyun.wuying.kmp.kmppudding.net.ServiceBase
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

object FileTransferService {
    /**
     * Decodes the body into a FileList for onSuccess, and failures reach onFailure as a
     * RequestError.
     */
    fun describeTransferFiles(
        regionId: String,
        desktopId: String,
        taskType: String?,
        statusList: List<Int?>?,
        nextToken: String?,
        maxResults: Int,
        scene: String?,
        parentTaskId: String?,
        onSuccess: (FileList) -> Unit,
        onFailure: (RequestError) -> Unit
    ) {
        // A null nextToken becomes an empty string instead of being left out.
        val params = mutableMapOf<String, Any?>(
            "Action" to "DescribeTransferFiles",
            "RegionId" to regionId,
            "DesktopId" to desktopId,
            "NextToken" to (nextToken ?: ""),
            "MaxResults" to maxResults,
        )
        // Status filters are sent as 1-based indexed parameters.
        if (!statusList.isNullOrEmpty()) {
            // For statusList [1, 3] the map gets StatusList.1 = 1 and StatusList.2 = 3.
            statusList.forEachIndexed { index, status ->
                params["StatusList.${index + 1}"] = status
            }
        }
        // An empty taskType is skipped the same as null, whereas scene and parentTaskId are added
        // even when empty.
        if (!taskType.isNullOrEmpty()) {
            params["TaskType"] = taskType
        }
        if (scene != null) {
            params["Scene"] = scene
        }
        if (parentTaskId != null) {
            params["ParentTaskId"] = parentTaskId
        }

        ServiceBase.ecdRequest(
            param = params,
            regionId = regionId,
            version = "2020-10-02",
            onSuccess = onSuccess,
            onFailure = onFailure,
            jsonParse = {
                getAppJson().decodeFromString(it)
            },
        )
    }

    /**
     * Each flag is added only when non-null, so false is still put in the map while null is left
     * out.
     */
    fun getClipboardConfig(
        regionId: String,
        fromVpc: Boolean?,
        supportGuestOffline: Boolean?,
        supportApproval: Boolean?,
        onSuccess: (ClipboardConfig) -> Unit,
        onFailure: (RequestError) -> Unit
    ) {
        val params = mutableMapOf<String, Any?>(
            "Action" to "GetClipboardConfig",
            "RegionId" to regionId
        )
        if (fromVpc != null) {
            params["FromVpc"] = fromVpc
        }
        if (supportGuestOffline != null) {
            params["SupportGuestOffline"] = supportGuestOffline
        }
        if (supportApproval != null) {
            params["SupportApproval"] = supportApproval
        }
        ServiceBase.ecdRequest(
            param = params,
            regionId = regionId,
            version = "2020-10-02",
            onSuccess = onSuccess,
            onFailure = onFailure,
            jsonParse = {
                getAppJson().decodeFromString(it)
            },
        )
    }

    /**
     * Yields null both when the request fails and when the response lacks OssConfig, so callers
     * cannot tell these two cases apart.
     */
    suspend fun refreshToken(
        regionId: String?,
        desktopId: String?,
        taskId: String?,
        fromVpc: Boolean?,
        credentialType: String?,
    ): String? {
        return when (val result = syncGetTransferFileOssUploadConfig(regionId, desktopId, taskId, fromVpc, credentialType)) {
            is Result.Success -> {
                result.data
            }
            is Result.Failure -> {
                null
            }
        }
    }

    suspend fun syncGetTransferFileOssUploadConfig(
        regionId: String?,
        desktopId: String?,
        taskId: String?,
        fromVpc: Boolean?,
        credentialType: String?
    ): Result<String?, RequestError> {
        // Null identifiers go into the map as null values, unlike fromVpc and credentialType,
        // which are added only when non-null.
        val params = mutableMapOf<String, Any?>(
            "Action" to "GetTransferFileOssUploadConfig",
            "RegionId" to regionId,
            "DesktopId" to desktopId,
            "TaskId" to taskId
        )
        if (fromVpc != null) {
            params["FromVpc"] = fromVpc
        }
        if (credentialType != null) {
            params["CredentialType"] = credentialType
        }
        // The parser logs only the body length and whether OssConfig is present. A body whose root
        // is not a JSON object makes jsonObject throw.
        return ServiceBase.syncEcdRequest(
            paramMap = params,
            regionId = regionId,
            version = "2020-10-02",
            // Returns the raw "OssConfig" object of the response as a JSON string.
            jsonParse = { jsonStr: String ->
                KmpLog.log("refreshToken", "response length: ${jsonStr.length}")
                val jsonObject = getAppJson().decodeFromString<JsonElement>(jsonStr).jsonObject
                val ossConfig = jsonObject["OssConfig"]
                KmpLog.log("refreshToken", "OssConfig present: ${ossConfig != null}")
                ossConfig?.toString()
            },
        )
    }
}
