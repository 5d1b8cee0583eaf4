/*
 * Holds the common envelope fields of a service response, read from capitalized JSON keys; each
 * field is null when its key is absent.
 */
package cloud.zenvenix.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.BaseResponse")
data class BaseResponse(
    @SerialName("RequestId") val requestId: String? = null,
    @SerialName("Code") val code: String? = null,
    @SerialName("Message") val message: String? = null,
)
