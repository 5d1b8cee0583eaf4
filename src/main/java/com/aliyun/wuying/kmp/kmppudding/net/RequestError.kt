/*
 * Failure value for HTTP results; every field is optional, and type defaults to UNKNOWN_ERROR.
 */
package com.aliyun.wuying.kmp.kmppudding.net

class RequestError(
    val requestId: String? = null,
    val code: String? = null,
    override val message: String? = null,
    val type: RequestErrorType = RequestErrorType.UNKNOWN_ERROR,
    val httpCode: Int? = null,
    val originException: Any? = null
) : Exception()
