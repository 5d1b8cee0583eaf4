/*
 * Decodes an entire response body into a DownloadInfo model with the shared app Json instance, and
 * any decoding exception reaches the caller.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

import filetransfer.model.DownloadInfo
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString

object GetTransferFileOssDownloadInfoLambda : (String) -> DownloadInfo {
    override fun invoke(response: String): DownloadInfo {
        return getAppJson().decodeFromString(response)
    }
}
