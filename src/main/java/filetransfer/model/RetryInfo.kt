package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 重试信息
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.model.RetryInfo")
data class RetryInfo(
    @SerialName("TransferStatus")
    val transferStatus: Int? = null,

    @SerialName("UploadedSize")
    val uploadedSize: Int? = null,

    @SerialName("CompletedSize")
    val completedSize: Int? = null
)
