/*
 * Two-state switch that is serialized as the lowercase strings on and off.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.elvarel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FloatingBallYunliuSwitch {
    @SerialName("on")
    ON,

    @SerialName("off")
    OFF,
}
