/*
 * Holds clipboard transfer settings read through kotlinx.serialization: size and count limits, a
 * test file URL and feature switches, each null when omitted.
 */
package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing key still decodes, and each caller must pick its
 * own fallback for any unset limit or flag.
 */
@Serializable
@SerialName(value = "com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.model.ClipboardConfig")
data class ClipboardConfig(
    @SerialName(value = "OssThreshold")
    val ossThreshold: Int? = null,
    @SerialName(value = "OssTestFileUrl")
    val ossTestFileUrl: String? = null,
    @SerialName(value = "EnableOssTransfer")
    val enableOssTransfer: Boolean? = null,
    @SerialName(value = "EnableNewXfer")
    val enableNewXfer: Boolean? = null,
    @SerialName(value = "MaxFolderFileCount")
    val maxFolderFileCount: Int? = null,
    @SerialName(value = "MaxMigrateFileCount")
    val maxMigrateFileCount: Int? = null,
    @SerialName(value = "MaxFileSize")
    val maxFileSize: Int? = null
)
