/*
 * Returns the response body unchanged, as a pass-through parser for a string result.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

object TransferFileOssUploadConfigIdentityLambda : (String) -> String {
    override fun invoke(jsonStr: String): String {
        return jsonStr
    }
}
