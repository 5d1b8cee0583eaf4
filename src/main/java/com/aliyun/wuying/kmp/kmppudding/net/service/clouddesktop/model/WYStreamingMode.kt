package com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model

import kotlinx.serialization.Serializable

/**
 * 串流模式
 */
@Serializable
enum class WYStreamingMode { intelligent, smooth }
