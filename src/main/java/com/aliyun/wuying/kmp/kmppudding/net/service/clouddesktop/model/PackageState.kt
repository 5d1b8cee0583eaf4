/*
 * Serializable package lifecycle states, encoded by constant names such as USE_UP.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model

import kotlinx.serialization.Serializable

@Serializable
enum class PackageState {
    PENDING, DEDUCTING, EXPIRED, DELETED, USE_UP
}
