/*
 * Holds the dynamic config center's response: request id, code, message and a list of ElvaRelModel
 * entries; findModel picks one entry by model key and business code.
 */
package elvarel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 动态配置中心-response
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.elvarel.model.ElvaRelResponse")
data class ElvaRelResponse(
    @SerialName("RequestId")
    val requestId: String? = null,
    @SerialName("Code")
    val code: String? = null,
    @SerialName("Message")
    val message: String? = null,
    @SerialName("Data")
    val data: List<ElvaRelModel>? = null,
) {
    // Exact business code match first, then the "default" entry for the same model key
    fun findModel(modelKey: String, businessCode: String): ElvaRelModel? {
        // A null data list makes both lookups return null; among several matches, the first in
        // list order wins.
        return data?.firstOrNull {
            it.modelKey == modelKey && it.businessCode == businessCode
        } ?: data?.firstOrNull {
            // Entries whose businessCode is null never match either lookup.
            it.modelKey == modelKey && it.businessCode == "default"
        }
    }
}
