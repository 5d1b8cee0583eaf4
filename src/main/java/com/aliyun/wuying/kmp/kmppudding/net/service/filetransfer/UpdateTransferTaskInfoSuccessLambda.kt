/*
 * Ignores whatever response it receives, including null, and just calls onSuccess.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer

class UpdateTransferTaskInfoSuccessLambda(
    private val onSuccess: () -> Unit
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        onSuccess()
    }
}
