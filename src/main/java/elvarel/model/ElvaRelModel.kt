package elvarel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 动态配置中心-model
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.elvarel.model.ElvaRelModel")
data class ElvaRelModel(
    @SerialName("ModelKey")
    val modelKey: String? = null,
    @SerialName("EndUserId")
    val endUserId: String? = null,
    @SerialName("Uuid")
    val uuid: String? = null,
    @SerialName("Config")
    val config: String? = null,
    @SerialName("BusinessCode")
    val businessCode: String? = null,
)
