/*
 * Serializable resolution choice, adaptive or customer, serialized by constant name.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model

import kotlinx.serialization.Serializable

@Serializable
enum class WYResolutionModel { adaptive, customer }
