/*
 * Serializable region enum whose JSON values are "Mainland" and "Overseas" rather than constant
 * names.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RegionLocation {
    @SerialName("Mainland") MAINLAND, @SerialName("Overseas") OVERSEAS
}
