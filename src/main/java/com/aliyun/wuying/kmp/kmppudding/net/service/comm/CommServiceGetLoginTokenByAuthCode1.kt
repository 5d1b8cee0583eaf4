/*
 * Decodes a response body into LoginTokenResponse using the app's shared JSON settings, exposed as
 * a callable function object.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.comm

import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import com.aliyun.wuying.kmp.kmppudding.net.service.comm.response.LoginTokenResponse

internal object CommServiceGetLoginTokenByAuthCode1 : (String) -> LoginTokenResponse {
    override fun invoke(text: String) = getAppJson().decodeFromString<LoginTokenResponse>(text)
}
