/*
 * Decodes an entire response body into a RetryInfo model with the shared app Json instance, and
 * decoding exceptions reach the caller.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

import filetransfer.model.RetryInfo
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString

object RetryTransferFileLambda : (String) -> RetryInfo {
    override fun invoke(response: String): RetryInfo {
        return getAppJson().decodeFromString(response)
    }
}
