/*
 * Holds an optional mobileClient value that decodes to null when its key is absent from the JSON.
 */
package app.cloud.desktop.serializer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.HoverConfig")
data class HoverConfig(
    val mobileClient: MobileClient? = null,
) {
    companion object
}
