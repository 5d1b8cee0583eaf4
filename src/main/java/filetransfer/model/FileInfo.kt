/*
 * Holds one transfer task's record (file identity, paths, checksum, progress counters, timing,
 * status and approval details) as a serializable data class with no logic of its own.
 */
package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property is bound to a PascalCase key through SerialName, so Kotlin names can change
 * without changing the wire format. Every property is nullable and defaults to null, so absent
 * keys decode to null instead of raising an error. FileSize is text, while the completed and
 * uploaded sizes are Int.
 */
@Serializable
data class FileInfo(
    @SerialName("TaskId") val taskId: String? = null,
    @SerialName("FileName") val fileName: String? = null,
    @SerialName("FileSize") val fileSize: String? = null,
    @SerialName("CompletedSize") val completedSize: Int? = null,
    @SerialName("UploadedSize") val uploadedSize: Int? = null,
    @SerialName("SourcePath") val sourcePath: String? = null,
    @SerialName("TargetPath") val targetPath: String? = null,
    @SerialName("FileType") val fileType: String? = null,
    @SerialName("FileMD5") val md5: String? = null,
    @SerialName("TaskType") val taskType: String? = null,
    @SerialName("StartTime") val startTime: String? = null,
    @SerialName("EndTime") val endTime: String? = null,
    @SerialName("Extend") val extend: String? = null,
    @SerialName("Status") val status: Int? = null,
    @SerialName("SubStatus") val subStatus: String? = null,
    @SerialName("OssFilePath") val ossFilePath: String? = null,
    @SerialName("CreateTime") val createTime: String? = null,
    @SerialName("OssUploadedTime") val ossUploadedTime: String? = null,
    @SerialName("ApprovalCompleteTime") val approvalCompleteTime: String? = null,
    @SerialName("ApprovalStatus") val approvalStatus: Int? = null,
    @SerialName("Approver") val approver: Approver? = null,
    @SerialName("NeedApproval") val needApproval: Boolean? = null,
    @SerialName("TransferMode") val transferMode: String? = null
)
