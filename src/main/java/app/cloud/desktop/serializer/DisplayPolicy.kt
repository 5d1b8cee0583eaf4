/*
 * Describes how a desktop is displayed and streamed; if a key is missing from JSON the defaults
 * clientCustom and intelligent apply, while an explicit null decodes to null.
 */
package app.cloud.desktop.serializer

import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.WYDisplayMode
import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.WYStreamingMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.DisplayPolicy")
data class DisplayPolicy (
    val displayMode: WYDisplayMode? = WYDisplayMode.clientCustom,
    val streamingMode: WYStreamingMode? = WYStreamingMode.intelligent
) {
    companion object
}
