/*
 * Models a kotlinx.serialization record whose properties read the PascalCase JSON keys given by
 * SerialName.
 */
package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, so absent keys decode as null.
 */
@Serializable
data class FileConfigs(
    @SerialName("Tasks") val tasks: List<FileConfig>? = null,
    @SerialName("TaskId") val taskId: String? = null,
    @SerialName("Status") val status: Int? = null,
    @SerialName("UploadUrl") val uploadUrl: String? = null,
    @SerialName("OssConfig") val ossConfig: OssConfig? = null,
    @SerialName("NeedApproval") val needApproval: Boolean? = null,
    @SerialName("Approver") val approver: Approver? = null,
)
