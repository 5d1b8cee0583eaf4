/*
 * Decodes an entire response body into a FileConfigs model with the shared app Json instance, and
 * decoding exceptions reach the caller.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

import filetransfer.model.FileConfigs
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString

object InitTransferFileLambda : (String) -> FileConfigs {
    override fun invoke(response: String): FileConfigs {
        return getAppJson().decodeFromString(response)
    }
}
