package com.aliyun.wuying.kmp.kmppudding.net.service.comm.response

import kotlinx.serialization.Serializable

/**
 * Body of the login-token call; its fields are read by no caller in this tree.
 */
@Serializable
class LoginTokenResponse
