/*
 * Failure categories that postWithParse assigns; UNKNOWN_ERROR is the default.
 */
package com.aliyun.wuying.kmp.kmppudding.net

enum class RequestErrorType {
    CONNECT_TIMEOUT,
    SOCKET_TIMEOUT,
    SERVER_ERROR,
    UNKNOWN_ERROR,
    PARSE_ERROR
}
