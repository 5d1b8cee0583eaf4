/*
 * Response handler that accepts a body and does nothing with it.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

object RemoveTransferFilesIgnoreLambda : (String) -> Unit {
    override fun invoke(response: String) {

    }
}
