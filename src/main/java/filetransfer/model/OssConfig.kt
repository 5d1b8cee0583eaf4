package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OSS 配置
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.model.OssConfig")
data class OssConfig(
    @SerialName("Endpoint")
    val endpoint: String? = null,

    @SerialName("Bucket")
    val bucket: String? = null,

    @SerialName("Object")
    val objectKey: String? = null,

    @SerialName("OssAccessKeyId")
    val ossAccessKeyId: String? = null,

    @SerialName("OssAccessKeySecret")
    val ossAccessKeySecret: String? = null,

    @SerialName("OssSecurityToken")
    val ossSecurityToken: String? = null,

    @SerialName("ExpireTime")
    val expireTime: String? = null
)
